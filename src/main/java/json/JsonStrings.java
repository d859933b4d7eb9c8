package json;

import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonPrimitive;

/** JSON string literals backed by kotlinx.serialization: quote(s).toString() is s as a quoted JSON string. */
public final class JsonStrings {
    private JsonStrings() {}

    public static JsonPrimitive quote(String text) {
        return JsonElementKt.JsonPrimitive(text);
    }
}
