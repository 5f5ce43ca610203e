package unnamed;

public interface Defaults {
    /** Index into ResourceLoader.languageCodes: English. */
    public static final int DEFAULT_LANG = 0;
}
