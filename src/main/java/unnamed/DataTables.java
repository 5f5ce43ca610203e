/*
 * Holds constant tables of 64-bit keys in named public arrays. When an array is handed to
 * ResourceLoader.queueLoad, each value splits in two. The high 32 bits give an offset into the
 * loaded pack, or -1 for a loader command. The low 32 bits are the cache key that ResourceLoader's
 * getters use. Only secondWorldScenery is computed, by a static method that runs during class
 * initialization; the rest are literals.
 */
package unnamed;

public final class DataTables {

    /**
     * Holds 45 keys, so any index into it must stay in 0 to 44. Like every table here, final fixes
     * only the reference, so a write to an element changes it for every reader.
     */
    public static final long[] levelMaps = { 937878519960379L, 938538770272690L, 939432413976737L, 940520041564215L, 942279454932614L,
                                               943900520165550L, 946108389341984L, 948051059207985L, 949870066744022L, 951908261374846L,
                                               953569477173086L, 955247176487021L, 957128387937444L, 959428666137661L, 961735379395915L,
                                               963517622775985L, 964957098192849L, 966792602732833L, 969106775512776L, 970521032585674L,
                                               972713187571608L, 975149152858922L, 976725750229350L, 978787955711980L, 980739526039170L,
                                               982664685215723L, 984707924660234L, 986862288946613L, 988940392997743L, 990752114517295L,
                                               992931763703849L, 994727871110089L, 997463609745625L, 1000060882098118L, 1002476055115695L,
                                               1004953221815799L, 1007289942421064L, 1009757486856893L, 1011834777027728L, 1013437586341742L,
                                               1015350258399085L, 1017715255363745L, 1020235371738256L, 1022478595584539L, 1024348254002698L };
    /**
     * The scenery of each world, its background and its decoration: GameScreen.worldScenery lists
     * the three.
     */
    public static final long[] thirdWorldScenery = { 378199173562004L, 411062655655215L };
    public static final long[] firstWorldScenery = { 333073669963110L, 350578230775483L };
    public static final long[] stageResources = { 182652218044346L, 190829991671227L, 193343399289906L, 197190509417607L, 199349427758643L, 203939432516287L,
                                             207502018904530L, 210928173953367L, 211856728368381L, 221824026885178L, 223975888716752L, 226345323357928L,
                                             227778999492918L, 231486753123282L, 232654270677695L, 249209879282123L, 251700138591275L, 252513496277161L,
                                             254210121140713L };
    public static final long[] bootResources = { 798859656238217L, 815518965085527L, 829108782598263L, 833548236882612L, 834374775161830L, 834803300072078L,
                                              846681462122161L };
    /**
     * The first value, -4294967295, has -1 in its high 32 bits and 1 in its low 32 bits, so in a
     * load queue it runs loader 1 instead of caching an item; the other six are ordinary keys.
     */
    public static final long[] menuResources = { -4294967295L, 16528424647305L, 22006847275870L, 107967739647557L, 113021393952350L, 121974194196205L,
                                           171236559036128L };
    public static final long[] characterSprites = { 847677597308977L, 872923454380704L, 895541760509465L, 914924226930251L };
    public static final long[] ballSprites = { 773174531780425L, 777863887400011L, 782566436204247L, 787273458340168L };
    public static final long[] splashImages = { 21031031999L, 6295017998440L };
    /**
     * Filled by a method call during class initialization rather than by a literal; the method's
     * result does not depend on the tables declared above it.
     */
    public static final long[] secondWorldScenery = initSecondWorldScenery();

    /**
     * The three local tables are built and discarded; only the two-element array returned here
     * becomes secondWorldScenery.
     */
    static long[] initSecondWorldScenery() {
        final long[] seedTable0 = { 791995984836657L, 795617889866087L, 797506356600556L, 798393706934656L };
        final long[] seedTable1 = { 465543198690155L, 512979602208315L, 574694648437633L, 644082010165790L, 690666206078539L };
        final long[] seedTable2 = { 770238509853608L, 770904988536927L, 771525963379893L, 772189918968767L, 772765231642920L };

        return new long[] { 256585135271195L, 279010212166484L };
    }

}
