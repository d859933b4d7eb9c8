package callbacks;

import kotlinx.serialization.json.JsonElement;

/** The display view's page-message sender (kind 17): display views get no native listener, so it drops what it gets. */
public final class SharedCallback implements Sender {
    public final int kind;

    public SharedCallback(int kind) {
        this.kind = kind;
    }

    @Override
    public void send(String name, JsonElement body) {
        // Display views post nothing to the app, so there is nothing to deliver.
    }
}
