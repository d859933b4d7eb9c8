/*
 * Print adapter that forwards each lifecycle call unchanged to the wrapped adapter, adding one
 * step when printing ends. After the delegate's onFinish, it runs the page's window.afterPrint
 * function in the activity's WebView. Web content can then react once the print job is over,
 * whether it completed or was cancelled.
 */
package app.garrenia.web;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

import app.gethajime.garrenia.MainActivity;

import runtime.Checks;

public final class PrintAdapterWrapper extends PrintDocumentAdapter {
    public final PrintDocumentAdapter delegate;
    public final MainActivity activity;

    /**
     * @param delegate The underlying print adapter that performs the actual print
     * @param activity The [MainActivity] used to invoke the afterPrint JavaScript hook
     */
    public PrintAdapterWrapper(final PrintDocumentAdapter delegate, final MainActivity activity) {
        this.delegate = delegate;
        this.activity = activity;
    }

    @Override
    public final void onStart() {
        delegate.onStart();
    }

    @Override
    public final void onWrite(final PageRange[] pages, final ParcelFileDescriptor destination,
                              final CancellationSignal cancellationSignal,
                              final WriteResultCallback callback) {
        delegate.onWrite(pages, destination, cancellationSignal, callback);
    }

    @Override
    public final void onLayout(final PrintAttributes oldAttributes, final PrintAttributes newAttributes,
                               final CancellationSignal cancellationSignal,
                               final LayoutResultCallback callback,
                               final Bundle bundle) {
        delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, bundle);
    }

    @Override
    public final void onFinish() {
        // The delegate is told printing is over before the page hook runs.
        delegate.onFinish();
        final WebView webView = activity.webView;
        // webView should be set by now. If not, Checks.throwUninitialized is called, and throw
        // null ensures an exception even if that call returns, so the hook is never skipped
        // quietly.
        if (webView == null) {
            Checks.throwUninitialized();
            throw null;
        }
        // The && guard calls afterPrint only when the page defines it, so pages without the hook
        // raise no script error; the null callback discards the result.
        webView.evaluateJavascript("window.afterPrint && window.afterPrint();", null);
    }
}
