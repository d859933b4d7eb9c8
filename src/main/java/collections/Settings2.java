package collections;

import java.util.Map;

import kotlin.collections.MapsKt;

/** The response headers of the WebView's empty 404 answers: none. */
public final class Settings2 {
    public static final Map<String, String> DEFAULT = MapsKt.emptyMap();

    private Settings2() {}
}
