/*
 * String helpers over Kotlin's StringsKt: removeSuffix returns the text unchanged when it lacks
 * the suffix, and contains can ignore case.
 */
package text;

import kotlin.text.StringsKt;

/** String helpers backed by Kotlin's StringsKt. */
public final class StringOps {
    private StringOps() {}

    public static String removeSuffix(String text, String suffix) {
        return StringsKt.removeSuffix(text, suffix);
    }

    public static boolean contains(String text, String other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }
}
