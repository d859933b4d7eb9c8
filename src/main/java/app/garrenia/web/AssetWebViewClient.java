/*
 * Serves the app's bundled web pages to a WebView and decides which navigations stay inside it.
 * Requests to the https appassets.androidplatform.net host are checked against the AssetRoute list
 * held by assetLoader and answered from the APK's Web/ asset folder. Every other request, and any
 * asset-host request no route matches, gets an empty 404. Page start evaluates the injected bridge
 * script when it is not registered for document start. Page finish reports the page name without
 * .html, and a lost renderer is handed to the supplied task.
 */
package app.garrenia.web;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import assets.AssetRoute;
import callbacks.Listener;
import callbacks.Task;
import checks.Checks;
import collections.Settings2;
import common.Handler;
import common.StringUtils;
import compat.Holder;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class AssetWebViewClient extends WebViewClient {
    public final Listener pageFinishedCallback;
    public final Task renderGoneHandler;
    /**
     * Its value must be an ArrayList of AssetRoute entries, because shouldInterceptRequest casts
     * both the list and each element without checking.
     */
    public final Holder assetLoader;
    /**
     * When true, tapped external https links are not handed to another app; the navigation is
     * simply cancelled.
     */
    public final boolean stayInApp;
    public final android.content.Context context;

    public final String injectedScript;
    /**
     * True means injectedScript is registered to run before the document loads, so onPageStarted
     * does not evaluate it a second time.
     */
    public final boolean documentStartScript;

    public AssetWebViewClient(Holder assetLoader, boolean stayInApp, android.content.Context context, boolean documentStartScript, String injectedScript, Listener pageFinishedCallback, Task renderGoneHandler) {
        this.assetLoader = assetLoader;
        this.stayInApp = stayInApp;
        this.context = context;
        this.documentStartScript = documentStartScript;
        this.injectedScript = injectedScript;
        this.pageFinishedCallback = pageFinishedCallback;
        this.renderGoneHandler = renderGoneHandler;
    }

    @Override
    public void onPageStarted(android.webkit.WebView view, String url, android.graphics.Bitmap favicon) {
        Checks.checkNotNullParameter(view, "view");
        // When the script is not registered for document start, it is evaluated here instead. The
        // script's window.__garreniaShell guard makes a repeat run a no-op.
        if (!documentStartScript) {
            view.evaluateJavascript(injectedScript, null);
        }
    }

    @Override
    public void onPageFinished(android.webkit.WebView view, String url) {
        Checks.checkNotNullParameter(view, "view");
        if (url == null) {
            url = "";
        }
        android.net.Uri uri = android.net.Uri.parse(url);
        String lastSegment = uri.getLastPathSegment();
        String name = lastSegment != null ? StringUtils.removeSuffix(lastSegment, ".html") : "";
        pageFinishedCallback.accept(name);
    }

    @Override
    public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
        Checks.checkNotNullParameter(view, "view");
        Checks.checkNotNullParameter(request, "request");
        android.net.Uri url = request.getUrl();
        if (Checks.areEqual(url.getScheme(), "https") && Checks.areEqual(url.getHost(), "appassets.androidplatform.net")) {
            java.util.ArrayList entries = (java.util.ArrayList) assetLoader.value;

            android.webkit.WebResourceResponse handled = null;
            for (Object entryObj : entries) {
                AssetRoute entry = (AssetRoute) entryObj;
                String prefix = entry.pathPrefix;
                Handler match = null;
                boolean isHttp = url.getScheme().equals("http");
                // A route matches when the request authority equals the route's authority and the
                // path starts with its prefix. Routes are tried in list order, and the break below
                // makes the first match win.
                if (!isHttp && (url.getScheme().equals("http") || url.getScheme().equals("https")) && url.getAuthority().equals(entry.authority) && url.getPath().startsWith(prefix)) {
                    match = entry.handler;
                }
                if (match != null) {
                    // replaceFirst treats the prefix as a regular expression. With a prefix of
                    // "/", the path "/home.html" becomes home.html and the asset Web/home.html,
                    // while an empty remainder maps to Web/index.html.
                    String path = url.getPath().replaceFirst(prefix, "");
                    Holder pathHandler = (Holder) match.target;
                    String assetPath = "Web/" + (path.length() == 0 ? "index.html" : path);
                    try {
                        Holder assetHelper = (Holder) pathHandler.value;
                        // Asset paths are opened relative to the assets root
                        String relativePath;
                        if (assetPath.length() > 1 && assetPath.charAt(0) == '/') {
                            relativePath = assetPath.substring(1);
                        } else {
                            relativePath = assetPath;
                        }
                        // Mode 2 is AssetManager.ACCESS_STREAMING.
                        InputStream stream = ((Context) assetHelper.value).getAssets().open(relativePath, 2);
                        // .svgz files are stored gzip-compressed, so they are unwrapped here
                        // before being returned with the MIME type guessed from the path.
                        InputStream body = relativePath.endsWith(".svgz") ? new GZIPInputStream(stream) : stream;
                        String mimeType = Holder.guessMimeType(assetPath);
                        handled = new WebResourceResponse(mimeType, null, body);
                    } catch (IOException e) {
                        Log.e("WebViewAssetLoader", "Error opening asset path: " + assetPath, e);
                        // A failed open still counts as handled. It returns a response with no
                        // MIME type, encoding or body instead of falling through to the 404.
                        handled = new WebResourceResponse(null, null, null);
                    }
                    break;
                }
            }
            if (handled != null) {
                return handled;
            }
            int color = WebViewFactory.backgroundColor;
            byte[] emptyBytes = new byte[0];
            // No route matched, so the reply is an empty 404 text response with Settings2.DEFAULT
            // as its header map.
            return new android.webkit.WebResourceResponse(
                    "text/plain", "utf-8",
                    404, "Not Found",
                    Settings2.DEFAULT,
                    new java.io.ByteArrayInputStream(emptyBytes)
            );
        } else {
            int color = WebViewFactory.backgroundColor;
            byte[] emptyBytes = new byte[0];
            // Requests for any other scheme or host get the same empty 404, so this client answers
            // them itself rather than leaving them to the network.
            return new android.webkit.WebResourceResponse(
                    "text/plain", "utf-8",
                    404, "Not Found",
                    Settings2.DEFAULT,
                    new java.io.ByteArrayInputStream(emptyBytes)
            );
        }
    }

    @Override
    public boolean onRenderProcessGone(android.webkit.WebView view, android.webkit.RenderProcessGoneDetail detail) {
        Checks.checkNotNullParameter(view, "view");
        renderGoneHandler.run();
        // Returning true tells the WebView the crash was handled, so the app process is not killed
        // along with the renderer.
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(android.webkit.WebView view, android.webkit.WebResourceRequest request) {
        Checks.checkNotNullParameter(view, "view");
        Checks.checkNotNullParameter(request, "request");
        android.net.Uri url = request.getUrl();
        if (Checks.areEqual(url.getScheme(), "https") && Checks.areEqual(url.getHost(), "appassets.androidplatform.net")) {
            // Returning false lets the WebView load asset-host pages itself, where
            // shouldInterceptRequest serves them.
            return false;
        }
        // User-initiated external https links open in another app
        if (Checks.areEqual(url.getScheme(), "https") && request.hasGesture() && request.isForMainFrame() && !stayInApp) {
            try {
                Intent intent = new Intent("android.intent.action.VIEW", url);
                // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK, which lets the activity be started
                // from a context that may not be an Activity.
                intent.addFlags(268435456);
                context.startActivity(intent);
            } catch (Exception ignored) {
            }
        }
        // Every non-asset navigation is cancelled in this WebView, whether or not an external app
        // was opened, and failures to start one are ignored.
        return true;
    }
}
