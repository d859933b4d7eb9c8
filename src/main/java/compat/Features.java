package compat;

import androidx.webkit.internal.ApiFeature;
import androidx.webkit.internal.WebViewFeatureInternal;

/** The WebView features WebViewFactory checks before using them. */
public final class Features {
    public static final ApiFeature WEB_MESSAGE = WebViewFeatureInternal.WEB_MESSAGE_LISTENER;
    public static final ApiFeature DOCUMENT_START = WebViewFeatureInternal.DOCUMENT_START_SCRIPT;

    private Features() {}
}
