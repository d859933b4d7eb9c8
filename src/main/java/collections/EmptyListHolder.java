/*
 * Exposes Kotlin's emptyList singleton as a raw List; it is read-only, so adding throws.
 */
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Kotlin's shared empty list. */
public final class EmptyListHolder {
    public static final List instance = CollectionsKt.emptyList();

    private EmptyListHolder() {}
}
