/*
 * Wraps CollectionsKt.collectionSizeOrDefault: a Collection's size, or defaultSize for iterables
 * whose size isn't known without iterating.
 */
package collections;

import kotlin.collections.CollectionsKt;

/** Iterable helpers backed by Kotlin's CollectionsKt. */
public final class Iterables {
    private Iterables() {}

    public static int collectionSizeOrDefault(Iterable<?> iterable, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(iterable, defaultSize);
    }
}
