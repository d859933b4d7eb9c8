// A stand-in for the host's text-to-speech engine (android.speech.tts.TextToSpeech) under
// Robolectric: the voices are espeak-ng's, and synthesizeToFile runs espeak-ng to write a real WAV.
package app.stubs;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** TextToSpeech backed by the espeak-ng program. */
@Implements(TextToSpeech.class)
public class ShadowEspeakTextToSpeech {
    /** espeak-ng's voices, each with the voice file espeak-ng's -v takes. */
    static Map<Voice, String> voices;
    // One daemon thread synthesizes the queue in order, as the engine service does.
    static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tts-espeak");
        t.setDaemon(true);
        return t;
    });

    @RealObject TextToSpeech tts;
    Voice voice;
    float pitch = 1.0f;
    volatile UtteranceProgressListener progressListener;

    /** Called at the end of the real constructor; onInit follows on the main looper. */
    @Implementation
    protected int initTts() {
        TextToSpeech.OnInitListener listener = ReflectionHelpers.getField(tts, "mInitListener");
        int status = voices().isEmpty() ? TextToSpeech.ERROR : TextToSpeech.SUCCESS;
        new Handler(Looper.getMainLooper()).post(() -> listener.onInit(status));
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected int setLanguage(Locale locale) {
        for (Voice v : voices().keySet()) {
            if (v.getLocale().getLanguage().equals(locale.getLanguage())) {
                voice = v;
                return v.getLocale().getCountry().equals(locale.getCountry())
                        ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE;
            }
        }
        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    @Implementation
    protected Set<Voice> getVoices() {
        return new HashSet<>(voices().keySet());
    }

    @Implementation
    protected int setVoice(Voice v) {
        if (!voices().containsKey(v)) {
            return TextToSpeech.ERROR;
        }
        voice = v;
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected int setPitch(float pitch) {
        if (pitch <= 0) {
            return TextToSpeech.ERROR;
        }
        this.pitch = pitch;
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected int setOnUtteranceProgressListener(UtteranceProgressListener listener) {
        progressListener = listener;
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) {
        // Android opens (creates, truncates) the file before queueing and fails at once if it cannot.
        try {
            new FileOutputStream(file).close();
        } catch (IOException e) {
            return TextToSpeech.ERROR;
        }
        // espeak-ng's pitch runs 0..99 with 50 as normal; Android's is a factor with 1.0 as normal.
        List<String> command = new ArrayList<>(List.of("espeak-ng", "-p", String.valueOf(Math.min(99, Math.round(50 * pitch))),
                "-w", file.getPath()));
        if (voice != null) {
            command.addAll(List.of("-v", voices().get(voice)));
        }
        ENGINE.execute(() -> {
            progress(l -> l.onStart(utteranceId));
            boolean ok;
            try {
                Process p = new ProcessBuilder(command).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                // The text goes in on standard input, so text starting with '-' is not read as an option.
                try (OutputStream in = p.getOutputStream()) {
                    in.write(text.toString().getBytes(StandardCharsets.UTF_8));
                }
                // espeak-ng exits 0 even when it could not write the file, so an empty file also fails.
                ok = p.waitFor() == 0 && file.length() > 0;
            } catch (IOException | InterruptedException e) {
                ok = false;
            }
            if (ok) {
                progress(l -> l.onDone(utteranceId));
            } else {
                progress(l -> l.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS));
            }
        });
        return TextToSpeech.SUCCESS;
    }

    private void progress(java.util.function.Consumer<UtteranceProgressListener> call) {
        UtteranceProgressListener l = progressListener;
        if (l != null) {
            call.accept(l);
        }
    }

    /** Lists `espeak-ng --voices` once: priority, language, age/gender, name, file, other languages. */
    static synchronized Map<Voice, String> voices() {
        if (voices == null) {
            voices = new LinkedHashMap<>();
            try {
                Process p = new ProcessBuilder("espeak-ng", "--voices").redirectErrorStream(true).start();
                BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
                out.readLine();
                for (String line = out.readLine(); line != null; line = out.readLine()) {
                    String[] f = line.trim().split("\\s+");
                    String gender = f[2].endsWith("M") ? "-male" : f[2].endsWith("F") ? "-female" : "";
                    voices.put(new Voice("espeak-" + f[4].replace('/', '-') + gender, Locale.forLanguageTag(f[1]),
                            Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new HashSet<>()), f[4]);
                }
                p.waitFor();
            } catch (IOException | InterruptedException e) {
                voices.clear();
            }
        }
        return voices;
    }
}
