/*
 * Tests the speech path. A "speak" page message goes through RelayTask to the activity's
 * SpeechManager, which writes voice/call.wav in the cache folder. The normalized WAV comes back to
 * the page as base64 inside a window.onVoice script. Other tests cover an engine that fails,
 * utterance callbacks that are stale or failed, and normalizeWav on handcrafted WAV bytes.
 */
package app.garrenia.web;

import static org.junit.Assert.*;

import android.speech.tts.TextToSpeech;

import app.gethajime.garrenia.MainActivity;
import app.relay.RelayTask;
import app.stubs.PageShadow;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    /**
     * Polls up to 600 times, idling the main looper and then sleeping 50 ms, so it waits about 30
     * seconds at most. It returns every recorded script that starts with window.onVoice once there
     * are at least atLeast of them, and throws an AssertionError otherwise.
     */
    private static List<String> voiceCalls(int atLeast) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper();
            List<String> calls = PageShadow.SCRIPTS.stream().filter(s -> s.startsWith("window.onVoice")).collect(Collectors.toList());
            if (calls.size() >= atLeast) return calls;
            Thread.sleep(50);
        }
        throw new AssertionError("no window.onVoice");
    }

    private static void speak(MainActivity a, String text) {
        // The text is spliced into the JSON unescaped, so it must not contain quotes or
        // backslashes.
        new RelayTask(7, MainActivity.ROUTES, a.sender).invoke("{\"n\":\"speak\",\"b\":\"" + text + "\"}");
    }

    @Test
    public void spokenTextComesBackToThePageAsNormalizedWav() throws Exception {
        // SCRIPTS is static and shared across tests, so it is cleared to make the counts below
        // start at zero.
        PageShadow.SCRIPTS.clear();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        speak(a, "Hajime"); // the engine is not up yet: the text waits
        assertFalse(a.speech.ready);
        assertEquals("Hajime", a.speech.pendingText);
        String script = voiceCalls(1).get(0);
        // Strips everything up to the opening "('" and the closing "')", leaving only the base64
        // argument.
        byte[] sent = Base64.getDecoder().decode(script.replaceAll("^.*\\('|'\\)$", ""));
        byte[] file = Files.readAllBytes(new File(a.getCacheDir(), "voice/call.wav").toPath());
        assertTrue(file.length > 1000);
        // The payload equals normalizeWav applied to the cached file, so the file keeps the raw
        // output and normalization happens before sending.
        assertArrayEquals(SpeechManager.normalizeWav(file), sent);

        speak(a, "Yame"); // ready: spoken at once
        assertTrue(a.speech.speaking);
        // The second utterance adds exactly one more onVoice call.
        assertEquals(2, voiceCalls(2).size());
        File dir = new File(a.getCacheDir(), "voice"); // call.wav cannot be written: nothing is sent
        new File(dir, "call.wav").delete();
        // Replacing the voice folder with a plain file of the same name makes call.wav impossible
        // to write.
        assertTrue(dir.delete() && dir.createNewFile());
        speak(a, "Aka");
        assertFalse(a.speech.speaking);
        // The half-second pause gives any late reply time to arrive before the count is checked
        // again.
        Thread.sleep(500);
        assertEquals(2, voiceCalls(2).size());
    }

    @Test
    public void failedEngineOrFailedOrStaleUtteranceSendsNothing() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        SpeechManager m = a.speech;
        // An init error marks the manager as failed, so the later speak neither queues the text
        // nor sets it pending.
        new VoiceInitListener(m).onInit(TextToSpeech.ERROR);
        speak(a, "Hajime");
        assertTrue(m.failed);
        assertNull(m.pendingText);
        m.currentText = "Aka";
        m.speaking = true;
        // Utterance ids are "call:" plus the text's hashCode. An id for a text other than
        // currentText is stale, so speaking stays true.
        new UtteranceListener(m).onDone("call:" + "Ao".hashCode());
        assertTrue(m.speaking);
        // An error on the current utterance ends speaking and leaves no audio to send.
        new UtteranceListener(m).onError("call:" + "Aka".hashCode(), TextToSpeech.ERROR_SYNTHESIS);
        assertFalse(m.speaking);
        assertNull(m.audioBase64);
    }

    // RIFF header, fmt chunk (format code, bits), data chunk.
    private static byte[] wav(int format, int bits, short... samples) {
        // The canonical 44-byte header describes mono audio at 8000 Hz, with byte rate 16000 and
        // block align 2, whatever bits says. The RIFF size is 36 plus the data bytes, so a single
        // sample gives a 46-byte array with RIFF size 38.
        ByteBuffer b = ByteBuffer.allocate(44 + samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples.length * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) format)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) bits)
                .put("data".getBytes()).putInt(samples.length * 2);
        for (short s : samples) b.putShort(s);
        return b.array();
    }

    private static short sample(byte[] wav, int i) {
        // Sample i starts at byte 44 + 2i, which only holds for the plain 44-byte header that wav
        // builds.
        return ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getShort(44 + 2 * i);
    }

    @Test
    public void normalizeWavLeavesAllButWellFormed16BitPcmUnchanged() {
        byte[] pcm = wav(1, 16, (short) 100);
        byte[] notWave = pcm.clone();
        notWave[8] = 'X';
        byte[] overrun = pcm.clone();
        overrun[40] = 100;
        // Moves the data chunk (header and sample, bytes 36 to 45) in front of the fmt chunk
        // (bytes 12 to 35).
        byte[] dataFirst = ByteBuffer.allocate(pcm.length).put(pcm, 0, 12).put(pcm, 36, 10).put(pcm, 12, 24).array();
        // Each input must come back as the very same array. The cases are: too short for a header,
        // all zeros, no WAVE tag, a data size (low byte at 40) past the end, data before fmt,
        // format code 3, 8 bits, and all-silent samples.
        for (byte[] w : new byte[][] {new byte[43], new byte[44], notWave, overrun, dataFirst, wav(3, 16, (short) 100),
                wav(1, 8, (short) 100), wav(1, 16, (short) 0, (short) 0)}) {
            assertSame(w, SpeechManager.normalizeWav(w));
        }
    }

    @Test
    public void normalizeWavScalesThePeakNearFullScaleWithGainAtMost316() {
        byte[] in = wav(1, 16, (short) 15564, (short) -100, (short) 7);
        byte[] out = SpeechManager.normalizeWav(in);
        assertEquals(15564, sample(in, 0));
        // A peak of 15564 gets gain 2, reaching 31128, and every sample is scaled by it: -100
        // becomes -200 and 7 becomes 14.
        assertArrayEquals(new int[] {31128, -200, 14}, new int[] {sample(out, 0), sample(out, 1), sample(out, 2)});
        // A peak of 5000 would need gain above 6, but the gain is capped at 3.16: 5000 becomes
        // 15800 and -3 becomes -9.
        byte[] quiet = SpeechManager.normalizeWav(wav(1, 16, (short) 5000, (short) -3));
        assertArrayEquals(new int[] {15800, -9}, new int[] {sample(quiet, 0), sample(quiet, 1)});
        // A full-scale negative peak is scaled down, so the gain can be below 1: -32768 becomes
        // -31128.
        assertEquals(-31128, sample(SpeechManager.normalizeWav(wav(1, 16, Short.MIN_VALUE)), 0));
        byte[] padded = ByteBuffer.allocate(in.length + 12).put(in, 0, 12).put("LIST".getBytes())
                .put(new byte[] {3, 0, 0, 0, 1, 2, 3, 0}).put(in, 12, in.length - 12).array(); // odd chunk + pad byte
        // The inserted LIST chunk has size 3 plus one pad byte, 12 bytes in all, so the first
        // sample moves from 44 to 56 and is still scaled.
        assertEquals(31128, ByteBuffer.wrap(SpeechManager.normalizeWav(padded)).order(ByteOrder.LITTLE_ENDIAN).getShort(56));
    }
}
