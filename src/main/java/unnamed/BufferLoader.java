package unnamed;

/**
 * Step 0: reads the resource pack into the loader's buffer, a chunk per call.
 */
public final class BufferLoader implements Loader {
    /**
     * One chunk per call keeps each frame short while the pack loads.
     */
    public void load() {
        GameCanvas.loader.readChunk();
    }
}
