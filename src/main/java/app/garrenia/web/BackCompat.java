/*
 * Registers a back-navigation callback on the given dispatcher at priority 0, the default
 * priority.
 */
package app.garrenia.web;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCompat {
    public static void register(OnBackInvokedDispatcher dispatcher, BackInvokedListener callback) {
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }
}
