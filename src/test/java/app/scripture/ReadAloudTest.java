// Read aloud: ScriptureHelper.speak creates the engine, which speaks once it reports success.
package app.scripture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import testhost.Host;

/**
 * The engine and its ready flag are static in ScriptureHelper, so they would otherwise carry over
 * from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    /**
     * Clearing them makes speak create a fresh engine instead of reusing one from an earlier test.
     */
    @Before
    public void setUp() {
        ScriptureHelper.textToSpeech = null;
        ScriptureHelper.ttsReady = false;
    }

    @Test
    public void speaksOnceEngineIsReadyThenAtOnce() {
        // The first call creates the engine and holds the text. Nothing is spoken until onInit
        // reports SUCCESS.
        ScriptureHelper.speak(Host.app(), "John 3:16");
        ShadowTextToSpeech tts = shadowOf(ScriptureHelper.textToSpeech);
        assertNull(tts.getLastSpokenText());
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("John 3:16", tts.getLastSpokenText());
        assertTrue(ScriptureHelper.ttsReady);

        // Once the engine is ready, speak reuses it and speaks at once.
        ScriptureHelper.speak(Host.app(), "Psalm 23:1");
        assertSame(tts, shadowOf(ScriptureHelper.textToSpeech));
        assertEquals("Psalm 23:1", tts.getLastSpokenText());
    }

    @Test
    public void failedEngineSpeaksNothing() {
        ScriptureHelper.speak(Host.app(), "John 3:16");
        ShadowTextToSpeech tts = shadowOf(ScriptureHelper.textToSpeech);
        // An ERROR from onInit drops the held text and leaves ttsReady false.
        tts.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertNull(tts.getLastSpokenText());
        assertFalse(ScriptureHelper.ttsReady);
    }
}
