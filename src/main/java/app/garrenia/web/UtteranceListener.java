/*
 * Passes TextToSpeech progress events to SpeechManager.onUtteranceDone, reporting success for
 * onDone and failure for both onError overloads; start events are ignored.
 */
package app.garrenia.web;

import android.speech.tts.UtteranceProgressListener;

public final class UtteranceListener extends UtteranceProgressListener {
    public final SpeechManager owner;

    public UtteranceListener(SpeechManager owner) {
        this.owner = owner;
    }

    @Override
    public final void onStart(String utteranceId) {}

    @Override
    public final void onDone(String utteranceId) {
        SpeechManager.onUtteranceDone(owner, utteranceId, true);
    }

    @Override
    public final void onError(String utteranceId) {
        SpeechManager.onUtteranceDone(owner, utteranceId, false);
    }

    @Override
    public final void onError(String utteranceId, int errorCode) {
        SpeechManager.onUtteranceDone(owner, utteranceId, false);
    }
}
