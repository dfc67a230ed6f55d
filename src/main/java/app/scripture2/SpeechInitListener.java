/*
 * Called by the text-to-speech engine once setup ends. Records in ScriptureHelper whether the
 * engine is ready, and if it is, speaks the label at once in US English.
 */
package app.scripture2;

import android.speech.tts.TextToSpeech;

import app.scripture.ScriptureHelper;

import java.util.Locale;

public final class SpeechInitListener implements TextToSpeech.OnInitListener {
    public final String label;

    public SpeechInitListener(String label) {
        this.label = label;
    }

    @Override
    public void onInit(int status) {
        // Any status other than SUCCESS sets ttsReady to false and speaks nothing.
        ScriptureHelper.ttsReady = status == TextToSpeech.SUCCESS;
        if (ScriptureHelper.ttsReady) {
            TextToSpeech engine = ScriptureHelper.textToSpeech;
            if (engine != null) {
                engine.setLanguage(Locale.US);
            }
            TextToSpeech speaker = ScriptureHelper.textToSpeech;
            if (speaker != null) {
                // QUEUE_FLUSH drops anything still queued, so the label is heard immediately;
                // "biblelock" is the utterance id.
                speaker.speak(label, TextToSpeech.QUEUE_FLUSH, null, "biblelock");
            }
        }
    }
}
