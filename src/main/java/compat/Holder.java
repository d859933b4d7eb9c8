package compat;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.WebMessageCompat;
import androidx.webkit.internal.AssetHelper;
import androidx.webkit.internal.WebMessageAdapter;

import delegate.ProxyTarget;

import java.lang.reflect.InvocationHandler;

import kotlin.jvm.functions.Function1;

import org.chromium.support_lib_boundary.WebMessageBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

/**
 * The androidx.webkit pieces WebViewFactory inlines: kind 0 the web message listener adapter (value:
 * a Function1 given the message data), kind 1 the asset helper (value: the Context), kind 2 the assets
 * path handler (value: its kind-1 helper), kind 22 the asset loader (value: the List of AssetRoute).
 */
public final class Holder implements ProxyTarget {
    public final int kind;
    public final Object value;

    public Holder(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public Holder(Context context) {
        this(2, new Holder(1, context));
    }

    public static String guessMimeType(String path) {
        return AssetHelper.guessMimeType(path);
    }

    @Override
    public void onPostMessage(WebView view, InvocationHandler message, Uri sourceOrigin, boolean isMainFrame, InvocationHandler replyProxy) {
        WebMessageCompat webMessage = WebMessageAdapter.webMessageCompatFromBoundaryInterface(
                BoundaryInterfaceReflectionUtil.castToSuppLibClass(WebMessageBoundaryInterface.class, message));
        if (webMessage != null) {
            ((Function1<String, ?>) value).invoke(webMessage.getData());
        }
    }

    @Override
    public String[] getSupportedFeatures() {
        return new String[]{"WEB_MESSAGE_LISTENER", "WEB_MESSAGE_ARRAY_BUFFER"};
    }
}
