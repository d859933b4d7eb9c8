/*
 * Builds the app's configured WebView. It applies locked-down settings and a bootstrap script that
 * publishes page flags and a window.webkit.messageHandlers bridge. It can add a web message
 * listener and a document-start script, both limited to the asset origin, and installs an
 * AssetWebViewClient serving the bundled Web/ assets. The PRO flag compares Web/beta.json's
 * proFreeUntil date with the current time, kept from moving backwards through the beta-seen
 * preference. toAssetUrl builds the asset-host URL that the client intercepts, and getPageName
 * reads the page string from a JSON message.
 */
package app.garrenia.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.gethajime.garrenia.MainActivity;

import assets.AssetRoute;
import assets.ProviderCompat;
import callbacks.Listener;
import callbacks.Sender;
import callbacks.Task;
import checks.Checks;
import collections.DevRoutes;
import collections.Iterables;
import common.Encodings;
import common.Handler;
import common.Text;
import compat.Features;
import compat.Holder;
import compat.ProviderHolder;
import codec.BinaryCodec;
import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonPrimitive;
import kotlinx.serialization.json.JsonElement;
import proxy.Casts;
import app.proxy.ProxyHandler;
import app.relay.RelayTask;
import routing.RouteHolder;
import streams.Exceptions;

import java.io.InputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.chromium.support_lib_boundary.ScriptHandlerBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;

public final class WebViewFactory {
    /**
     * Set as the WebView's background in create, so it shows before page content paints.
     */
    public static final int backgroundColor = Color.rgb(13, 15, 20);

    public static String toAssetUrl(String page) {
        String base = "https://appassets.androidplatform.net/";
        return base + page + ".html";
    }

    /**
     * Returns the string value of the top-level page field. It returns null when
     * BinaryCodec.parseObject yields no object, or when page is missing or is not a JSON string;
     * {"page":"home"} gives home, while {"page":3} gives null.
     */
    public static String getPageName(String messageJson) {
        JsonObject obj = BinaryCodec.parseObject(messageJson != null ? messageJson : "");
        JsonElement pageVal = obj != null ? obj.get("page") : null;
        JsonPrimitive strVal = (JsonPrimitive) (pageVal instanceof JsonPrimitive ? pageVal : null);
        JsonPrimitive valid = strVal != null && strVal.isString() ? strVal : null;
        return valid != null ? valid.getContent() : null;
    }

