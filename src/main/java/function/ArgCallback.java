package function;

import callbacks.Listener;

/** A one-argument callback; as a Listener it is called with the string it receives. */
public interface ArgCallback extends Listener {
    Object call(Object arg);

    @Override
    default void accept(String value) {
        call(value);
    }
}
