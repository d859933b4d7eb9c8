package assets;

import android.webkit.WebView;

import androidx.webkit.internal.WebViewGlueCommunicator;

import compat.ProviderHolder;

/** Gets a WebView's support-library provider from the WebView APK, as androidx.webkit's WebViewCompat does. */
public final class ProviderCompat {
    private ProviderCompat() {}

    public static ProviderHolder getProvider(WebView webView) {
        return new ProviderHolder(WebViewGlueCommunicator.getFactory().createWebView(webView));
    }
}
