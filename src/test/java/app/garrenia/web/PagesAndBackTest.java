/*
 * Robolectric tests of the main activity's WebView. They check which asset URLs its client serves
 * and which get an empty 404, which link taps leave the app as a view intent and which are only
 * blocked, how a finished load reports the page name, how a lost renderer is replaced, and how
 * back walks history before finishing. Each test builds a fresh activity and reaches the WebView
 * clients through Robolectric shadows.
 */
package app.garrenia.web;

import static org.junit.Assert.*;
import static app.stubs.PageShadow.request;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.gethajime.garrenia.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PagesAndBackTest {
    private static final String HOST = "https://appassets.androidplatform.net/";

    /**
     * Folds an intercepted response into one comparable string: "404 " when that is the status,
     * then the MIME type, then the body text or null. For example, a response with no type and no
     * data gives "null null". The response itself must not be null, since its status is read
     * first.
     */
    private static String served(MainActivity a, String url) throws Exception {
        WebResourceResponse r = shadowOf(a.webView).getWebViewClient().shouldInterceptRequest(a.webView, request(url, false, true));
        return (r.getStatusCode() == 404 ? "404 " : "") + r.getMimeType() + " " + (r.getData() == null ? null : new String(r.getData().readAllBytes()));
    }

    @Test
    public void assetsAreServedAndEverythingElseGetsAnEmpty404() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The expected body is read from the asset itself, so the test does not depend on what
        // index.html contains.
        String index = new String(a.boardBridge.readAsset("index.html"));
        // The bare host root is served exactly like index.html.
        assertEquals("text/html " + index, served(a, HOST));
        assertEquals("text/html " + index, served(a, HOST + "index.html"));
        // Checking for the text "<svg " shows that the body arrives as SVG markup under the
        // svg+xml type.
        assertTrue(served(a, HOST + "mat.svgz").startsWith("image/svg+xml <svg "));
        assertEquals("null null", served(a, HOST + "missing.html")); // WebView answers 404
        // Plain http on the asset host, and any other host, both get status 404 as text/plain with
        // an empty body.
        for (String other : new String[] {"http://appassets.androidplatform.net/index.html", "https://example.com/index.html"}) {
            assertEquals("404 text/plain ", served(a, other));
        }
    }

    @Test
    public void externalHttpsLinkTappedOpensAnotherAppAndOtherNavigationIsBlocked() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebViewClient client = shadowOf(a.webView).getWebViewClient();
        // A link to another asset returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(a.webView, request(HOST + "judge.html", true, true)));
        // An https link to another host, with both flags true, is taken over and handed to another
        // app as ACTION_VIEW, as the next lines check.
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://example.com/rules", true, true)));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/rules", view.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("http://example.com/", true, true)));
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://example.com/", false, true)));
        assertTrue(client.shouldOverrideUrlLoading(a.webView, request("https://example.com/", true, false)));
        // A second WebView from WebViewFactory, built with these arguments, blocks even the link
        // that the main view opened externally.
        WebView display = WebViewFactory.create(a, true, null, page -> {}, () -> {});
        assertTrue(shadowOf(display).getWebViewClient().shouldOverrideUrlLoading(display, request("https://example.com/", true, true)));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void loadedPageNameIsReportedAndALostRendererGetsANewWebView() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        StringBuilder names = new StringBuilder();
        // The listener appends each reported page name followed by a comma, so empty names still
        // show up in the count.
        WebViewClient pages = shadowOf(WebViewFactory.create(a, true, null, n -> names.append(n).append(','), () -> {})).getWebViewClient();
        // board.html reports "board", while the bare root and a null URL each report an empty
        // name, giving "board,,,".
        for (String url : new String[] {HOST + "board.html", HOST, null}) pages.onPageFinished(a.webView, url);
        assertEquals("board,,,", names.toString());

        WebView dead = a.webView;
        // With a null detail, the client still reports the loss as handled; the activity then
        // swaps in a new WebView, destroys the old one and loads the start page.
        assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, null));
        assertNotSame(dead, a.webView);
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertEquals(WebViewFactory.toAssetUrl("index"), shadowOf(a.webView).getLastLoadedUrl());
        // runScript only takes effect after the main looper is idled, and it reaches the
        // replacement view, not the destroyed one.
        a.boardBridge.runScript("window.x()");
        ShadowLooper.idleMainLooper();
        assertEquals("window.x()", shadowOf(a.webView).getLastEvaluatedJavascript());
        assertNotEquals("window.x()", shadowOf(dead).getLastEvaluatedJavascript());
    }

    @Test
    public void backGoesBackInHistoryElseLeaves() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(a.webView).pushEntryToHistory(WebViewFactory.toAssetUrl("index")); // the renderer's history
        shadowOf(a.webView).pushEntryToHistory(WebViewFactory.toAssetUrl("board"));
        BackInvokedListener back = new BackInvokedListener(a);
        // With two history entries, the first back calls goBack once and the activity stays open.
        back.onBackInvoked();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertFalse(a.isFinishing());
        // With nothing left to go back to, the second back finishes the activity.
        back.onBackInvoked();
        assertTrue(a.isFinishing());
    }
}
