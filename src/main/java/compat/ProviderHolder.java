package compat;

import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

/** A WebView's support-library provider, as androidx.webkit's WebViewProviderAdapter holds it. */
public final class ProviderHolder {
    public final WebViewProviderBoundaryInterface provider;

    public ProviderHolder(WebViewProviderBoundaryInterface provider) {
        this.provider = provider;
    }
}
