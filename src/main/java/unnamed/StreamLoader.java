package unnamed;

/**
 * Step 1: runs before a group of images is decoded and frees the heap that the previous
 * screen's resources held.
 */
public final class StreamLoader implements Loader {
    public void load() {
        // Only a hint: the JVM may collect at once, later or not at all, so no step may rely on
        // memory being free afterwards.
        System.gc();
    }
}
