/*
 * Static wrappers that let Java code call Kotlin's range helpers: clamping an int or long to a
 * bound, and building descending, stepped or half-open int progressions.
 */
package r7;

import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;

/**
 * Final, with a private constructor, so it is never instantiated or subclassed. Each method
 * forwards its arguments unchanged to kotlin.ranges.RangesKt.
 */
public final class RangesKt {
    private RangesKt() {}

    public static int coerceAtLeast(int value, int minimum) {
        return kotlin.ranges.RangesKt.coerceAtLeast(value, minimum);
    }

    public static long coerceAtLeast(long value, long minimum) {
        return kotlin.ranges.RangesKt.coerceAtLeast(value, minimum);
    }

    public static int coerceAtMost(int value, int maximum) {
        return kotlin.ranges.RangesKt.coerceAtMost(value, maximum);
    }

    public static long coerceAtMost(long value, long maximum) {
        return kotlin.ranges.RangesKt.coerceAtMost(value, maximum);
    }

    /**
     * Kotlin's coerceIn throws IllegalArgumentException when minimum is greater than maximum. For
     * example, 5 coerced into 1..3 gives 3.
     */
    public static int coerceIn(int value, int minimum, int maximum) {
        return kotlin.ranges.RangesKt.coerceIn(value, minimum, maximum);
    }

    public static IntProgression downTo(int from, int to) {
        return kotlin.ranges.RangesKt.downTo(from, to);
    }

    /**
     * Kotlin's step throws unless the step is positive. For example, downTo(10, 0) stepped by 4
     * yields 10, 6, 2.
     */
    public static IntProgression step(IntProgression progression, int step) {
        return kotlin.ranges.RangesKt.step(progression, step);
    }

    /**
     * The range is half-open: until(0, 3) covers 0, 1, 2, and it is empty when to is not above
     * from.
     */
    public static IntRange until(int from, int to) {
        return kotlin.ranges.RangesKt.until(from, to);
    }
}
