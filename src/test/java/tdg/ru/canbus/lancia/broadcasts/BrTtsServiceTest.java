package tdg.ru.canbus.lancia.broadcasts;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import tdg.ru.canbus.lancia.common.TtsSpeaker;
import tdg.ru.canbus.lancia.monitor.MonitorSender;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrTtsServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private int spoken;

	@Before
	public void setUp() {
		TtsSpeaker.shutdown();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_tts_use_key", true)
				.putBoolean("pref_tts_other_key", true).putString("pref_tts_you_name_key", "Anna").commit();
		new BrTtsService().register(app);
	}

	/** Posts a frame as the monitor does and returns what was said since the last call. */
	private List<String> post(int id, String value) {
		MonitorSender.sendPost(app, id, value);
		shadowOf(Looper.getMainLooper()).idle();
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		if (tts == null) return Collections.emptyList();
		List<String> all = shadowOf(tts).getSpokenTextList();
		List<String> news = all.subList(spoken, all.size());
		spoken = all.size();
		return news;
	}

	@Test
	public void speaksDoorsBrakeTripInfoAndBelts() {
		assertEquals(Collections.emptyList(), post(0x3E0, "3E0 7D 64"));
		assertEquals(Collections.emptyList(), post(0x603, "603 12 01 E2 40 01 2C"));
		// key in, parking brake on, left front door opened
		assertEquals(Arrays.asList("Opened: left front door", "Parking brake", "applied"),
				post(0x380, "380 20 04 40 00 00 20"));
		// door closed, brake released: outside temperature and fuel range follow
		assertEquals(Arrays.asList("Closed: left front door", "Parking brake", "released",
				"Outside temperature 22 degrees", "Fuel left for 300 kilometres"),
				post(0x380, "380 00 00 40 00 00 20"));
		assertEquals(Arrays.asList("Anna, please fasten your seat belt", "Passenger, please fasten your seat belt"),
				post(0x39A, "39A 00 00 05"));
		// same belts again: nothing new; after a gear out of neutral they are reported again
		assertEquals(Collections.emptyList(), post(0x39A, "39A 00 01 05"));
		post(0x28B, "28B 00 00 02");
		assertEquals(Arrays.asList("Anna, please fasten your seat belt", "Passenger, please fasten your seat belt"),
				post(0x39A, "39A 00 02 05"));
	}

	@Test
	public void silentWhenTtsOffOrKeyOffOrBrakeOn() {
		// key off: doors are told, the parking brake is not
		assertEquals(Arrays.asList("Tailgate opened"), post(0x380, "380 20 40 10 00 00 20"));
		// with the parking brake on, belts are not spoken
		post(0x380, "380 20 00 40 00 00 20");
		assertEquals(Collections.emptyList(), post(0x39A, "39A 00 00 01"));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_tts_use_key", false).commit();
		assertEquals(Collections.emptyList(), post(0x380, "380 00 3C 40 00 00 20"));
	}
}
