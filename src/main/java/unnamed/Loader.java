package unnamed;

/**
 * A loader step: queue entries whose high word is -1 run the loader of their low word.
 */
public interface Loader {
    /**
     * Runs one step; queue entries whose high word is -1 name which step.
     */
    void load();
}
