/*
 * Turns text into Japanese speech audio and hands it to the web page as base64 WAV. The
 * constructor creates a TextToSpeech engine whose VoiceInitListener picks a voice, sets ready or
 * failed, and speaks any pendingText. speak synthesizes into call.wav in a voice cache folder
 * under an utterance id built from the text's hash. On completion, onUtteranceDone checks that id
 * against currentText, reads and normalizes the file, stores the base64 and passes it to
 * window.onVoice. onUtteranceDone and the init listener both lock the manager object.
 */
package app.garrenia.web;

import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import app.gethajime.garrenia.MainActivity;
import fileio.FileUtil;
import format.StringConcat;
import support.NumberBounds;
import text.Encodings;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.Objects;

public final class SpeechManager {
    /**
     * Set by VoiceInitListener after a successful setup; speak itself doesn't check it.
     */
    public boolean ready;
    /**
     * Set when the engine fails to start or Japanese is unavailable.
     */
    public boolean failed;
    public final File cacheDir;
    public String currentText;
    /**
     * Text that VoiceInitListener speaks once setup finishes; speak clears it.
     */
    public String pendingText;
    public boolean speaking;
    /**
     * Base64 of the latest normalized audio; reset to null whenever a new speak starts.
     */
    public String audioBase64;
    public final TextToSpeech tts;
    public final ActivityBridge owner;

    public SpeechManager(MainActivity activity, ActivityBridge owner) {
        this.owner = owner;

        File dir = new File(activity.getCacheDir(), "voice");
        dir.mkdirs();
        this.cacheDir = dir;
        this.currentText = "";

        Context ctx = activity.getApplicationContext();
        this.tts = new TextToSpeech(ctx, new VoiceInitListener(this));
    }

    public static void onUtteranceDone(SpeechManager manager, String utteranceId, boolean success) {
        synchronized (manager) {
            // The id must equal "call:" plus the hash of currentText, so completion of an older
            // utterance after a newer speak call is ignored and leaves speaking true.
            if (!Objects.equals(utteranceId, "call:" + manager.currentText.hashCode())) return;
            manager.speaking = false;
            // On failure only the speaking flag clears, and no audio is sent.
            if (!success) return;

            byte[] wav = null;
            try {
                File outFile = new File(manager.cacheDir, "call.wav");
                wav = SpeechManager.normalizeWav(FileUtil.readBytes(outFile));
            } catch (Exception ignored) {}

            if (wav != null) {
                String b64 = Base64.getEncoder().encodeToString(wav);
                manager.audioBase64 = b64;
                // Base64 output contains only letters, digits, +, / and =, so it fits inside
                // single quotes without escaping.
                String js = "window.onVoice && window.onVoice('" + b64 + "')";
                manager.owner.runScript(js);
            }
        }
    }

    public final void speak(String text) {
        this.currentText = text;
        this.audioBase64 = null;
        this.speaking = true;
        this.pendingText = null;

        File outFile = new File(this.cacheDir, "call.wav");
        Bundle params = new Bundle();
        params.putFloat("volume", 1.0f);

        TextToSpeech t = this.tts;
        if (t == null) {
            this.speaking = false;
            return;
        }
        // The completion callback only delivers audio if this utterance id matches the one rebuilt
        // from currentText; a failed queue clears speaking at once, and otherwise it clears in
        // onUtteranceDone.
        boolean ok = t.synthesizeToFile(text, params, outFile, StringConcat.concat("call:", text.hashCode())) == TextToSpeech.SUCCESS;
        if (!ok) {
            this.speaking = false;
        }
    }

    // Boosts 16-bit PCM WAV data so that its loudest sample comes near full scale, with a gain of at most 3.16
    public static byte[] normalizeWav(byte[] wav) {
        ByteBuffer buf = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Input shorter than a 44-byte header, or without RIFF and WAVE tags, is returned
        // unchanged.
        if (wav.length < 44 || !new String(wav, 0, 4, Encodings.CHARSET).equals("RIFF") || !new String(wav, 8, 4, Encodings.CHARSET).equals("WAVE")) {
            return wav;
        }

        short fmtCode = 0;
        short bitsPerSample = 0;

        // Chunks start after the 12-byte RIFF header, each with a 4-byte id and a 4-byte
        // little-endian size.
        int pos = 12;
        while (pos + 8 <= wav.length) {
            String chunkId = new String(wav, pos, 4, Encodings.CHARSET);
            int chunkSize = buf.getInt(pos + 4);
            // A negative or overrunning size stops parsing and returns the input as is.
            if (chunkSize < 0 || pos + 8 + chunkSize > wav.length) return wav;

            if (chunkId.equals("fmt ")) {
                // Within the fmt chunk, the format code sits at body offset 0 and bits per sample
                // at body offset 14; code 1 is PCM.
                fmtCode = buf.getShort(pos + 8);
                bitsPerSample = buf.getShort(pos + 22);
            }

            // Only a data chunk seen after a fmt chunk declaring 16-bit PCM is scaled; other data
            // chunks are skipped.
            if (chunkId.equals("data") && fmtCode == 1 && bitsPerSample == 16) {
                int sampleCount = chunkSize / 2;
                int maxAmp = 0;
                for (int i = 0; i < sampleCount; i++) {
                    maxAmp = Math.max(maxAmp, Math.abs((int) buf.getShort(pos + 8 + i * 2)));
                }

                // Silent audio is returned unchanged, which also avoids dividing by zero.
                if (maxAmp == 0) return wav;

                // Example: peak 10000 gives 3.11, under the cap; peak 5000 would give 6.23 and is
                // capped at 3.16; peak 32768 gives about 0.95, so full-scale audio is turned down
                // slightly.
                double gain = Math.min(3.16, 31128.649999999998 / maxAmp);
                // Samples are scaled into a copy, so the input array is never modified.
                byte[] out = wav.clone();
                ByteBuffer outBuf = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < sampleCount; i++) {
                    int offset = pos + 8 + i * 2;
                    int sample = (int) buf.getShort(offset);
                    // The cast truncates toward zero, and clamping keeps the result inside the
                    // 16-bit range.
                    int scaled = (int) (sample * gain);
                    int clamped = NumberBounds.clamp(scaled, -32768, 32767);
                    outBuf.putShort(offset, (short) clamped);
                }
                return out;
            }

            // A chunk with an odd size is followed by one pad byte, so the next chunk id begins at
            // an even offset.
            pos += 8 + chunkSize + (chunkSize & 1);
        }

        return wav;
    }
}
