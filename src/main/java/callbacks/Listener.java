package callbacks;

/** Receives one string, such as the name of the page a WebView just finished loading. */
public interface Listener {
    void accept(String value);
}
