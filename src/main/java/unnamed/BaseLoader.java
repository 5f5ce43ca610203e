package unnamed;

/**
 * Loader base. state is 2 while idle and 6 while a queue is being worked through.
 */
public abstract class BaseLoader {
    /**
     * Keep to the values the class comment gives.
     */
    public int state;
}
