package app.garrenia.web;

import app.gethajime.garrenia.MainActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Carries the app's answers into the page on the main thread. Each bridge calls one window
 * function; boardState keeps the last board the page sent.
 */
public final class ActivityBridge {
    public final MainActivity activity;
    public final String function;
    public final BoardState boardState = new BoardState();

    public ActivityBridge(MainActivity activity, String function) {
        this.activity = activity;
        this.function = function;
    }

    // Calls window.<function>(json) in the page.
    public void dispatch(String json) {
        activity.mainHandler.post(new NotifyTask(activity, function, json, 1));
    }

    // Shows the toast for a device that failed to connect.
    public void handleMessage(String host, String message) {
        activity.mainHandler.post(new NotifyTask(activity, host, message, 0));
    }

    public void runScript(String js) {
        activity.mainHandler.post(new SaveOrEvalTask(activity, js, 1));
    }

    // The bytes of a bundled page file, or null when there is none.
    public byte[] readAsset(String name) {
        try (InputStream in = activity.getAssets().open("Web/" + name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    public static final class BoardState {
        public volatile String currentBoard;
    }
}
