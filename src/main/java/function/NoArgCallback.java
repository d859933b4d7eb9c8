package function;

import callbacks.Task;

/** A callback with no argument; as a Task its run() makes the call. */
public interface NoArgCallback extends Task {
    Object call();

    @Override
    default void run() {
        call();
    }
}
