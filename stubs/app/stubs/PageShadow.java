// Stand-in for the page and its renderer under Robolectric: no JavaScript runs there, so every
// script the app evaluates in a WebView is kept (and printed by the start) for the one playing the
// page's part; printing gets a one-page document naming the page. In a start, a loaded URL goes
// through the client's page-load callbacks as a renderer's would.
package app.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();

    @RealObject WebView view;

    /** A GET of url, as the renderer asks for it. */
    public static WebResourceRequest request(String url, boolean gesture, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static boolean inStart() {
        return Boolean.getBoolean("garrenia.page.print");
    }

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        // Page-load callbacks fire only when garrenia.page.print is set, whereas a real WebView
        // calls them on every load.
        if (inStart()) new Handler(Looper.getMainLooper()).post(() -> render(url, true));
    }

    @Implementation
    @Override
    protected void goBack() {
        boolean back = canGoBack();
        super.goBack();
        if (back && inStart()) new Handler(Looper.getMainLooper()).post(() -> render(getOriginalUrl(), false));
    }

    // The renderer's part of a page load: history, onPageStarted, the document, onPageFinished.
    private void render(String url, boolean newEntry) {
        if (wasDestroyCalled()) return;
        if (newEntry) pushEntryToHistory(url);
        WebViewClient client = getWebViewClient();
        client.onPageStarted(view, url, null);
        WebResourceResponse response = client.shouldInterceptRequest(view, request(url, false, true));
        int bytes = 0;
        try (InputStream data = response == null ? null : response.getData()) {
            if (data != null) bytes = data.readAllBytes().length;
        } catch (IOException e) {
            bytes = -1;
        }
        // A missing response prints as 404 and nothing is fetched; a real WebView loads the URL
        // itself when shouldInterceptRequest returns null.
        int status = response == null || response.getData() == null ? 404 : response.getStatusCode() == 0 ? 200 : response.getStatusCode();
        System.out.println("[load] " + url + " " + status + " " + (response == null ? null : response.getMimeType()) + " " + bytes);
        client.onPageFinished(view, url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        if (inStart()) {
            System.out.println("[page] " + script);
        }
        super.evaluateJavascript(script, callback);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        String page = getOriginalUrl();
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal signal,
                    LayoutResultCallback callback, Bundle extras) {
                // Attributes are ignored and the document always has one page; onWrite writes the
                // view's URL as UTF-8 text, not the PDF a real WebView renders.
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setPageCount(1).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                    WriteResultCallback callback) {
                try {
                    // The spooler owns the descriptor and closes it.
                    new FileOutputStream(destination.getFileDescriptor()).write(String.valueOf(page).getBytes(StandardCharsets.UTF_8));
                    callback.onWriteFinished(new PageRange[] {PageRange.ALL_PAGES});
                } catch (IOException e) {
                    callback.onWriteFailed(e.getMessage());
                }
            }
        };
    }
}
