/*
 * Checks that the activity opens on the index asset and that page messages reach it through
 * RelayTask. An unknown route gets no reply, while "restore" with a null body answers with
 * onNativeBackup(null).
 */
package app.gethajime.garrenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.garrenia.web.WebViewFactory;
import app.relay.RelayTask;
import app.stubs.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Polls up to 200 times, idling the main looper and sleeping 25 ms, so it waits about 5
     * seconds at most. It returns the first recorded script with the prefix, or null on timeout,
     * which then fails the assertEquals below.
     */
    private static String awaitScript(String prefix) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            for (String script : PageShadow.SCRIPTS) {
                if (script.startsWith(prefix)) return script;
            }
            Thread.sleep(25);
        }
        return null;
    }

    @Test
    public void startsOnTheStartPageAndAnswersAPageMessage() throws Exception {
        // The shared static script list is cleared so scripts from earlier tests cannot match.
        PageShadow.SCRIPTS.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(WebViewFactory.toAssetUrl("index"), shadowOf(activity.webView).getLastLoadedUrl());

        RelayTask listener = new RelayTask(7, MainActivity.ROUTES, activity.sender);
        listener.invoke("{\"n\":\"nosuchroute\",\"b\":null}");
        listener.invoke("{\"n\":\"restore\",\"b\":null}");
        assertEquals("window.onNativeBackup && window.onNativeBackup(null);", awaitScript("window.onNativeBackup"));
        // No script mentions the unknown route, so it was dropped without a reply.
        assertTrue(PageShadow.SCRIPTS.stream().noneMatch(s -> s.contains("nosuchroute")));
        controller.pause().stop().destroy();
    }
}
