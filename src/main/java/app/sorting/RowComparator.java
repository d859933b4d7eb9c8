package app.sorting;

import codec.BinaryCodec;
import kotlin.comparisons.ComparisonsKt;
import kotlinx.serialization.json.JsonObject;

import java.util.Comparator;

/** Orders the rows of discovered desks (JSON objects) by their "name" (kind 1, the only kind the app asks for). */
public final class RowComparator implements Comparator<JsonObject> {
    public RowComparator(int kind) {
    }

    @Override
    public int compare(JsonObject a, JsonObject b) {
        return ComparisonsKt.compareValues(BinaryCodec.getString(a, "name"), BinaryCodec.getString(b, "name"));
    }
}
