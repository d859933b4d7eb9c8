package common;

import java.nio.charset.Charset;

import kotlin.text.Charsets;

/** The character sets the web code uses. */
public final class Encodings {
    public static final Charset UTF_8 = Charsets.UTF_8;

    private Encodings() {}
}
