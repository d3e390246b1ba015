package r7;

/**
 * Final, with a private constructor, so it is never instantiated or subclassed. Each method
 * forwards its arguments unchanged to r_2.
 */
public final class o_2 extends r_2 {
    private o_2() {}

    public static int coerceAtLeast(int i, int i2) {
        return r_2.coerceAtLeast(i, i2);
    }

    public static long coerceAtLeast(long j, long j2) {
        return r_2.coerceAtLeast(j, j2);
    }

    public static int coerceAtMost(int i, int i2) {
        return r_2.coerceAtMost(i, i2);
    }

    public static long coerceAtMost(long j, long j2) {
        return r_2.coerceAtMost(j, j2);
    }

    public static int coerceIn(int i, int i2, int i3) {
        return r_2.coerceIn(i, i2, i3);
    }

    public static i_2 downTo(int i, int i2) {
        return r_2.downTo(i, i2);
    }

    public static i_2 step(i_2 progression, int i) {
        return r_2.step(progression, i);
    }

    public static k_2 until(int i, int i2) {
        return r_2.until(i, i2);
    }
}
