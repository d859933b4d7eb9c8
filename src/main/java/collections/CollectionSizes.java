package collections;

import kotlin.collections.CollectionsKt;

/** Size hints for new lists, backed by Kotlin's CollectionsKt. */
public final class CollectionSizes {
    private CollectionSizes() {}

    public static int sizeOrDefault(Iterable<?> iterable, int defaultSize) {
        return CollectionsKt.collectionSizeOrDefault(iterable, defaultSize);
    }
}
