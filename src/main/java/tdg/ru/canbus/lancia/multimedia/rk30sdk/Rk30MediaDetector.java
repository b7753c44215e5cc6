/*
 * Reacts to three head-unit broadcasts after the base MultimediaDetector has handled the intent,
 * and only when the model check passes. A radio report with content "freq" records player 72 and
 * turns the packed frequency and channel into artist and title text. A music title report sets
 * artist "Music" and the given title. Both reports then call broadcastState. A widget action with
 * code 0x2918 records which player now owns playback, sending PowerAmpController commands as the
 * auto-switch preference and the current player require.
 */
package tdg.ru.canbus.lancia.multimedia.rk30sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Locale;

import tdg.ru.canbus.lancia.common.util.AppLauncher;
import tdg.ru.canbus.lancia.multimedia.MultimediaDetector;
import tdg.ru.canbus.lancia.multimedia.poweramp.PowerAmpController;
import tdg.ru.canbus.lancia.resources.MediaPreference;
import tdg.ru.canbus.lancia.resources.RK30PreferenceFragment;

public class Rk30MediaDetector extends MultimediaDetector
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Bundle bundle = intent.getExtras();
		
		super.onReceive(context, intent);
		
 		if (AvController.isRk30Device())
		{
			if ("com.microntek.radio.report".equals(intent.getAction()))
			{
				if ("freq".equals(bundle.getString("content")))
				{
					MediaPreference.setCurrentPlayer(context, 72);
					int freq = bundle.getInt("freq", -1);
					int channel = bundle.getInt("channel", -1);
					// upper 4 bits hold the band, the rest the frequency
					int band = (freq & 0xF0000000) >> 28;
					float f = (freq & 0xFFFFFFF);
					// Bands 0–2 read as FM1–FM3 in MHz, and band 3 and up read as AM1 onward in
					// KHz. Band 1 with 98500000 in the low bits gives "FM2 98.50 MHz", and band 3
					// with 999000 gives "AM1 999 KHz". Channel 0 shows "CH 1", and the -1 default
					// shows "Radio".
					if (band <= 2) setArtist(String.format(Locale.getDefault(), "FM%s %.2f MHz", band + 1, f / 1000000));
					else setArtist(String.format(Locale.getDefault(), "AM%s %.0f KHz", band - 2, f / 1000));
					if (channel >= 0) setTitle(String.format("CH %s", channel + 1));
					else setTitle("Radio");

					broadcastState(context);
				}
			} else if ("com.android.MTClauncher.action.INSTALL_WIDGETS".equals(intent.getAction()))
			{
				// An absent code defaults to 0x2919 and an absent package to "", so neither
				// matches and the intent is ignored.
				int code = bundle.getInt("myWidget.action", 0x2919);
				String app = bundle.getString("myWidget.packageName", "");
				if (0x2918 == code)
				{
					if ("com.microntek.music".equalsIgnoreCase(app))
					{
						if (RK30PreferenceFragment.isPowerampAutoSwitch(context))
						{
							PowerAmpController.sendCommand(context, 1);
							// This blocks the receiver thread, so the launch comes at least 200 ms
							// after command 1.
							try
							{
								Thread.sleep(200); //уходим в сон на 200 милисекунд
							} catch (InterruptedException e)
							{
								e.printStackTrace();
							}
							AppLauncher.launchApp(context, "com.maxmpz.audioplayer");
						}
						// Player 8 (PowerAmp) is recorded when auto-switch is on, otherwise 71.
						MediaPreference.setCurrentPlayer(context, RK30PreferenceFragment.isPowerampAutoSwitch(context) ? 8 : 71);
					} else if ("com.microntek.radio".equalsIgnoreCase(app))
					{
						// Switching to the radio while player 8 is current sends command 100
						// before player 72 is recorded.
						if (MediaPreference.getCurrentPlayer(context) == 8)
						{
							PowerAmpController.sendCommand(context, 100);
						}
						MediaPreference.setCurrentPlayer(context, 72);
					}
				}
			}
			else if ("com.microntek.musictitle".equals(intent.getAction()))
			{
				setArtist("Music");
				setTitle(bundle.getString("musictitle"));
				broadcastState(context);
			}
		}
	}
	
}
