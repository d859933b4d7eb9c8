/*
 * Whole-file text and byte access that forwards each call unchanged to Kotlin's file extensions.
 */
package fileio;

import java.io.File;
import java.nio.charset.Charset;

import kotlin.io.FilesKt;

/** Whole-file reads and writes backed by Kotlin's FilesKt. */
public final class FileUtil {
    private FileUtil() {}

    public static String readText(File file, Charset charset) {
        return FilesKt.readText(file, charset);
    }

    /**
     * Kotlin's writeText replaces any existing file content rather than appending to it.
     */
    public static void writeText(File file, String text, Charset charset) {
        FilesKt.writeText(file, text, charset);
    }

    public static byte[] readBytes(File file) {
        return FilesKt.readBytes(file);
    }
}
