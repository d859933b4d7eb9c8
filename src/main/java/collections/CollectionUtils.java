/*
 * Wraps Kotlin's CollectionsKt.toList, which returns a read-only List of the iterable's elements
 * in iteration order.
 */
package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** Collection helpers backed by Kotlin's CollectionsKt. */
public final class CollectionUtils {
    private CollectionUtils() {}

    public static <T> List<T> toList(Iterable<? extends T> iterable) {
        return CollectionsKt.toList(iterable);
    }
}
