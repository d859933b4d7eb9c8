package support;

import kotlin.ranges.RangesKt;

/** Range clamping backed by Kotlin's RangesKt. */
public final class NumberBounds {
    private NumberBounds() {}

    public static int clamp(int value, int min, int max) {
        return RangesKt.coerceIn(value, min, max);
    }
}
