/*
 * Completes SpeechManager setup once the TextToSpeech engine reports initialization. Holding the
 * manager's lock, it marks failure if init failed or Japanese is unavailable. Otherwise it prefers
 * an offline Japanese voice whose name looks male, falls back to a lower pitch, and installs an
 * UtteranceListener. It then sets ready and speaks any text queued in pendingText.
 */
package app.garrenia.web;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import text.StringOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

public final class VoiceInitListener implements TextToSpeech.OnInitListener {
    public final SpeechManager manager;

    public VoiceInitListener(SpeechManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onInit(int status) {
        SpeechManager m = this.manager;
        synchronized (m) {
            TextToSpeech t = m.tts;

            // A null tts counts as failure as well.
            if (status != TextToSpeech.SUCCESS || t == null) {
                m.failed = true;
                return;
            }

            int langResult = t.setLanguage(Locale.JAPAN);
            // Only missing data or no support stops setup; other results, such as a country
            // variant being available, continue.
            if (langResult == TextToSpeech.LANG_MISSING_DATA ||
                langResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                m.failed = true;
                return;
            }

            Voice voice = null;
            try {
                Set<Voice> voices = t.getVoices();
                if (voices != null) {
                    List<Voice> offline = new ArrayList<>();
                    for (Voice v : voices) {
                        // Only Japanese voices that work without a network connection are
                        // considered.
                        if (Objects.equals(v.getLocale().getLanguage(), "ja") && !v.isNetworkConnectionRequired()) {
                            offline.add(v);
                        }
                    }
                    // Pick the first voice whose name looks male but not female
                    for (Voice v : offline) {
                        // Flag 66 is CASE_INSENSITIVE plus UNICODE_CASE; since "male" also matches
                        // inside "female", the next check rejects those names, e.g. a name
                        // containing "-jac-" is taken while "ja-female" is not.
                        Pattern p = Pattern.compile("male|man|-jac-|-jad-", 66);
                        String name = v.getName();
                        if (!p.matcher(name).find()) continue;
                        String vname = v.getName();
                        if (!StringOps.contains(vname, "female", true)) {
                            voice = v;
                            break;
                        }
                    }
                }
            } catch (Exception ignored) {}

            if (voice != null) {
                t.setVoice(voice);
            } else {
                // No matching voice: lower the pitch instead
                t.setPitch(0.7f);
            }

            // The listener is installed before pending text is spoken, so that utterance's
            // completion reaches onUtteranceDone.
            t.setOnUtteranceProgressListener(new UtteranceListener(m));
            m.ready = true;

            String pending = m.pendingText;
            if (pending != null) {
                // speak clears pendingText, so queued text is spoken only once.
                m.speak(pending);
            }
        }
    }
}
