/*
 * Tests that speaking an event waits for the text-to-speech engine to report ready, then reads the
 * event's title and reports the end through the callback. The test drives the Robolectric shadow
 * engine by hand: it fires the init listener with SUCCESS, then the utterance listener's onDone. A
 * second request on the same singleton speaker must reuse that engine.
 */
package com.alnomex.evgenie.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.alnomex.evgenie.TestSupport;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.model.EvEventFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class EventSpeakerTest {

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    // K8
    @Test
    public void eventIsReadAloudOnceTheEngineIsReadyAndTheEndIsReported() {
        EvEvent event = EvEventFactory.createNewEvent(EvEvent.NATURE_SIMPLE, new Date(), 0);
        event.setTitle("Budget review");
        List<String> ends = new ArrayList<>();
        SpeechCallback callback = new SpeechCallback() {
            public void onSpeechFinished() {
                ends.add("finished");
            }

            public void onSpeechError() {
                ends.add("error");
            }
        };
        // what the event screen's speaker button does
        EventSpeaker.getInstance().speakEvent(event, callback);
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // No text may be spoken yet, because the engine has not reported ready; the speaker has to
        // hold the request until onInit arrives.
        assertEquals(null, shadowOf(engine).getLastSpokenText());
        // Fires the engine's asynchronous init result by hand, which is what lets the held request
        // be spoken.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        String spoken = shadowOf(engine).getLastSpokenText();
        assertTrue(spoken, spoken.contains("Budget review"));
        // QUEUE_FLUSH means a new request drops anything still queued rather than waiting behind
        // it.
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(engine).getQueueMode());
        // The end is reported for the utterance id "PLAY_END"; exactly one callback entry must
        // follow, and it must be onSpeechFinished, not onSpeechError.
        shadowOf(engine).getUtteranceProgressListener().onDone("PLAY_END");
        assertEquals(1, ends.size());
        assertEquals("finished", ends.get(0));

        // a second event reuses the ready engine
        event.setTitle("Team lunch");
        EventSpeaker.getInstance().speakEvent(event, callback);
        // The same engine instance shows that no new engine was built, and the title is spoken
        // without a second onInit.
        assertEquals(engine, ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(shadowOf(engine).getLastSpokenText().contains("Team lunch"));
    }
}
