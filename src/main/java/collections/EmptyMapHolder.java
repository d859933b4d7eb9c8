/*
 * Exposes Kotlin's emptyMap singleton as a raw, read-only Map shared by all callers.
 */
package collections;

import java.util.Map;

import kotlin.collections.MapsKt;

/** Kotlin's shared empty map. */
public final class EmptyMapHolder {
    public static final Map instance = MapsKt.emptyMap();

    private EmptyMapHolder() {}
}
