package unnamed;

/**
 * Cache key: the low 32 bits of a resource id.
 */
public final class CacheKey {
    public int value;

    public CacheKey(int value) {
        this.value = value;
    }

    public boolean equals(Object other) {
        return other instanceof CacheKey && ((CacheKey) other).value == this.value;
    }

    /**
     * Equal keys have equal values, so the value itself is a valid hash.
     */
    public int hashCode() {
        return this.value;
    }
}
