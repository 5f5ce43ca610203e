package unnamed;

/**
 * The level table, the target times and the map of the level being played.
 */
public final class Levels {
    /** Per level: world (0 to 2, 3 bonus), time limit in seconds, tip (-1 none), variant. */
    public static int[][] levelDefs;
    public static Levels board = new Levels();
    /** Per level, the target time of time attack in milliseconds. */
    public int[] starThresholds;
    public static int phase;
    /** The world of the level being played; 3 for a bonus level. */
    public static int world;
    public static int musicMode;
    /** The score of the player whose turn it is. */
    public static int score;
    private static int[] types = new int[0];
    private static StageScreen.Cell[] cells = new StageScreen.Cell[0];
    private static int[][] data = new int[0][];
    private static boolean[] visible = new boolean[0];

    public static void loadLevels() {
        byte[] table = GameCanvas.loader.getBytes(DataTables.bootResources[3]);
        byte[] times = GameCanvas.loader.getBytes(DataTables.bootResources[4]);
        // The level count comes from levelMaps. The table needs 4 bytes and the times 2 bytes per
        // level.
        levelDefs = new int[DataTables.levelMaps.length][4];
        board.starThresholds = new int[levelDefs.length];
        for (int i = 0; i < levelDefs.length; ++i) {
            // World, tip and variant are signed bytes, so -1 stays -1. The time limit is masked to
            // 0 to 255.
            levelDefs[i][0] = table[i * 4];
            levelDefs[i][1] = table[i * 4 + 1] & 0xFF;
            levelDefs[i][2] = table[i * 4 + 2];
            levelDefs[i][3] = table[i * 4 + 3];
            // Stored in hundredths of a second; for example, 4500 becomes 45000 ms.
            board.starThresholds[i] = Timing.readShort(times, i * 2) * 10;
        }
    }

    /**
     * Reads a level's map: a count of cells, then per cell its type, x and y, a count of data
     * values and the values, a count of key points and the points.
     */
    public static void loadMap(int level) {
        byte[] map = GameCanvas.loader.getBytes(DataTables.levelMaps[level]);
        // A signed byte, so a map has at most 127 cells. The data and point counts below are read
        // the same way.
        int n = map[0];
        int pos = 1;
        types = new int[n];
        cells = new StageScreen.Cell[n];
        data = new int[n][];
        visible = new boolean[n];
        Keys.firstSlot = new int[n + 1];
        Keys.pressTimes = new int[n];
        // Every point takes 4 bytes, so this bounds the point count. The copy below trims the
        // array to the points actually read.
        StageScreen.Cell[] points = new StageScreen.Cell[map.length / 4];
        int slot = 0;
        for (int i = 0; i < n; ++i) {
            types[i] = map[pos];
            cells[i] = new StageScreen.Cell(Timing.readShort(map, pos + 1), Timing.readShort(map, pos + 3));
            visible[i] = true;
            // Type takes 1 byte, then x and y take 2 bytes each.
            pos += 5;
            data[i] = new int[map[pos++]];
            for (int j = 0; j < data[i].length; ++j, pos += 2) {
                data[i][j] = Timing.readShort(map, pos);
            }
            Keys.firstSlot[i] = slot;
            for (int j = map[pos++]; j > 0; --j, pos += 4) {
                points[slot++] = new StageScreen.Cell(Timing.readShort(map, pos), Timing.readShort(map, pos + 2));
            }
        }
        Keys.firstSlot[n] = slot;
        Keys.slots = new StageScreen.Cell[slot];
        System.arraycopy(points, 0, Keys.slots, 0, slot);
    }

    public static int[] types() {
        return types;
    }

    public static StageScreen.Cell[] cells() {
        return cells;
    }

    public static int[] cellData(int cell) {
        return data[cell];
    }

    public static boolean[] visibleFlags() {
        return visible;
    }

    public static int segmentCount(int cell) {
        // k points make k - 1 segments; a cell with no points gives 0, not -1.
        return Math.max(Keys.firstSlot[cell + 1] - Keys.firstSlot[cell] - 1, 0);
    }

    /** The length of a segment of the cell's path, in world pixels. */
    public static int segmentLength(int cell, int segment) {
        StageScreen.Cell a = Keys.slots[Keys.firstSlot[cell] + segment];
        StageScreen.Cell b = Keys.slots[Keys.firstSlot[cell] + segment + 1];
        // Shifted to pixels before squaring, which keeps the squares within int. For example, dx 3
        // and dy 4 give 5.
        int dx = (b.x - a.x) >> 12;
        int dy = (b.y - a.y) >> 12;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }
}
