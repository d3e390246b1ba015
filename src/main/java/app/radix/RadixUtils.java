package app.radix;

/**
 * Static helpers only, and the private constructor blocks instances.
 */
public final class RadixUtils extends NumberBase {

    private RadixUtils() {}

    /**
     * Delegates to RadixChecker.checkRadix and returns its result unchanged.
     */
    public static int checkRadix(final int radix) {
        return RadixChecker.checkRadix(radix);
    }

}
