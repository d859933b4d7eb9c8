package callbacks;

import kotlinx.serialization.json.JsonElement;

/** Receives a message the page posted: the route name and the message body. */
public interface Sender {
    void send(String name, JsonElement body);
}
