package sinks;

import java.io.IOException;

/** Something that takes bytes in pieces and can hold a result. */
public interface UpdatableSink {
    void update(byte b) throws IOException;

    void update(byte[] data, int offset, int length) throws IOException;

    AlgorithmId algorithm();

    void setResult(Object value);
}
