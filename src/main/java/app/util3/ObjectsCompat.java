/*
 * Gives null-safe hash and equals helpers. On API 19 (KITKAT) and above they use
 * java.util.Objects; below that they use equivalent inline code.
 */
package app.util3;

import android.os.Build;

import java.util.Arrays;
import java.util.Objects;

public class ObjectsCompat {
    public static int hashCode(Object o) {
        return o != null ? o.hashCode() : 0;
    }

    public static int hash(Object... values) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.hash(values);
        }
        // Objects.hash returns Arrays.hashCode of the same array, so the result does not depend on
        // the API level.
        return Arrays.hashCode(values);
    }

    public static boolean equals(Object a, Object b) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Objects.equals(a, b);
        }
        return (a == b) || (a != null && a.equals(b));
    }
}
