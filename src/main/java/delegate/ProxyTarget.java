package delegate;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;

/** An object the WebView calls through app.proxy.ProxyHandler: a web message listener. */
public interface ProxyTarget extends WebMessageListenerBoundaryInterface {
}
