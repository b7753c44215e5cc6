/*
 * Drives TtsSpeaker through Robolectric's TextToSpeech shadow: init creates the engine, the test
 * fires its onInit listener, and then the spoken greeting or the failure path is checked. Each
 * test starts with the speaker shut down, voice output on and the name Anna. The default time zone
 * is moved to choose the local hour and is restored afterwards.
 */
package tdg.ru.canbus.lancia.common;

import android.app.Application;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TtsSpeakerTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void setUp() {
		TtsSpeaker.shutdown();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_tts_use_key", true)
				.putString("pref_tts_you_name_key", "Anna").commit();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	/** Moves the default time zone so that the local time now is hour:30. */
	private static void setLocalHour(int hour) {
		// Worked example: at 22:10 UTC (minute 1330), hour 8 gives 510 − 1330 = −820, wrapped to
		// 620, which is GMT+10:20 and a local time of 08:30; offsets are kept between −720 and 839
		// minutes.
		long utcMinute = (System.currentTimeMillis() / 60000) % 1440;
		long offset = hour * 60 + 30 - utcMinute;
		if (offset < -720) offset += 1440;
		if (offset >= 840) offset -= 1440;
		TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.ROOT, "GMT%s%02d:%02d",
				offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	private static String greetingAt(TextToSpeech tts, int hour) {
		setLocalHour(hour);
		// Firing onInit again on the same engine makes it speak the greeting for the current local
		// hour.
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return shadowOf(tts).getLastSpokenText();
	}

	@Test
	public void greetsByTimeOfDayWithName() {
		ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
		TtsSpeaker.init(app);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		assertEquals("Good morning, Anna", greetingAt(tts, 8));
		assertEquals("Good afternoon, Anna", greetingAt(tts, 13));
		assertEquals("Good evening, Anna", greetingAt(tts, 19));
		assertEquals("Good night, Anna", greetingAt(tts, 23));
		// 5:30 still counts as night, like 23:30.
		assertEquals("Good night, Anna", greetingAt(tts, 5));
	}

	@Test
	public void unsupportedLanguageRetriesWithNewEngine() throws Exception {
		// No language availability is added here, so onInit finds the default locale unsupported.
		TtsSpeaker.init(app);
		TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(first).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("Voice language is not supported", ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(first).isShutdown());
		assertEquals(0, shadowOf(first).getSpokenTextList().size());

		// Waits up to 5 s for TtsSpeaker.tts to hold an engine, which must be a new one and not
		// the shut-down first.
		long deadline = System.currentTimeMillis() + 5000;
		while (TtsSpeaker.tts == null && System.currentTimeMillis() < deadline) Thread.sleep(50);
		assertNotSame(first, TtsSpeaker.tts);
		assertNotNull(TtsSpeaker.tts);
	}
}
