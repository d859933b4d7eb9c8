package callbacks;

/** A callback with no argument, such as the WebView's renderer-gone handler. */
public interface Task {
    void run();
}
