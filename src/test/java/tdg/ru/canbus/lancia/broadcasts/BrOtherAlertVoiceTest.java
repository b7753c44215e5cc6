/*
 * Tests the voice alerts for a critical engine temperature and for a turn light left on. setUp
 * shuts down TtsSpeaker and starts it again with speech enabled, so spoken returns only this
 * test's utterances from Robolectric's last TextToSpeech. The first test goes through registered
 * broadcasts. The others call onMonitoredValue with frames split on spaces, and the last one runs
 * the AlertTimerTask by hand.
 */
package tdg.ru.canbus.lancia.broadcasts;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import tdg.ru.canbus.lancia.common.TtsSpeaker;
import tdg.ru.canbus.lancia.monitor.MonitorSender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrOtherAlertVoiceTest {
	private static final String REMINDER = "The turn signal is still on";
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TtsSpeaker.shutdown();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_tts_use_key", true).commit();
		TtsSpeaker.init(app);
	}

	private static List<String> spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
	}

	private void post(int id, String value) {
		MonitorSender.sendPost(app, id, value);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setMode(String mode) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_tts_turnlight_type_key", mode).commit();
	}

	@Test
	public void criticalEngineTemperatureAndTurnLightReminder() throws Exception {
		new BrOtherAlertVoice().register(app);
		post(0x281, "281 00 00 00 9C 00 00 00");
		assertEquals(Arrays.asList("Warning! Critical engine temperature, 116 degrees"), spoken());

		// mode 0 (default) at 100 km/h: a turn light still blinking 5 s later is reminded
		post(0x2A0, "2A0 05 DC");
		// Switches the turn signal on and off every 100 ms, as a blinking light does, until a
		// second utterance arrives or 10 s pass; the reminder must not come before about 5 s.
		long start = System.nanoTime();
		for (int i = 0; spoken().size() < 2 && System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10); i++) {
			post(0x180, i % 2 == 0 ? "180 00 00 40" : "180 00 00 00");
			Thread.sleep(100);
		}
		assertEquals(REMINDER, spoken().get(1));
		assertTrue(System.nanoTime() - start > TimeUnit.MILLISECONDS.toNanos(4900));
	}

	@Test
	public void temperatureOnlyAboveLimitAndOnChange() {
		BrOtherAlertVoice voice = new BrOtherAlertVoice();
		// Byte 9B stays silent and 9C speaks once; a later frame with the same temperature byte
		// but another byte changed says nothing again.
		voice.onMonitoredValue(app, 0x281, "281 00 00 00 9B 00 00 00".split(" "));
		voice.onMonitoredValue(app, 0x281, "281 00 00 00 9C 00 00 00".split(" "));
		voice.onMonitoredValue(app, 0x281, "281 00 01 00 9C 00 00 00".split(" "));
		assertEquals(Collections.singletonList("Warning! Critical engine temperature, 116 degrees"), spoken());
	}

	@Test
	public void reminderDependsOnModeSpeedAndFreshFrame() throws Exception {
		BrOtherAlertVoice voice = new BrOtherAlertVoice();
		voice.onMonitoredValue(app, 0x180, "180 00 00 20".split(" "));
		// The voice's own timer is cancelled so the task runs only when this test calls it.
		voice.alertTimer.cancel();
		AlertTimerTask task = new AlertTimerTask(voice, app, app);

		// At 16 km/h, neither mode 0 nor mode 2 produces speech, and mode 0 stays silent without a
		// speed frame too; mode 1 speaks at that speed.
		task.run(); // mode 0, no speed frame yet
		voice.onMonitoredValue(app, 0x2A0, "2A0 00 F0".split(" ")); // 16 km/h
		task.run();
		setMode("2");
		task.run();
		assertEquals(Collections.emptyList(), spoken());

		setMode("1");
		task.run();
		assertEquals(Collections.singletonList(REMINDER), spoken());

		// the last turn-light frame is older than 500 ms: the light is off
		Thread.sleep(600);
		task.run();
		assertEquals(1, spoken().size());
	}
}
