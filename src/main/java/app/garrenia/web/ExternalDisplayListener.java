/*
 * Keeps the activity's presentation dialog in step with connected displays. Adding a display makes
 * the activity try to show its presentation there. Removing the display that hosts tvDialog
 * dismisses that dialog and clears the field, and display changes are ignored.
 */
package app.garrenia.web;

import android.app.Presentation;
import android.hardware.display.DisplayManager;
import android.view.Display;

import app.gethajime.garrenia.MainActivity;

import java.util.List;

public final class ExternalDisplayListener implements DisplayManager.DisplayListener {
    public final MainActivity activity;

    /**
     * @param activity The [MainActivity] whose presentation dialogs follow display changes
     */
    public ExternalDisplayListener(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDisplayAdded(final int displayId) {
        List routes = MainActivity.ROUTES;
        activity.showOnPresentationDisplay();
    }

    @Override
    public final void onDisplayChanged(final int displayId) {
    }

    @Override
    public final void onDisplayRemoved(final int displayId) {
        final Presentation dialog = activity.tvDialog;
        if (dialog != null) {
            final Display display = dialog.getDisplay();
            // Only the display showing the dialog counts. Removing some other display, or a dialog
            // whose display is already gone, leaves tvDialog untouched.
            if (display == null || display.getDisplayId() != displayId) return;
            final BoardPresentation presentation = activity.tvDialog;
            if (presentation != null) {
                presentation.dismiss();
            }
            // Clearing the field after dismissing keeps later code from treating a dialog on a
            // vanished display as still shown.
            activity.tvDialog = null;
        }
    }
}
