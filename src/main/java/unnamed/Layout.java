package unnamed;

/**
 * Sizes of the map markers, by marker type: width, height.
 */
public interface Layout {
    /**
     * The row index is the marker type, so each type needs a row.
     */
    public static final int[][] sizes = { { 12, 12 }, { 34, 34 }, { 16, 16 }, { 20, 10 }, { 10, 16 }, { 24, 24 } };
}
