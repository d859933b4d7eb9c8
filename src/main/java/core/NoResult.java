package core;

import kotlin.Unit;

/** The result of a callback that has none: Kotlin's Unit. */
public final class NoResult {
    public static final Unit INSTANCE = Unit.INSTANCE;

    private NoResult() {}
}
