package unnamed;

/**
 * Key points of the level's cells and key masks. slots holds every cell's points in cell order;
 * indexOf gives a cell's first point.
 */
public final class Keys {
    public static StageScreen.Cell[] slots = new StageScreen.Cell[0];
    /** Per cell, the stage time at which the player first touched it, or 0. */
    public static int[] pressTimes = new int[0];
    /** How many direction keys are held. */
    public static int heldCount;
    static int[] firstSlot = new int[0];

    public static int indexOf(int cell) {
        // firstSlot has one entry more than there are cells, so firstSlot[cell + 1] ends the
        // cell's points.
        return firstSlot[cell];
    }

    /** True when every key of mask is held. */
    public static boolean matches(int key, int mask) {
        // With mask 0 this is always true.
        return (key & mask) == mask;
    }
}
