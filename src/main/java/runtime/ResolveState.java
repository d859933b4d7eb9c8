package runtime;

/** Whether an NSD registration or resolution is in progress, shared between its tasks. */
public final class ResolveState {
    public boolean registered;
}
