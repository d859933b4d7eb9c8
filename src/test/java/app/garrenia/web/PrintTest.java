/*
 * Checks that a print request from the page ends by calling the page's afterPrint hook. It starts
 * an activity with BackupTest's helpers and sends a "print" message whose body is "Results". It
 * then confirms the hook has not run yet and idles the main looper until it does.
 */
package app.garrenia.web;

import app.gethajime.garrenia.MainActivity;
import app.stubs.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private static final String AFTER_PRINT = "window.afterPrint && window.afterPrint();";

    @Test
    public void printJobEndsWithAfterPrint() {
        MainActivity a = BackupTest.start();
        BackupTest.page(a, "print", "\"Results\"");
        // The hook does not run within the message call itself; it only appears after looper work.
        assertFalse(PageShadow.SCRIPTS.contains(AFTER_PRINT));
        // At most ten idles bound the wait, so a hook that never runs fails the test instead of
        // hanging it.
        for (int i = 0; i < 10 && !PageShadow.SCRIPTS.contains(AFTER_PRINT); i++) ShadowLooper.idleMainLooper();
        assertTrue(PageShadow.SCRIPTS.contains(AFTER_PRINT));
    }
}
