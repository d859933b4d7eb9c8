package collections;

import kotlin.collections.MapsKt;

/** Initial hash map capacities backed by Kotlin's MapsKt. */
public final class MapCapacities {
    private MapCapacities() {}

    // The capacity a hash map needs to hold size entries without resizing.
    public static int capacityFor(int size) {
        return MapsKt.mapCapacity(size);
    }
}
