/*
 * Null checks that hand each value to Kotlin's Intrinsics, which throw when the value is null and
 * return quietly otherwise.
 */
package runtime;

import kotlin.jvm.internal.Intrinsics;

/** Null checks backed by Kotlin's Intrinsics. */
public final class Checks {
    private Checks() {}

    public static void checkParameter(Object value, String name) {
        Intrinsics.checkNotNullParameter(value, name);
    }

    public static void checkNotNull(Object value) {
        Intrinsics.checkNotNull(value);
    }

    public static void checkExpressionValue(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /**
     * Always throws, with a fixed message, so a call here never returns normally.
     */
    public static void throwUninitialized() {
        Intrinsics.throwUninitializedProperty("lateinit property has not been initialized");
    }
}