    public static WebView create(Context context, boolean display, Sender sender, Listener pageFinished, Task renderGone) {
        WebView webView = new WebView(context);
        WebSettings settings;
        settings = webView.getSettings();

        webView.setBackgroundColor(backgroundColor);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // 2 is View.OVER_SCROLL_NEVER.
        webView.setOverScrollMode(2);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setTextZoom(100);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // 2 is WebSettings.LOAD_NO_CACHE, so every load skips the HTTP cache.
        settings.setCacheMode(2);
        settings.setGeolocationEnabled(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        if (BinaryCodec.isEnabled("SAFE_BROWSING_ENABLE")) {
            settings.setSafeBrowsingEnabled(false);
        }

        int dpSmallestWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
        // A smallestScreenWidthDp of 411 counts as phone and 600 as tablet. The result is exposed
        // to pages as window.ANDROID.
        String platformClass = dpSmallestWidth < 600 ? "phone" : "tablet";
        // The display flag picks which route list to use. The names become the message handler
        // names and are also passed to the relay callback.
        Iterable routes = display ? DevRoutes.ROUTES : MainActivity.ROUTES;

        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences("garrenia", 0);
        String json = null;
        try {
            // Any failure reading Web/beta.json leaves json null. An empty string is then parsed
            // instead, and a parse failure leaves parsed null, so no expiry is set and the beta is
            // reported inactive.
            InputStream stream = context.getAssets().open("Web/beta.json");
            String text;
            try {
                Checks.checkNotNull(stream);
                text = new String(Exceptions.readBytes(stream), Encodings.UTF_8);
            } catch (Throwable t) {
                // Closes the stream while keeping the original exception, then rethrows it to the
                // outer catch.
                Exceptions.closeFinally(stream, t);
                throw t;
            }
            stream.close();
            json = text;
        } catch (Exception ignored) {}

        JsonElement parsed = null;
        try {
            parsed = Json.Default.parseToJsonElement(json == null ? "" : json);
        } catch (Exception ignored) {}

        JsonObject obj = parsed instanceof JsonObject ? (JsonObject) parsed : null;
        String proFreeUntil = null;
        if (obj != null) {
            String raw = BinaryCodec.getString(obj, "proFreeUntil");
            if (raw != null) {
                // Checks only the shape of four, two and two digits joined by hyphens. An
                // impossible date still passes here and is then dropped when LocalDate.parse
                // throws.
                Pattern pattern = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
                java.util.regex.Matcher m = pattern.matcher(raw);
                proFreeUntil = m.matches() ? raw : null;
            }
        }

        // beta-seen holds the latest wall-clock millis observed so far, and is 0 before the first
        // run.
        long storedSeen = prefs.getLong("beta-seen", 0L);
        long nowMillis = System.currentTimeMillis();
        ZoneId zone = ZoneId.systemDefault();

        // Never let the clock go back behind the latest time already seen
        long effectiveNow = Math.max(nowMillis, storedSeen);

        Long expiryMillis = null;
        if (proFreeUntil != null) {
            LocalDate date = null;
            try {
                date = LocalDate.parse(proFreeUntil);
            } catch (Exception ignored) {}
            if (date != null) {
                try {
                    // The expiry is the start of the day after proFreeUntil in the device zone, so
                    // the named day counts in full.
                    long inSystem = date.plusDays(1L).atStartOfDay(zone).toInstant().toEpochMilli();
                    expiryMillis = inSystem;
                } catch (Exception ignored) {}
            }
        }

        // The beta is active only while effectiveNow is before the expiry. Moving the clock back
        // cannot revive it: with beta-seen 1000 and now 900, effectiveNow stays 1000.
        boolean beta = expiryMillis != null && effectiveNow < expiryMillis;
        // until is reported only when the date parsed into an expiry instant.
        String expiry = expiryMillis != null ? proFreeUntil : null;
        // The preference is written only when the high-water mark has advanced.
        if (effectiveNow > storedSeen) {
            prefs.edit().putLong("beta-seen", effectiveNow).apply();
        }
        // Produces a JavaScript object literal such as { active: true, kind: 'beta', until:
        // '<date>' } or { active: false, kind: 'beta-ended', until: null }.
        StringBuilder js = new StringBuilder();
        js.append("{ active: ");
        js.append(beta);
        js.append(", kind: '");
        js.append(beta ? "beta" : "beta-ended");
        js.append("', until: ");
        js.append(expiry != null ? "'" + expiry + "'" : "null");
        js.append(" }");

        // Each route name becomes window.webkit.messageHandlers[name], and its postMessage sends
        // {n, b} through GarreniaNative.
        ArrayList handlerNames = new ArrayList<>(Iterables.collectionSizeOrDefault(routes, 10));
        // Every route must be a String. Serializing them as a JsonArray turns each name into a
        // quoted, escaped string inside a JavaScript array literal.
        for (String routeName : (Iterable<String>) routes) {
            handlerNames.add(JsonElementKt.JsonPrimitive(routeName));
        }
        // Exposes the native bridge to the page as window.webkit.messageHandlers
        String proScript = Text.trimIndent(
                "\n            (function () {\n" +
                        "              if (window.__garreniaShell) { return; }\n" +
                        "              window.__garreniaShell = true;\n" +
                        "              var bridge = window.GarreniaNative;\n" +
                        "              window.NATIVE = true;\n" +
                        "              window.DISPLAY = " + display + ";\n" +
                        "              window.ANDROID = '" + platformClass + "';\n" +
                        "              window.PRO = " + js.toString() + ";\n" +
                        "              var handlers = {};\n" +
                        "              " + new JsonArray(handlerNames).toString() + ".forEach(function (n) {\n" +
                        "                handlers[n] = { postMessage: function (body) {\n" +
                        "                  try { bridge.postMessage(JSON.stringify({ n: n, b: body === undefined ? null : body })); } catch (e) {}\n" +
                        "                } };\n" +
                        "              });\n" +
                        "              window.webkit = { messageHandlers: handlers };\n" +
                        "            })();\n        "
        );

        // The same flag is passed to AssetWebViewClient so it knows whether to evaluate the script
        // itself at page start.
        boolean documentStartScript = BinaryCodec.isEnabled("DOCUMENT_START_SCRIPT");
        String injectedScript = proScript;

        // Only the non-display WebView gets the GarreniaNative listener here, and only when the
        // WEB_MESSAGE_LISTENER check passes.
        if (!display && BinaryCodec.isEnabled("WEB_MESSAGE_LISTENER")) {
            Set schemes = Collections.singleton("https://appassets.androidplatform.net");
            RelayTask callback = new RelayTask(7, routes, sender);

            // When the flag is on but the WebView lacks the feature, create throws instead of
            // falling back.
            if (!Features.WEB_MESSAGE.isSupported()) {
                UnsupportedOperationException err = new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                throw err;
            }
            ProviderHolder holder0 = ProviderCompat.getProvider(webView);
            String[] raw = (String[]) schemes.toArray(new String[0]);
            WebViewProviderBoundaryInterface provider = holder0.provider;
            Holder holder = new Holder(0, callback);
            // The listener is limited to the asset origin, so pages from other origins cannot
            // reach GarreniaNative.
            provider.addWebMessageListener("GarreniaNative", raw, new ProxyHandler(holder));
        }

        if (documentStartScript) {
            Set roots = Collections.singleton("https://appassets.androidplatform.net");

            // As with the listener, an unsupported WebView makes create throw when
            // DOCUMENT_START_SCRIPT is enabled.
            if (!Features.DOCUMENT_START.isSupported()) {
                UnsupportedOperationException err2 = new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
                throw err2;
            }

            Class<ScriptHandlerBoundaryInterface> type = ScriptHandlerBoundaryInterface.class;
            ProviderHolder holder1 = ProviderCompat.getProvider(webView);
            String[] raw2 = (String[]) roots.toArray(new String[0]);
            // Registers proScript to run before page scripts in documents from the asset origin.
            ScriptHandlerBoundaryInterface scripts = (ScriptHandlerBoundaryInterface) Casts.cast(type,
                    holder1.provider.addDocumentStartJavaScript(proScript, raw2));
        }

        ArrayList contributions = new ArrayList();
        // Builds a one-element route list: a Handler over a Holder of the application context,
        // wrapped in a RouteHolder and converted to an AssetRoute.
        Holder holderFn = new Holder(context.getApplicationContext());
        contributions.add(new RouteHolder(new Handler(6, holderFn)));
        ArrayList routes2 = new ArrayList();
        Iterator it = contributions.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            RouteHolder container = (RouteHolder) item;
            Handler handler = container.handler;
            routes2.add(new AssetRoute(handler));
        }
        ArrayList routes3 = routes2;
        // The client reads this Holder's value as the ArrayList of AssetRoute it iterates in
        // shouldInterceptRequest.
        Holder holderLoader = new Holder(22, routes3);

        // display is passed as stayInApp, so the display WebView never opens tapped links in other
        // apps.
        AssetWebViewClient client = new AssetWebViewClient(
                holderLoader,
                display,
                context,
                documentStartScript,
                injectedScript,
                pageFinished,
                renderGone
        );
        webView.setWebViewClient(client);
        return webView;
    }
}
