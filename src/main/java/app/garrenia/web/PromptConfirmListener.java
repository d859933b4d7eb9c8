package app.garrenia.web;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

/**
 * Dialog button handler that confirms a JavaScript prompt with whatever the input field holds at
 * the moment of the click.
 */
public final class PromptConfirmListener implements DialogInterface.OnClickListener {
    public final JsPromptResult promptResult;
    public final EditText input;

    /**
     * @param promptResult The [JsPromptResult] to confirm with the input text
     * @param input        The [EditText] whose text is submitted on click
     */
    public PromptConfirmListener(final JsPromptResult promptResult, final EditText input) {
        this.promptResult = promptResult;
        this.input = input;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        // The text is read at click time, so edits the user made after the dialog opened are
        // included.
        final String value = input.getText().toString();
        promptResult.confirm(value);
    }
}
