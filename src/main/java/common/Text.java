package common;

import kotlin.text.StringsKt;

/** Text block helpers backed by Kotlin's StringsKt. */
public final class Text {
    private Text() {}

    public static String trimIndent(String s) {
        return StringsKt.trimIndent(s);
    }
}
