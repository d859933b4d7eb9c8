package text;

import kotlin.text.StringsKt;

/** Suffix tests backed by Kotlin's StringsKt. */
public final class StringMatch {
    private StringMatch() {}

    public static boolean endsWith(String text, String suffix) {
        return StringsKt.endsWith(text, suffix, false);
    }
}
