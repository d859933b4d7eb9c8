/*
 * Forwards each system back event from the OnBackInvokedDispatcher to the activity's goBackOrExit
 * method, keeping no state beyond the activity reference.
 */
package app.garrenia.web;

import android.window.OnBackInvokedCallback;

import app.gethajime.garrenia.MainActivity;

import java.util.List;

public final class BackInvokedListener implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackInvokedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onBackInvoked() {
        MainActivity a = this.activity;
        List routes = MainActivity.ROUTES;
        a.goBackOrExit();
    }
}
