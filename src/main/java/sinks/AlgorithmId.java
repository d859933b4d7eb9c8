package sinks;

/** The algorithm a sink reports. */
public enum AlgorithmId {
    DEFAULT
}
