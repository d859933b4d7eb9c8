/*
 * Static wrappers over Kotlin's Intrinsics: the two check methods throw when the value is null,
 * and areEqual compares with null-safe equals.
 */
package checks;

import kotlin.jvm.internal.Intrinsics;

/** Null and equality checks backed by Kotlin's Intrinsics. */
public final class Checks {
    private Checks() {}

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void checkNotNullParameter(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static boolean areEqual(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }
}
