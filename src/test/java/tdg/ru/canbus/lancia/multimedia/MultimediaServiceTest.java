/*
 * Runs MultimediaService under Robolectric, with Rk30AudioParameters shadowing AudioManager, and
 * sends it key and media-report broadcasts. It then checks what the service passes on: dispatched
 * media keys, started service commands, broadcasts, audio parameters and the stored current
 * player. Build.MODEL is switched to rk30sdk for the head-unit paths and restored after each test,
 * and the service is created fresh for each test. Broadcast history lasts for the whole test, so
 * counts from sent() are cumulative.
 */
package tdg.ru.canbus.lancia.multimedia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tdg.ru.canbus.lancia.host.Rk30AudioParameters;
import tdg.ru.canbus.lancia.multimedia.rk30sdk.AvController;
import tdg.ru.canbus.lancia.resources.MediaPreference;
import tdg.ru.canbus.lancia.services.MultimediaService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** MultimediaService with its key router and the RK30 media detector, as other apps see it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Rk30AudioParameters.class)
public class MultimediaServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<MultimediaService> service;
    /**
     * Build.MODEL as it was before the test, put back in tearDown because rk30Unit overwrites the
     * static field.
     */
    private String model;

    @Before
    public void setUp() {
        model = Build.MODEL;
        service = Robolectric.buildService(MultimediaService.class).create();
    }

    @After
    public void tearDown() {
        // Null when a test has already destroyed the service itself.
        if (service != null) service.destroy();
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
    }

    private void rk30Unit() {
        ReflectionHelpers.setStaticField(Build.class, "MODEL", "rk30sdk");
    }

    /**
     * Idling the main looper makes the registered receivers handle the broadcast before the test
     * checks the result.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * State 0 is a press and 1 a release; for volume, 2 starts repeating until a 1 arrives. The
     * type picks the media, volume or system action.
     */
    private void key(String type, int state, int code) {
        send(new Intent("tdg.ru.lanciacanbus.key." + type).putExtra("key_state", state).putExtra("key_code", code));
    }

    private List<Intent> sent(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (action.equals(i.getAction())) list.add(i);
        return list;
    }

    private Intent last(String action) {
        List<Intent> list = sent(action);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private void setPref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    /**
     * Takes the next started service intent, which must be the player's API command aimed at its
     * package, and returns its cmd extra, or −1 when the extra is absent.
     */
    private int powerampCommand() {
        Intent i = shadowOf(app).getNextStartedService();
        assertEquals("com.maxmpz.audioplayer.API_COMMAND", i.getAction());
        assertEquals("com.maxmpz.audioplayer", i.getPackage());
        return i.getIntExtra("cmd", -1);
    }

    @Test
    public void mediaKeyGoesToTheCurrentPlayer() {
        // With no player chosen, the key reaches AudioManager as a down event and later an up
        // event.
        key("media", 0, KeyEvent.KEYCODE_MEDIA_NEXT);
        key("media", 1, KeyEvent.KEYCODE_MEDIA_NEXT);
        List<KeyEvent> events = ((Rk30AudioParameters) Shadow.extract(app.getSystemService(Context.AUDIO_SERVICE))).getDispatchedMediaKeyEvents();
        assertEquals(KeyEvent.ACTION_DOWN, events.get(0).getAction());
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, events.get(0).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, events.get(events.size() - 1).getAction());

        // Player 8 turns NEXT into command 4 for the player's service.
        MediaPreference.setCurrentPlayer(app, 8);
        key("media", 0, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(4, powerampCommand());

        MediaPreference.setCurrentPlayer(app, 71);
        key("media", 0, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(1, sent("com.microntek.lastmusic").size());

        // For player 72, NEXT sends radio.cmd with freq.next; with radio search on it sends
        // radio.next instead, so radio.cmd stays at one.
        MediaPreference.setCurrentPlayer(app, 72);
        key("media", 0, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("freq.next", last("com.microntek.radio.cmd").getStringExtra("radio.cmd"));
        setPref("pref_rk30_radio_search_key", true);
        key("media", 0, KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, sent("com.microntek.radio.next").size());
        assertEquals(1, sent("com.microntek.radio.cmd").size());

        // once the service is gone the keys reach nobody
        service.destroy();
        service = null;
        // After destroy the receivers are gone, so no radio.prev follows even though player 72 is
        // still stored.
        key("media", 0, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, sent("com.microntek.radio.prev").size());
    }

    @Test
    public void volumeOnRk30UnitRepeatsWhileHeld() {
        rk30Unit();
        key("volume", 0, KeyEvent.KEYCODE_VOLUME_UP);
        // One press stores level 1 under the av_volume= setting, broadcasts setVolume once and
        // writes 5 to the av_volume parameter.
        assertEquals(1, Settings.System.getInt(app.getContentResolver(), "av_volume=", -1));
        assertEquals(1, sent("com.microntek.setVolume").size());
        Rk30AudioParameters hal = Shadow.extract(app.getSystemService(Context.AUDIO_SERVICE));
        assertEquals("5", hal.get("av_volume"));

        key("volume", 2, KeyEvent.KEYCODE_VOLUME_UP);
        // Holding for 600 ms gives steps at 0, 250 and 500 ms, so 1 + 3 = 4; after the release no
        // more steps come in 2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // a step at once, then one each 250 ms
        assertEquals(4, Settings.System.getInt(app.getContentResolver(), "av_volume=", -1));
        key("volume", 1, KeyEvent.KEYCODE_VOLUME_UP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(4, Settings.System.getInt(app.getContentResolver(), "av_volume=", -1));

        key("volume", 0, KeyEvent.KEYCODE_VOLUME_DOWN);
        assertEquals(3, Settings.System.getInt(app.getContentResolver(), "av_volume=", -1));
    }

    @Test
    public void muteOnRk30UnitKeepsTheLevelForUnmute() {
        rk30Unit();
        // Level 10 is stored before muting so the unmute can restore its percentage.
        Settings.System.putInt(app.getContentResolver(), "av_volume=", 10);
        Rk30AudioParameters hal = Shadow.extract(app.getSystemService(Context.AUDIO_SERVICE));
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setParameters("av_mute=false");
        key("volume", 0, KeyEvent.KEYCODE_VOLUME_MUTE);
        // Mute sets av_mute true and av_volume 0 while the stored level stays 10; the next mute
        // key unmutes.
        assertEquals("true", hal.get("av_mute"));
        assertEquals("0", hal.get("av_volume"));
        key("volume", 0, KeyEvent.KEYCODE_VOLUME_MUTE);
        assertEquals("false", hal.get("av_mute"));
        // level 10 is 43 percent
        assertEquals("43", hal.get("av_volume"));
    }

    @Test
    public void lineSourceOnRk30UnitIsReleasedAgain() {
        Rk30AudioParameters hal = Shadow.extract(app.getSystemService(Context.AUDIO_SERVICE));
        // No rk30Unit call here: the capture and exit parameters are written whatever Build.MODEL
        // holds.
        AvController av = new AvController(app);
        // the back source is the line input by default
        av.startSource(app, 1);
        assertEquals("line", hal.get("ctl_capture_on"));
        av.stopSource(app, 1);
        // Stopping the source both turns capture off and exits the line channel.
        assertEquals("line", hal.get("ctl_capture_off"));
        assertEquals("line", hal.get("av_channel_exit"));
    }

    @Test
    public void volumeOffRk30UnitChangesMusicStream() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Off the RK30 unit, the press raises STREAM_MUSIC by one (5 to 6), the release adds
        // nothing, and no setVolume broadcast is sent.
        key("volume", 0, KeyEvent.KEYCODE_VOLUME_UP);
        key("volume", 1, KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(0, sent("com.microntek.setVolume").size());
    }

    @Test
    public void sourceKeySendsIrKeyOnRk30UnitOnly() {
        // Off the RK30 unit the source key sends no irkeyDown; on it, the keyCode byte is 2.
        key("system", 0, KeyEvent.KEYCODE_APP_SWITCH);
        assertEquals(0, sent("com.microntek.irkeyDown").size());
        rk30Unit();
        key("system", 0, KeyEvent.KEYCODE_APP_SWITCH);
        assertEquals(2, last("com.microntek.irkeyDown").getByteExtra("keyCode", (byte) 0));
    }

    @Test
    public void detectorShowsRadioAndMusic() {
        // The band sits in bits 28 and up and the frequency in the low bits: band 1 with 101700000
        // shows as FM2 101.70 MHz, and channel 2 as CH 3.
        Intent radio = new Intent("com.microntek.radio.report").putExtra("content", "freq")
                .putExtra("freq", (1 << 28) | 101700000).putExtra("channel", 2);
        send(radio);
        assertNull("only on the RK30 unit", last("tdg.ru.lanciacanbus.rds.update"));

        rk30Unit();
        send(radio);
        Intent state = last("tdg.ru.lanciacanbus.rds.update");
        assertEquals("FM2 101.70 MHz", state.getStringExtra("artist"));
        assertEquals("CH 3", state.getStringExtra("title"));
        // A radio report also makes 72 the current player.
        assertEquals(72, MediaPreference.getCurrentPlayer(app));

        // Without a channel extra the title falls back to Radio; band 3 with 999000 shows as AM1
        // 999 KHz.
        send(new Intent("com.microntek.radio.report").putExtra("content", "freq").putExtra("freq", (3 << 28) | 999000));
        state = last("tdg.ru.lanciacanbus.rds.update");
        assertEquals("AM1 999 KHz", state.getStringExtra("artist"));
        assertEquals("Radio", state.getStringExtra("title"));

        send(new Intent("com.microntek.musictitle").putExtra("musictitle", "Song"));
        // The getcurrent request repeats the last state, so the last two updates both carry Music
        // and Song.
        send(new Intent("tdg.ru.lanciacanbus.rds.getcurrent"));
        List<Intent> updates = sent("tdg.ru.lanciacanbus.rds.update");
        for (Intent i : updates.subList(updates.size() - 2, updates.size())) {
            assertEquals("Music", i.getStringExtra("artist"));
            assertEquals("Song", i.getStringExtra("title"));
        }
    }

    @Test
    public void stockMusicAppSwitchesToPowerampAndRadioStopsIt() {
        rk30Unit();
        // Registers a launcher entry for the player package so that its launch intent resolves.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.maxmpz.audioplayer");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.maxmpz.audioplayer";
        info.activityInfo.name = "com.maxmpz.audioplayer.StartupActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
        Intent music = new Intent("com.android.MTClauncher.action.INSTALL_WIDGETS")
                .putExtra("myWidget.action", 0x2918).putExtra("myWidget.packageName", "com.microntek.music");

        // With auto switch off, the stock music widget only records player 71.
        send(music);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(71, MediaPreference.getCurrentPlayer(app));

        setPref("pref_rk30_use_poweramp_autoswitch_key", true);
        // With auto switch on, the same widget sends command 1, launches the player and records
        // player 8.
        send(music);
        assertEquals(1, powerampCommand());
        assertEquals("com.maxmpz.audioplayer", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(8, MediaPreference.getCurrentPlayer(app));

        // The radio widget sends command 100 to the player and records player 72.
        send(new Intent("com.android.MTClauncher.action.INSTALL_WIDGETS")
                .putExtra("myWidget.action", 0x2918).putExtra("myWidget.packageName", "com.microntek.radio"));
        assertEquals(100, powerampCommand());
        assertEquals(72, MediaPreference.getCurrentPlayer(app));
    }
}
