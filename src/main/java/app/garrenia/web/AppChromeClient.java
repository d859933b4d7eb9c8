/*
 * Supplies the WebView's browser-side UI. Geolocation and other web permission requests are all
 * refused. JavaScript alert, confirm and prompt calls become native AlertDialogs on the activity.
 * File inputs open the system document picker. Each dialog handler returns true, so the client
 * owns the JsResult and must settle it. The file chooser keeps its ValueCallback in the activity's
 * fileChooserCallback field, turns the page's accept list into MIME types for an OPEN_DOCUMENT
 * intent, and starts that intent for a result with request code 1.
 */
package app.garrenia.web;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import app.gethajime.garrenia.MainActivity;

import runtime.Checks;
import text.StringUtils;
import collections.CollectionSizes;
import collections.CollectionUtils;
import util.ListFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public final class AppChromeClient extends WebChromeClient {
    /**
     * Serves as the context for every dialog here and as the holder of the pending file chooser
     * callback.
     */
    public final MainActivity activity;

    /**
     * @param activity The [MainActivity] used as the context for dialogs and file choosers
     */
    public AppChromeClient(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(final String origin,
                                                         final GeolocationPermissions.Callback callback) {
        if (callback != null) {
            // allow=false with retain=false refuses location for this request only, so the origin
            // is asked again on its next request.
            callback.invoke(origin, false, false);
        }
    }

    @Override
    public final void onPermissionRequest(final PermissionRequest request) {
        if (request != null) {
            // Every WebView permission request is refused outright, and answering it keeps WebView
            // from waiting on it.
            request.deny();
        }
    }

    @Override
    public final boolean onJsAlert(final WebView view, final String url, final String message,
                                   final JsResult result) {
        Checks.checkParameter(result, "result");
        // No dialog is shown while the activity is finishing. The result is cancelled at once so
        // the script is not left blocked, and returning true keeps WebView from showing its own
        // dialog.
        if (activity.isFinishing()) {
            result.cancel();
            return true;
        }
        new AlertDialog.Builder(activity, 2131361798)
                .setMessage(message)
                .setPositiveButton("OK", new JsResultClickListener(result, 2))
                .setOnCancelListener(new JsResultCancelListener(result, 1))
                .show();
        return true;
    }

    @Override
    public final boolean onJsConfirm(final WebView view, final String url, final String message,
                                     final JsResult result) {
        Checks.checkParameter(result, "result");
        // Same finishing check as onJsAlert; a cancelled confirm reads as false in the page.
        if (activity.isFinishing()) {
            result.cancel();
            return true;
        }
        // OK, Cancel and dismissing the dialog each pass the same result to a listener, so every
        // way out of the dialog reaches it.
        new AlertDialog.Builder(activity, 2131361798)
                .setMessage(message)
                .setPositiveButton("OK", new JsResultClickListener(result, 0))
                .setNegativeButton("Cancel", new JsResultClickListener(result, 1))
                .setOnCancelListener(new JsResultCancelListener(result, 0))
                .show();
        return true;
    }

    @Override
    public final boolean onJsPrompt(final WebView view, final String url, final String message,
                                    final String defaultValue, final JsPromptResult result) {
        Checks.checkParameter(result, "result");
        if (activity.isFinishing()) {
            result.cancel();
            return true;
        }
        // A fresh field is built for each prompt and read only when OK is pressed, through
        // PromptConfirmListener.
        final EditText input = new EditText(activity);
        String str = defaultValue;
        // A prompt() call without a default arrives as null and is turned into an empty string
        // before it fills the field.
        if (defaultValue == null) {
            str = "";
        }
        input.setText(str);
        // A single-line field keeps Enter from putting a newline into the value returned to the
        // page.
        input.setSingleLine();
        new AlertDialog.Builder(activity, 2131361798)
                .setMessage(message)
                .setView(input)
                .setPositiveButton("OK", new PromptConfirmListener(result, input))
                .setNegativeButton("Cancel", new JsResultClickListener(result, 3))
                .setOnCancelListener(new JsResultCancelListener(result, 2))
                .show();
        return true;
    }

    @Override
    public final boolean onShowFileChooser(final WebView view,
                                           final ValueCallback<Uri[]> filePathCallback,
                                           final FileChooserParams params) {
        final MainActivity mainActivity = activity;
        // A callback still held from an earlier chooser is answered with null, meaning cancelled,
        // before it is replaced, so that earlier request does not hang.
        final ValueCallback previousCallback = mainActivity.fileChooserCallback;
        if (previousCallback != null) {
            previousCallback.onReceiveValue(null);
        }
        mainActivity.fileChooserCallback = filePathCallback;

        final String[] acceptTypes = params != null ? params.getAcceptTypes() : null;
        final String[] types = acceptTypes != null ? acceptTypes : new String[0];

        final List tokens = new ArrayList();
        // One accept entry may hold several comma-separated types; e.g. ".CSV, image/png" splits
        // into ".CSV" and " image/png".
        for (final String acceptType : types) {
            Checks.checkNotNull(acceptType);
            tokens.addAll(StringUtils.split(acceptType, new char[]{','}));
        }

        final ArrayList<String> lowered = new ArrayList<>(CollectionSizes.sizeOrDefault(tokens, 10));
        final Iterator it = tokens.iterator();
        while (it.hasNext()) {
            final String token = (String) it.next();
            // Trimming and lowercasing with Locale.ROOT makes the result independent of the device
            // language; the example becomes ".csv" and "image/png".
            final String str = StringUtils.trim(token).toString();
            final Locale locale = Locale.ROOT;
            final String lowerCase = str.toLowerCase(locale);
            Checks.checkExpressionValue(lowerCase, "toLowerCase(...)");
            lowered.add(lowerCase);
        }

        final ArrayList<String> nonEmpty = new ArrayList<>();
        for (final String str2 : lowered) {
            // Blank tokens, such as those from "a,,b" or a trailing comma, are dropped here.
            if (str2.length() > 0) {
                nonEmpty.add(str2);
            }
        }

        // File extensions (".csv") are mapped to MIME types; other entries pass through unchanged
        final ArrayList<String> resolved = new ArrayList<>();
        for (final String entry : nonEmpty) {
            Checks.checkParameter(entry, "<this>");
            String nodeType = null;
            // The dot is stripped for the MimeTypeMap lookup (".csv" becomes "csv"). The switch is
            // used only when the platform table has no entry, and an extension neither source
            // knows is skipped.
            if (entry.startsWith(".")) {
                final String str3 = StringUtils.drop(entry, 1);
                final String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(str3);
                if (mime == null) {
                    switch (entry) {
                        case ".csv": nodeType = "text/csv"; break;
                        case ".json": nodeType = "application/json"; break;
                        case ".tsv": nodeType = "text/tab-separated-values"; break;
                        case ".txt": nodeType = "text/plain"; break;
                        case ".xlsx": nodeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"; break;
                        default: nodeType = null; break;
                    }
                } else {
                    nodeType = mime;
                }
            } else {
                nodeType = entry;
            }
            if (nodeType != null) {
                resolved.add(nodeType);
            }
        }

        // LinkedHashSet drops repeats but keeps first-seen order; e.g. ".txt, text/plain"
        // collapses to the single type text/plain.
        final List distinctTypes = CollectionUtils.toList(new LinkedHashSet(resolved));

        // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
        final Intent fileIntent = new Intent("android.intent.action.OPEN_DOCUMENT")
                .addCategory("android.intent.category.OPENABLE");
        Checks.checkExpressionValue(fileIntent, "addCategory(...)");

        if (distinctTypes.size() == 1) {
            fileIntent.setType((String) distinctTypes.get(0));
        } else {
            fileIntent.setType("*/*");
            if (!distinctTypes.isEmpty()) {
                final List octetStream = ListFactory.of("application/octet-stream");
                final int total = distinctTypes.size() + octetStream.size();
                final ArrayList combined = new ArrayList(total);
                combined.addAll(distinctTypes);
                combined.addAll(octetStream);
                fileIntent.putExtra("android.intent.extra.MIME_TYPES", (String[]) combined.toArray(new String[0]));
            }
        }

        try {
            // Returning true tells WebView the chooser is open and the stored callback will be
            // answered later.
            mainActivity.startActivityForResult(fileIntent, 1);
            return true;
        } catch (final ActivityNotFoundException e) {
            // When no app can handle the intent, the stored callback is cleared without being
            // invoked, and false tells WebView no chooser was shown.
            mainActivity.fileChooserCallback = null;
            return false;
        }
    }
}
