/*
 * Clears the activity's tvDialog reference when a presentation is dismissed, but only while it
 * still points at this presentation. This way a newer presentation stored there is kept when an
 * older one closes.
 */
package app.garrenia.web;

import android.content.DialogInterface;

import app.gethajime.garrenia.MainActivity;

public final class PresentationDismissListener implements DialogInterface.OnDismissListener {
    public final MainActivity activity;
    public final BoardPresentation presentation;

    public PresentationDismissListener(MainActivity activity, BoardPresentation presentation) {
        this.activity = activity;
        this.presentation = presentation;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        if (this.activity.tvDialog == this.presentation) {
            this.activity.tvDialog = null;
        }
    }
}
