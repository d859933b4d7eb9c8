package signatures;

/** One part of a split signature: its value and its authentication path. */
public final class PackedVector {
    public final byte[] value;
    public final byte[][] path;

    public PackedVector(byte[] value, byte[][] path) {
        this.value = value;
        this.path = path;
    }
}
