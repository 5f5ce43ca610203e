package unnamed;

import java.util.Random;

/**
 * Small helpers: pauses, big-endian reads and random numbers.
 */
public final class Timing {
    private static final Random random = new Random();

    /** Lets other threads run between two loader steps. */
    public static void tick() {
        Thread.yield();
    }

    public static void sleep(long millis) {
        // Zero or a negative time returns at once.
        if (millis > 0) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
            }
        }
    }

    public static int readInt(byte[] data, int pos) {
        // Big-endian: bytes 00 00 01 02 read as 258.
        return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
    }

    public static short readShort(byte[] data, int pos) {
        return (short) ((data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF);
    }

    public static short readLength(byte[] data, int pos) {
        return readShort(data, pos);
    }

    /** A random value from min to max, both included. */
    public static int nextRandom(int min, int max) {
        // The shift clears the sign bit so the remainder is never negative: min 3, max 5 gives 3 +
        // r % 3, so 3 to 5.
        return min + (random.nextInt() >>> 1) % (max - min + 1);
    }
}
