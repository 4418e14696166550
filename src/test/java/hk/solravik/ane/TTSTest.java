/*
 * Drives the "TTS" native function through an AirHost running the extension under Robolectric,
 * with the action name as the first argument. Each test gets a fresh activity and a started
 * extension, and the extension is stopped afterwards. The init helper creates the engine and fires
 * its listener before any speaking or settings action runs. Assertions read the shadowed engine,
 * the started activity and the status events in dispatch order.
 */
package hk.solravik.ane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.adobe.fre.FREObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TTSTest {
	private final AirHost air = new AirHost();
	private Activity activity;

	@Before
	public void start() throws Exception {
		activity = AirHost.airActivity();
		air.start(ANEPluginsExtension.class.getName(), activity);
	}

	@After
	public void stop() {
		air.stop();
	}

	/**
	 * Every argument, including the action name, is passed as a string.
	 */
	private FREObject call(String... args) throws Exception {
		return air.call("TTS", args);
	}

	/** init, then the engine reports that it is ready. */
	private TextToSpeech init() throws Exception {
		call("init");
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// The requested engine sits in a private field, so it is read by reflection.
		assertEquals("com.google.android.tts", ReflectionHelpers.getField(tts, "mRequestedEngine"));
		// Reports the engine as ready by calling its init listener with SUCCESS.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return tts;
	}

	@Test
	public void speaksAndReportsStartFinishAndStop() throws Exception {
		TextToSpeech tts = init();
		call("play", "Hello there");
		assertEquals("Hello there", shadowOf(tts).getLastSpokenText());
		assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(tts).getQueueMode());
		// Events are {code, level} pairs; speaking dispatches start and then finish, and finish
		// carries an empty level.
		assertArrayEquals(new String[] { "TTS_START_SPEECH", "START" }, air.events().get(0));
		assertArrayEquals(new String[] { "TTS_FINISH", "" }, air.events().get(1));

		call("stop");
		assertTrue(shadowOf(tts).isStopped());
		assertArrayEquals(new String[] { "TTS_CANCEL", "STOP" }, air.events().get(2));
	}

	@Test
	public void voiceSettingsAndLanguages() throws Exception {
		TextToSpeech tts = init();
		call("setPitch", "1.5");
		call("setSpeechRate", "0.5");
		Bundle params = ReflectionHelpers.getField(tts, "mParams");
		// The floats are stored in the params Bundle times 100, so a pitch of 1.5 becomes 150 and
		// a rate of 0.5 becomes 50.
		assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
		assertEquals(50, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

		ShadowTextToSpeech.addLanguageAvailability(new Locale("fr"));
		// Only "fr" is registered with the shadow, so "xx" comes back as not supported.
		assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, call("isLanguageAvaible", "fr").getAsInt());
		assertEquals(TextToSpeech.LANG_NOT_SUPPORTED, call("isLanguageAvaible", "xx").getAsInt());
		assertEquals(TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE, call("setLanguage", "fr").getAsInt());
		assertEquals(new Locale("fr"), shadowOf(tts).getCurrentLanguage());
		assertEquals("false", call("isSpeaking").toString());

		call("installTTSData");
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void everyActionIsIgnoredBeforeInit() throws Exception {
		assertNull(call("play", "Hello"));
		assertNull(call("stop"));
		assertNull(call("isLanguageAvaible", "fr"));
		assertNull(call("installTTSData"));
		// Without init, no engine was created, no activity was started and no events were
		// dispatched.
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(air.events().isEmpty());
	}
}
