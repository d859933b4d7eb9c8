/*
 * Shows a board web page fullscreen on a secondary display as an Android Presentation. onCreate
 * keeps the screen on and builds a WebView through WebViewFactory with BoardCallbacks attached. It
 * then loads the page named for the owner's current board, falling back to index. The callbacks
 * later set pageReady and currentPage and call applyBoard, which passes the board to the page's
 * window.applyBoard function.
 */
package app.garrenia.web;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import app.gethajime.garrenia.MainActivity;
import callbacks.SharedCallback;

public final class BoardPresentation extends Presentation {
    public WebView webView;
    /**
     * Set to true by BoardCallbacks once a page reports it has loaded; nothing in this class
     * resets it.
     */
    public boolean pageReady;
    public String currentPage;
    public final ActivityBridge owner;

    public BoardPresentation(MainActivity activity, Display display, ActivityBridge owner) {
        super(activity, display, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        this.owner = owner;
        this.currentPage = "";
    }

    /**
     * hint is spliced in as raw JavaScript, so it must already be a valid expression; webView is
     * only created in onCreate, so calling this earlier throws NullPointerException.
     */
    public final void applyBoard(String hint) {
        WebView wv = this.webView;
        wv.evaluateJavascript(
            "window.applyBoard && window.applyBoard(" + hint + ");",
            null
        );
    }

    @Override
    public final void dismiss() {
        // The WebView is destroyed first and any error there is ignored, so the dialog still
        // closes.
        try {
            WebView wv = this.webView;
            if (wv != null) wv.destroy();
        } catch (Exception ignored) {}
        super.dismiss();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window w = this.getWindow();
        if (w != null) w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Context ctx = this.getContext();
        this.webView = WebViewFactory.create(ctx, true,
            new SharedCallback(17),
            new BoardCallbacks(this),
            new BoardCallbacks(this)
        );
        this.setContentView(this.webView);

        String page = WebViewFactory.getPageName(this.owner.boardState.currentBoard);
        // A board with no page name falls back to the index page, the same default BoardCallbacks
        // uses when matching.
        if (page == null) page = "index";
        this.currentPage = page;
        WebView wv = this.webView;
        wv.loadUrl(WebViewFactory.toAssetUrl(page));
    }

    @Override
    public final void onStop() {
        super.onStop();
    }
}
