package util;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** List construction backed by Kotlin's CollectionsKt. */
public final class ListFactory {
    private ListFactory() {}

    public static <T> List<T> of(T element) {
        return CollectionsKt.listOf(element);
    }
}
