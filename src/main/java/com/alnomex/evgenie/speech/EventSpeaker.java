/*
 * Reads an event aloud through Android's TextToSpeech. A single shared instance creates the engine
 * lazily, builds a sentence from localized resources about the event's title, start, duration,
 * place and invitees, and speaks it on the alarm stream. Completion or failure is reported through
 * the SpeechCallback passed to speakEvent. The speaking language is fixed once per process from
 * the device locale.
 */
package com.alnomex.evgenie.speech;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.alnomex.evgenie.EvgenieApplication;
import com.alnomex.evgenie.app.R;
import com.alnomex.evgenie.datetime.DateFormats;
import com.alnomex.evgenie.model.AddressBookPersonEntry;
import com.alnomex.evgenie.model.EvEvent;
import com.alnomex.evgenie.utils.AppUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventSpeaker {
	private static final Logger logger = LoggerFactory.getLogger(EventSpeaker.class);
	
	private static EventSpeaker instance;
	private MediaPlayer player;
	private boolean initialized;
	private TextToSpeech tts;
	private static int engineHandle;
	private static com.cereproc.cerevoice_eng.SWIGTYPE_p_CPRCEN_engine engine;
	
	private static Locale language;
	static { // initialize language
		// French is chosen when the device default's three-letter language code is fra; every
		// other language falls back to English.
		if ("fra".equals(Locale.getDefault().getISO3Language())) language = Locale.FRENCH;
		else language = Locale.ENGLISH;
	}
	
	private EventSpeaker() {
	}
	
	/**
	 * Creates the instance on the first call and returns it afterwards, so tts and initialized are
	 * shared by all callers.
	 */
	public static EventSpeaker getInstance() {
		if (instance == null) instance = new EventSpeaker();
		return instance;
	}
	
	public final void speakEvent(final EvEvent event, final SpeechCallback callback) {
		try {
			// The first call creates the engine and speaks only after onInit reports success; if
			// init fails, the callback is told of the error.
			if (!this.initialized) {
				// Another call before onInit completes creates a second engine, because
				// initialized is still false; the previous engine is shut down first.
				if (this.tts != null) this.tts.shutdown();
				this.tts = new TextToSpeech(EvgenieApplication.getAppContext(), new TextToSpeech.OnInitListener() {
			        @Override
			        public final void onInit(int status) {
			        	if(status == TextToSpeech.SUCCESS){
			                initialized = true;
			                tts.setLanguage(language);
			                speakEventDetails(event, callback);
			            }
			        	else if (callback != null) callback.onSpeechError();
			        }
			    });
			}
			else {
				speakEventDetails(event, callback);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
			callback.onSpeechError();
		}
	}
	
	private void speakEventDetails(final EvEvent event, final SpeechCallback callback) {
		String speech;
		// Any failure while building the text, such as a missing resource or event field, reports
		// an error, and nothing is spoken.
		try {
			speech = " " + EvgenieApplication.getAppContext().getResources().getString(R.string.assistant__lang_the) + " ";
			if ("fra".equals(language.getISO3Language())) {
				// When the article resource, padded with spaces, is exactly " Le ", it is replaced
				// by "L'" written directly before the event-start phrase. Any other article is
				// kept and followed by the phrase.
				if (" Le ".equals(speech)) speech = "L'" + EvgenieApplication.getAppContext().getResources().getString(R.string.assistant__event_starts, event.getTitle()) + " ";
				else speech += " " + EvgenieApplication.getAppContext().getResources().getString(R.string.assistant__event_starts, event.getTitle()) + " ";
			}
			else {
				speech += " " + EvgenieApplication.getAppContext().getResources().getString(R.string.assistant__event_starts, event.getTitle()) + " ";
			}
			// An event starting today uses the today phrase; any other day uses the long date
			// format.
			speech += (AppUtils.isToday(event.getStart())) ? " " + EvgenieApplication.getAppContext().getResources().getString(R.string.assistant__today) + " " : DateFormats.formatLongDate(event.getStart()) + " ";
			speech += " " + EvgenieApplication.getAppContext().getResources().getString(R.string.assistant__at) + " " + DateFormats.formatTime(event.getStart()) + " .";
			speech += " " + EvgenieApplication.getAppContext().getResources().getString(R.string.assistant__event_duration, event.getDurationInMinutes()) + " ";
			
			// A location whose name is null or empty adds no place phrase.
			if (event.getLocation() != null && event.getLocation().getName() != null && !"".equals(event.getLocation().getName())) {
				speech += " "+ EvgenieApplication.getAppContext().getResources().getString(R.string.assistant__event_place, event.getLocation().getName()) + " ";
			}
			speech += describeInvitees(event);
		} catch (Exception e2) {
			logger.error(e2.getMessage(), e2);
			callback.onSpeechError();
			return;
		}
			
		try {
			HashMap<String, String> myHashAlarm = new HashMap<>();
			// The stream type sends the speech through the alarm stream. The utterance id is the
			// value the completion listener matches before it calls onSpeechFinished.
			myHashAlarm.put("streamType", String.valueOf(AudioManager.STREAM_ALARM));
			myHashAlarm.put("utteranceId", "PLAY_END");
			// The listener is registered before speak(), so even a short utterance calls
			// onSpeechFinished.
			tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
				@Override
				public final void onUtteranceCompleted(String utteranceId) {
					if ("PLAY_END".equals(utteranceId) && callback != null) callback.onSpeechFinished();
				}
			});
			// QUEUE_FLUSH drops anything still queued or speaking, so a new event interrupts the
			// previous one.
			tts.speak(speech, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
		}
		catch (Exception e) {
			// If calling the callback throws, a toast tells the user the event cannot be spoken,
			// and the callback is tried again. A further failure is logged and the callback is
			// tried once more.
			try {
				logger.error(e.getMessage(), e);
				callback.onSpeechError();
			}
			catch (Exception e4) {
				try {
					logger.error(e4.getMessage(), e4);
					Toast.makeText(EvgenieApplication.getAppContext(), EvgenieApplication.getAppContext().getResources().getString(R.string.assistant__toast_cant_speak_event), Toast.LENGTH_LONG).show();
					callback.onSpeechError();
				}
				catch (Exception e5) {
					logger.error(e5.getMessage(), e5);
					callback.onSpeechError();
				}
			}
		}
	}
	
	/**
	 * Returns an empty string when there are no invitees. Otherwise the intro phrase is followed
	 * by each name and ". ", so two invitees give the intro, the first name, a period, the second
	 * name and a period.
	 */
	private static String describeInvitees(EvEvent event) {
		String speach = "";
		if (event.getInvitees().size() > 0) {
			speach = " " + EvgenieApplication.getAppContext().getResources().getString(R.string.assistant__to_the_event_will_participate) + " ";
			Iterator<AddressBookPersonEntry> invIterator = event.getInvitees().iterator();
			while(invIterator.hasNext()) {
				AddressBookPersonEntry invitee = invIterator.next();
				speach += invitee.getName() + ". ";
			}
		}
		return speach;
	}
	
	/**
	 * Before any speakEvent call, tts is null, and the resulting exception is only logged.
	 */
	public final void stop() {
		try {
			this.tts.stop();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		try {
			if (this.tts != null) this.tts.shutdown();
			if (this.player != null) this.player.release();
			if (EventSpeaker.engineHandle > 0) com.cereproc.cerevoice_eng.cerevoice_eng.CPRCEN_engine_channel_close(EventSpeaker.engine, EventSpeaker.engineHandle);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		this.tts = null;
		this.player = null;
		super.finalize();
	}

	/**
	 * Returns false when the engine has not been created or when the query throws.
	 */
	public final boolean isSpeaking() {
		try {
			return this.tts != null && this.tts.isSpeaking();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
		return false;
	}
}
