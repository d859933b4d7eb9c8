package text;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** The charset the app reads and writes text in: Kotlin's Charsets.UTF_8. */
public final class Encodings {
    public static final Charset CHARSET = Charsets.UTF_8;
    public static final Charset defaultCharset = Charsets.UTF_8;

    private Encodings() {}
}
