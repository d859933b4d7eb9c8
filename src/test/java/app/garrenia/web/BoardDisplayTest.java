/*
 * Tests that a board sent by the page shows on an added presentation display: the presentation
 * loads the page the board names, applies the board by script only once that page reports loaded,
 * and closes and destroys its WebView when the display goes away.
 */
package app.garrenia.web;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.view.Display;
import android.webkit.WebViewClient;

import app.gethajime.garrenia.MainActivity;
import app.relay.RelayTask;
import app.stubs.PageShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BoardDisplayTest {
    private static final String INDEX = "{\"score\":1}";
    private static final String BOARD = "{\"page\":\"board\",\"score\":2}";

    private static void board(MainActivity a, String board) {
        // Sends the board as the page would, through the relay's "board" route.
        new RelayTask(7, MainActivity.ROUTES, a.sender).invoke("{\"n\":\"board\",\"b\":" + board + "}");
    }

    // What the renderer does when the page the presentation last asked for has loaded.
    private static void pageLoaded(BoardPresentation p) {
        WebViewClient client = shadowOf(p.webView).getWebViewClient();
        // Calls onPageFinished for the presentation's last loaded URL, as the WebView would once
        // loading ends.
        client.onPageFinished(p.webView, shadowOf(p.webView).getLastLoadedUrl());
    }

    private static String applied(String board) {
        return "window.applyBoard && window.applyBoard(" + board + ");";
    }

    @Test
    public void boardShowsAndFollowsUpdatesOnAnAddedDisplay() {
        PageShadow.SCRIPTS.clear();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        board(a, INDEX);
        // A board alone opens nothing while only the built-in display exists.
        assertNull(a.tvDialog);
        // A Wi-Fi display (Robolectric gives it FLAG_PRESENTATION); the app hears of it through its display listener.
        Display tv = a.getSystemService(DisplayManager.class).getDisplay(ShadowDisplayManager.addDisplay("w1280dp-h720dp", Display.TYPE_WIFI));
        BoardPresentation p = a.tvDialog;
        assertTrue(p.isShowing());
        assertEquals(tv.getDisplayId(), p.getDisplay().getDisplayId());
        // A board without a page field leads to the index page.
        assertEquals(WebViewFactory.toAssetUrl("index"), shadowOf(p.webView).getLastLoadedUrl());
        pageLoaded(p);
        assertTrue(PageShadow.SCRIPTS.contains(applied(INDEX)));

        board(a, BOARD); // another page: it loads first, then the board is applied
        assertEquals(WebViewFactory.toAssetUrl("board"), shadowOf(p.webView).getLastLoadedUrl());
        assertFalse(PageShadow.SCRIPTS.contains(applied(BOARD)));
        pageLoaded(p);
        assertTrue(PageShadow.SCRIPTS.contains(applied(BOARD)));
        String next = "{\"page\":\"board\",\"score\":3}";
        board(a, next);
        // The board page is already loaded, so a later board for it is applied at once.
        assertTrue(PageShadow.SCRIPTS.contains(applied(next)));

        ShadowDisplayManager.removeDisplay(tv.getDisplayId());
        // The display removal reaches the app through the main looper, which must run before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertFalse(p.isShowing());
        assertNull(a.tvDialog);
        assertTrue(shadowOf(p.webView).wasDestroyCalled());
    }

    @Test
    public void loadedPageGetsTheBoardOnlyWhenTheBoardNamesIt() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        BoardPresentation p = new BoardPresentation(a, a.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY), a.boardBridge);
        p.show();
        BoardCallbacks loaded = new BoardCallbacks(p);
        PageShadow.SCRIPTS.clear();
        loaded.accept("board"); // no board yet
        // A load is recorded even when there is no board to apply.
        assertTrue(p.pageReady);
        assertEquals("board", p.currentPage);
        a.boardBridge.boardState.currentBoard = INDEX;
        loaded.accept("board");
        a.boardBridge.boardState.currentBoard = BOARD;
        loaded.accept("index");
        // A board is never applied to a different loaded page: INDEX leads to index, BOARD names
        // board.
        assertTrue(PageShadow.SCRIPTS.isEmpty());
        loaded.accept("board");
        a.boardBridge.boardState.currentBoard = INDEX;
        loaded.accept("index");
        // Each board is applied once its own page reports loaded, in that order.
        assertEquals(java.util.List.of(applied(BOARD), applied(INDEX)), PageShadow.SCRIPTS);
        loaded.run(); // the display's renderer went away
        assertFalse(p.isShowing());
    }
}
