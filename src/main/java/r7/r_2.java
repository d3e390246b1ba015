package r7;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/** The range functions of kotlin.ranges (RangesKt), giving this package's progression types. */
public class r_2 {
    protected r_2() {}

    public static int coerceAtLeast(int value, int minimum) {
        return RangesKt.coerceAtLeast(value, minimum);
    }

    public static long coerceAtLeast(long value, long minimum) {
        return RangesKt.coerceAtLeast(value, minimum);
    }

    public static int coerceAtMost(int value, int maximum) {
        return RangesKt.coerceAtMost(value, maximum);
    }

    public static long coerceAtMost(long value, long maximum) {
        return RangesKt.coerceAtMost(value, maximum);
    }

    public static int coerceIn(int value, int minimum, int maximum) {
        return RangesKt.coerceIn(value, minimum, maximum);
    }

    public static i_2 downTo(int from, int to) {
        return i_2.of(RangesKt.downTo(from, to));
    }

    public static i_2 step(i_2 progression, int step) {
        return i_2.of(RangesKt.step(progression, step));
    }

    public static k_2 until(int from, int to) {
        IntRange range = RangesKt.until(from, to);
        return new k_2(range.getFirst(), range.getLast());
    }
}
