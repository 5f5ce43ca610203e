package unnamed;

/**
 * 12-bit fixed point. Angles are in radians times 2048, so 6434 is half a turn.
 */
public final class MathUtil {
    public static int fixedSin(int angle) {
        // For example, a quarter turn (3217) gives about 4096.
        return (int) (Math.sin(angle / 2048.0) * 4096);
    }

    public static int fixedCos(int angle) {
        return (int) (Math.cos(angle / 2048.0) * 4096);
    }

    /** The product of two fixed-point values. */
    public static int fixedScale(int a, int b) {
        // The long product keeps large values from overflowing before the shift. For example, 8192
        // times 6144 gives 12288 (2.0 times 1.5).
        return (int) ((long) a * b >> 12);
    }

    /** The size of the sine, 0 to 4096: a bounce. */
    public static int sine(int angle) {
        return Math.abs(fixedSin(angle));
    }

    /** A fixed-point value as a whole number. */
    public static int scale(int value) {
        return value >> 12;
    }

    /** Stretches a fixed-point value by a fixed-point factor. */
    public static int wrap(int value, int factor) {
        return fixedScale(value, factor);
    }
}
