package app.radix;

import kotlin.text.CharsKt;

/** kotlin.text's radix check. */
public class RadixChecker {

    protected RadixChecker() {}

    /** The radix itself when it is 2..36; otherwise IllegalArgumentException. */
    public static int checkRadix(int radix) {
        return CharsKt.checkRadix(radix);
    }
}
