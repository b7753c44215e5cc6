package tdg.ru.canbus.lancia.multimedia.poweramp;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import tdg.ru.canbus.lancia.multimedia.control.KeyHandler;
import tdg.ru.canbus.lancia.resources.MediaPreference;

/**
 * Drives Poweramp through its public command intent. Player id 8 counts as active.
 */
public class PowerAmpController implements KeyHandler
{
	public static void sendCommand(Context context, int cmd)
	{
		Intent i = new Intent("com.maxmpz.audioplayer.API_COMMAND");
		i.setPackage("com.maxmpz.audioplayer");
		i.putExtra("cmd", cmd);
		context.startService(i);
	}

	@Override
	public boolean isActive(Context context)
	{
		return MediaPreference.getCurrentPlayer(context) == 8;
	}

	@Override
	public boolean handleKey(Context context, int action, int keyCode)
	{
		// As on rk30, only key-down is acted on, and -1 is treated like key-up.
		if (action == KeyEvent.ACTION_UP || action == -1) return false;

		int cmd;
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: cmd = 1; break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE: cmd = 2; break;
			case KeyEvent.KEYCODE_MEDIA_PLAY: cmd = 3; break;
			case KeyEvent.KEYCODE_MEDIA_NEXT: cmd = 4; break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS: cmd = 5; break;
			// forward and rewind jump to the next and previous category (folder)
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: cmd = 6; break;
			case KeyEvent.KEYCODE_MEDIA_REWIND: cmd = 7; break;
			case KeyEvent.KEYCODE_MEDIA_STOP: cmd = 100; break;
			default:
				return false;
		}
		sendCommand(context, cmd);
		return true;
	}

	@Override
	public void destroy()
	{
	}
}
