package tdg.ru.canbus.lancia.multimedia.default_mp;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import tdg.ru.canbus.lancia.multimedia.control.KeyDispatcher;
import tdg.ru.canbus.lancia.multimedia.control.KeyHandler;

/**
 * The fallback player: media keys go out as standard media key events, volume keys change the
 * music stream.
 */
public class DefaultMediaController implements KeyHandler, KeyDispatcher
{
	private AudioManager audioManager;

	public DefaultMediaController(Context context)
	{
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public boolean isSupported()
	{
		return true;
	}

	@Override
	public boolean isActive(Context context)
	{
		return true;
	}

	@Override
	public boolean handleKey(Context context, int action, int keyCode)
	{
		// -1 (no key state) sends nothing. ACTION_UP releases the key; any other state presses it,
		// a held key (2) as a repeat.
		if (action == -1) return false;
		long now = SystemClock.uptimeMillis();
		audioManager.dispatchMediaKeyEvent(new KeyEvent(now, now,
				action == KeyEvent.ACTION_UP ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, keyCode,
				action == KeyEvent.ACTION_MULTIPLE ? 1 : 0));
		return true;
	}

	@Override
	public void dispatchKey(Context context, int action, int keyCode)
	{
		// Every press or hold event steps the volume; mute toggles on key-down only.
		if (action == KeyEvent.ACTION_UP || action == -1) return;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
				break;
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				if (action == KeyEvent.ACTION_DOWN)
				{
					audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI);
				}
		}
	}

	@Override
	public void destroy()
	{
	}
}
