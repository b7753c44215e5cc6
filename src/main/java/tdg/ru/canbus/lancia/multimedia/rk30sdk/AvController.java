/*
 * Drives the head unit's audio and video paths by sending key=value strings through
 * AudioManager.setParameters and querying with key= strings through getParameters. Volume is kept
 * as a level from 0 to MAX_VOLUME in Settings.System under the name "av_volume=". setVolume stores
 * that level, sends it as a percent, then broadcasts com.microntek.setVolume. startSource and
 * stopSource look up a stored source setting for a mode and either run the camera or enter the
 * line channel and capture.
 */
package tdg.ru.canbus.lancia.multimedia.rk30sdk;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;

import tdg.ru.canbus.lancia.resources.RK30PreferenceFragment;

public class AvController
{
	public static int MAX_VOLUME = 30;
	private AudioManager audioManager;

	public AvController(Context context)
	{
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void sendIrKey(Context context, byte code)
	{
		Intent i = new Intent();
		i.setAction("com.microntek.irkeyDown");
		i.putExtra("keyCode", code);
		context.sendBroadcast(i);
	}

	public void stopSource(Context context, int mode)
	{
		// Mode 0 reads the black return setting and mode 1 the line one. Results 0/2 and 1/3 undo
		// what startSource started. Any other result, including -1 for an unknown mode, does
		// nothing.
		switch (getSourceSetting(context, mode))
		{
			case 0:
			case 2:
				stopCamera();
				break;
			case 1:
			case 3:
				// Capture is released before the channel, the reverse of startSource, which enters
				// the channel and then enables capture.
				releaseLineCapture();
				releaseLineChannel();
				break;
		}

	}

	public void toggleMute(Context context)
	{
		if ("false".equals(getParameter("av_mute=")))
		{
			setParameter("av_mute=true");
			// Silences the unit only: the stored level stays for the unmute below.
			setParameter("av_volume=0");
		} else
		{
			// The stored level is read before unmuting so setVolume can resend it as a percent and
			// broadcast it again.
			int volume = getVolume(context);
			setParameter("av_mute=false");
			setVolume(context, volume);
		}
	}

	public void volumeDown(Context context)
	{
		// getVolume gives 0 when nothing is stored, so a press at 0 clamps and resends 0.
		int newValue = getVolume(context) - 1;
		setVolume(context, newValue < 0 ? 0 : newValue);
	}

	public void volumeUp(Context context)
	{
		int newValue = getVolume(context) + 1;
		setVolume(context, newValue > MAX_VOLUME ? MAX_VOLUME : newValue);
	}

	public void startSource(Context context, int mode)
	{
		switch (getSourceSetting(context, mode))
		{
			case 0:
			case 2:
				startBackCamera();
				break;
			case 1:
			case 3:
				enterLineChannel();
				enableLineCapture();
				break;
		}

	}

	/**
	 * Mode 0 maps to the front source preference and mode 1 to the back one. Any other mode
	 * returns -1, which neither start nor stop acts on.
	 */
	private int getSourceSetting(Context context, int mode)
	{
		int retval = -1;
		switch (mode)
		{
			case 0:
				retval = RK30PreferenceFragment.getFrontSource(context);
				break;
			case 1:
				retval = RK30PreferenceFragment.getBackSource(context);
		}
		return retval;
	}

	public void startBackCamera()
	{
		setParameter("ctl_camera=start_back");
	}

	public void stopCamera()
	{
		setParameter("ctl_camera=stop");
	}

	public void enableLineCapture()
	{
		setParameter("ctl_capture_on=line");
	}

	public void releaseLineCapture()
	{
		// The off command is sent only when the query reply is exactly "line".
		if ("line".equals(getParameter("ctl_capture_on=")))
		{
			setParameter("ctl_capture_off=line");
		}
	}

	public void enterLineChannel()
	{
		setParameter("av_channel_enter=line");
	}

	public void enterSysChannel()
	{
		setParameter("av_channel_enter=sys");
	}

	public void releaseLineChannel()
	{
		if ("line".equals(getParameter("av_channel_enter=")))
		{
			setParameter("av_channel_exit=line");
		}
	}

	private String getParameter(final String key)
	{
		return audioManager.getParameters(key);
	}

	private int getVolume(Context context)
	{
		return Settings.System.getInt(context.getContentResolver(), "av_volume=", 0);
	}

	/**
	 * Maps a level of 0–30 onto a percent with a three-part curve that rises fastest at the low
	 * end: below 20% it is scaled by 1.5, below 50% it gains 10, and above that it becomes
	 * 0.8x+20. Level 3 is 10% and gives 15, level 9 is 30% and gives 40, and level 30 gives 100.
	 * The pieces meet at 20→30 and 50→60, and the cast truncates.
	 */
	private static int levelToPercent(final int level)
	{
		final float percent = (100F * level) / 30F;
		float result = percent < 20F ? percent * 3F / 2F
				: percent < 50F ? percent + 10F : percent * 4F / 5F + 20F;
		return (int) result;
	}

	public void setParameter(final String keyValue)
	{
		audioManager.setParameters(keyValue);
	}

	/**
	 * The raw level is stored for getVolume to read back, while the unit receives the percent from
	 * levelToPercent. The broadcast is sent after both.
	 */
	private void setVolume(Context context, int level)
	{
		Settings.System.putInt(context.getContentResolver(), "av_volume=", level);
		setParameter("av_volume=" + levelToPercent(level));
		context.sendBroadcast(new Intent("com.microntek.setVolume"));
	}

	public static boolean isRk30Device()
	{
		return Build.MODEL.equalsIgnoreCase("rk30sdk") || Build.MODEL.equalsIgnoreCase("rk3188");
	}
}
