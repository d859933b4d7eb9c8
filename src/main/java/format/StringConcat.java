package format;

/** Joins a text and a number into one string. */
public final class StringConcat {
    private StringConcat() {}

    public static String concat(String prefix, int value) {
        return prefix + value;
    }
}
