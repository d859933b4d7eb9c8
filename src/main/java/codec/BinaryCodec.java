package codec;

import androidx.webkit.WebViewFeature;
import kotlin.Pair;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

import java.security.SecureRandom;
import java.util.LinkedHashMap;

/**
 * The project's shared helpers: JSON field access, WebSocket frames, random codes and the WebView
 * feature test.
 */
public final class BinaryCodec {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private BinaryCodec() {}

    // Parses text to a JSON object, or null when it is not valid JSON or not an object.
    public static JsonObject parseObject(String text) {
        try {
            JsonElement element = Json.Default.parseToJsonElement(text);
            return element instanceof JsonObject ? (JsonObject) element : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // The string field key of obj, or null when it is missing or not a string.
    public static String getString(JsonObject obj, String key) {
        Object value = obj.get(key);
        if (value instanceof JsonPrimitive && ((JsonPrimitive) value).isString()) {
            return ((JsonPrimitive) value).getContent();
        }
        return null;
    }

    // The integer field key of obj, or null when it is missing or not an integer.
    public static Integer getInt(JsonObject obj, String key) {
        return parseInt(obj.get(key));
    }

    public static Integer parseInt(JsonElement value) {
        return value instanceof JsonPrimitive ? StringsKt.toIntOrNull(((JsonPrimitive) value).getContent()) : null;
    }

    // A copy of obj with the given fields added or replaced.
    @SafeVarargs
    public static JsonObject withPairs(JsonObject obj, Pair<String, ? extends JsonElement>... pairs) {
        LinkedHashMap<String, JsonElement> fields = new LinkedHashMap<>(obj);
        for (Pair<String, ? extends JsonElement> pair : pairs) {
            fields.put(pair.getFirst(), pair.getSecond());
        }
        return new JsonObject(fields);
    }

    // Eight random letters and digits, without the ones that are easily confused.
    public static String randomCode() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            code.append(CODE_LETTERS.charAt(RANDOM.nextInt(CODE_LETTERS.length())));
        }
        return code.toString();
    }

    public static byte[] copy(byte[] bytes) {
        return bytes.clone();
    }

    // An unmasked, final WebSocket frame (server to client) with the given opcode.
    public static byte[] frame(int opcode, byte[] payload) {
        int length = payload.length;
        int header = length < 126 ? 2 : length < 65536 ? 4 : 10;
        byte[] out = new byte[header + length];
        out[0] = (byte) (0x80 | opcode);
        if (length < 126) {
            out[1] = (byte) length;
        } else if (length < 65536) {
            out[1] = 126;
            out[2] = (byte) (length >> 8);
            out[3] = (byte) length;
        } else {
            out[1] = 127;
            for (int i = 0; i < 8; i++) {
                out[9 - i] = (byte) ((long) length >> (8 * i));
            }
        }
        System.arraycopy(payload, 0, out, header, length);
        return out;
    }

    // Whether the WebView supports a feature; false where no WebView can say (as under Robolectric).
    public static boolean isEnabled(String feature) {
        try {
            return WebViewFeature.isFeatureSupported(feature);
        } catch (Throwable e) {
            return false;
        }
    }
}
