package app.radix;

import kotlin.text.CharsKt;

/**
 * Static helpers only, and the private constructor blocks instances.
 */
public final class RadixUtils {

    private RadixUtils() {}

    /**
     * Delegates to CharsKt.checkRadix and returns its result unchanged.
     */
    public static int checkRadix(final int radix) {
        return CharsKt.checkRadix(radix);
    }

}
