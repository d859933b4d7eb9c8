/*
 * Kotlin string helpers: split is case-sensitive with limit 0, meaning no limit on pieces; trim
 * strips surrounding whitespace; drop removes the first n characters.
 */
package text;

import java.util.List;

import kotlin.text.StringsKt;

/** String helpers backed by Kotlin's StringsKt. */
public final class StringUtils {
    private StringUtils() {}

    public static List<String> split(CharSequence s, char[] delimiters) {
        return StringsKt.split(s, delimiters, false, 0);
    }

    public static CharSequence trim(String s) {
        return StringsKt.trim(s);
    }

    public static String drop(String s, int n) {
        return StringsKt.drop(s, n);
    }
}
