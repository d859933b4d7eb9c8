package common;

import kotlin.text.StringsKt;

/** String helpers backed by Kotlin's StringsKt. */
public final class StringUtils {
    private StringUtils() {}

    public static String removeSuffix(String s, String suffix) {
        return StringsKt.removeSuffix(s, suffix);
    }
}
