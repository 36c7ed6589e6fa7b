// Stand-in for the phone's speech engine: a Robolectric shadow of TextToSpeech whose
// synthesizeToFile has Debian's espeak-ng write the WAV, and whose voices are espeak-ng's.
package stubs;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@Implements(TextToSpeech.class)
public class EspeakEngine extends ShadowTextToSpeech {

    private static Set<Voice> espeakVoices;

    // What espeak-ng is told: the voice or language last set ("en" is its own default), the rate
    // and the pitch, where 1.0 is normal.
    public String voice = "en";
    public float rate = 1.0f;
    public float pitch = 1.0f;

    @Implementation
    protected int setLanguage(Locale locale) {
        voice = locale.toLanguageTag();
        return super.setLanguage(locale);
    }

    @Implementation
    protected int setVoice(Voice v) {
        voice = v.getName();
        return super.setVoice(v);
    }

    @Implementation
    protected int setSpeechRate(float speechRate) {
        rate = speechRate;
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected int setPitch(float pitch) {
        this.pitch = pitch;
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) {
        // Kept where the stock shadow keeps it, for getLastSynthesizeToFileText.
        ReflectionHelpers.setField(this, "lastSynthesizeToFileText", text.toString());
        UtteranceProgressListener listener = getUtteranceProgressListener();
        listener.onStart(utteranceId);

        // espeak-ng speaks 175 words a minute at pitch 50 (of 0 to 99) as normal.
        boolean ok;
        try {
            Process process = new ProcessBuilder(
                    "espeak-ng", "-v", voice, "-s", String.valueOf(Math.round(175 * rate)),
                    "-p", String.valueOf(Math.min(99, Math.round(50 * pitch))),
                    "-w", file.getAbsolutePath(), "--stdin")
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            try (OutputStream in = process.getOutputStream()) {
                in.write(text.toString().getBytes(StandardCharsets.UTF_8));
            }
            ok = process.waitFor() == 0;
        } catch (Exception e) {
            ok = false;
        }

        if (ok) {
            listener.onDone(utteranceId);
        } else {
            listener.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS);
        }
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected Set<Voice> getVoices() {
        Set<Voice> all = new LinkedHashSet<>(espeakVoices());
        all.addAll(super.getVoices());
        return all;
    }

    /** The voices of `espeak-ng --voices`: the language column is a name that -v takes. */
    private static synchronized Set<Voice> espeakVoices() {
        if (espeakVoices == null) {
            Set<Voice> voices = new LinkedHashSet<>();
            try {
                Process process = new ProcessBuilder("espeak-ng", "--voices").start();
                try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    out.readLine();
                    for (String line; (line = out.readLine()) != null; ) {
                        String name = line.trim().split("\\s+")[1];
                        voices.add(new Voice(name, Locale.forLanguageTag(name), Voice.QUALITY_NORMAL,
                                Voice.LATENCY_NORMAL, false, Collections.emptySet()));
                    }
                }
                process.waitFor();
            } catch (Exception e) {
                throw new IllegalStateException("espeak-ng --voices failed", e);
            }
            espeakVoices = voices;
        }
        return espeakVoices;
    }
}
