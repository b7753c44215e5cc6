/*
 * Handles keys and source state for RK30 head units through one AvController and one
 * SourceController, both built in the constructor. isSupported and activate both rest on the model
 * check. The handler counts as active while the current player is 71 or 72. handleKey turns media
 * keys into radio or music broadcasts, choosing by whether player 72 is current. dispatchKey
 * routes volume and mute presses to AvController and other volume actions to SourceController, and
 * destroy releases the SourceController once.
 */
package tdg.ru.canbus.lancia.multimedia.rk30sdk;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import tdg.ru.canbus.lancia.multimedia.control.KeyDispatcher;
import tdg.ru.canbus.lancia.multimedia.control.KeyHandler;
import tdg.ru.canbus.lancia.multimedia.control.SourceActivator;
import tdg.ru.canbus.lancia.resources.MediaPreference;
import tdg.ru.canbus.lancia.resources.RK30PreferenceFragment;

public class Rk30Multimedia implements KeyHandler, SourceActivator, KeyDispatcher
{
	AvController avController;
	SourceController sourceController;
	private boolean released;
	Context context;

	public Rk30Multimedia(Context context)
	{
		this.context = context;
		this.avController = new AvController(context);
		this.sourceController = new SourceController(this);
	}

	@Override
	public boolean isSupported()
	{
		return AvController.isRk30Device();
	}

	@Override
	public boolean isActive(Context context)
	{
		return MediaPreference.getCurrentPlayer(context) == 72 ||
			    MediaPreference.getCurrentPlayer(context) == 71;
	}

	@Override
	public boolean activate(Context context)
	{
		return AvController.isRk30Device();
	}

	@Override
	public boolean handleSystemKey(Context context, int keyCode)
	{
		// APP_SWITCH goes to the unit as IR key 0x02; any other key is left alone.
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_APP_SWITCH:
			{
				avController.sendIrKey(context, (byte) 0x02);
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean handleKey(Context context, int action, int keyCode)
	{
		// Only actions other than key-up and -1 go on. Returning false leaves the key to other
		// handlers.
		if (action == KeyEvent.ACTION_UP || action == -1) return false;

		switch (keyCode)
		{
			// On the radio, fast-forward always sends freq.next directly, unlike MEDIA_NEXT, which
			// follows the search preference in sendRadioNext.
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			{
				if (MediaPreference.getCurrentPlayer(context) == 72)
				{
					Intent i = new Intent("com.microntek.radio.cmd");
					i.putExtra("radio.cmd", "freq.next");
					context.sendBroadcast(i);
				} else sendAction(context, "com.microntek.nextmusic");
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			{
				if (MediaPreference.getCurrentPlayer(context) == 72)
				{
					sendRadioPrev(context);
				} else sendAction(context, "com.microntek.lastmusic");
				break;
			}
			case KeyEvent.KEYCODE_MEDIA_NEXT:
			{
				if (MediaPreference.getCurrentPlayer(context) == 72)
				{
					sendRadioNext(context);
				} else sendAction(context, "com.microntek.nextmusic");
				break;
			}
			default:
				return false;
		}

		return true;
	}

	@Override
	public void destroy()
	{
		// The released flag turns repeat calls into no-ops, and afterwards sourceController is
		// null.
		if (!released)
		{
			released = true;
			if (sourceController != null)
			{
				sourceController.release();
			}
			sourceController = null;
		}
	}

	@Override
	public void dispatchKey(final Context context, final int action, final int keyCode)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_VOLUME_UP:
			{
				// Key-down steps the volume once per event. Any other action goes to
				// SourceController, with key-up sent as 0 and other actions sent as the key code.
				if (action == KeyEvent.ACTION_DOWN)
				{
					if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) avController.volumeDown(context);
					else avController.volumeUp(context);
				}
				else
				{
					sourceController.sendKey(action != KeyEvent.ACTION_UP ? keyCode : 0);
				}
				break;
			}
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				// Mute toggles only on key-down, so the matching key-up changes nothing.
				if (action == KeyEvent.ACTION_DOWN)
				{
					avController.toggleMute(context);
				}
		}
	}

	private void sendAction(Context context, String action)
	{
		context.sendBroadcast(new Intent(action));
	}

	private void sendRadioNext(Context context)
	{
		if (RK30PreferenceFragment.isRadioSearchEnabled(context))
		{
			context.sendBroadcast(new Intent("com.microntek.radio.next"));
		} else
		{
			Intent i = new Intent("com.microntek.radio.cmd");
			i.putExtra("radio.cmd", "freq.next");
			context.sendBroadcast(i);
		}
	}

	private void sendRadioPrev(Context context)
	{
		if (RK30PreferenceFragment.isRadioSearchEnabled(context))
		{
			context.sendBroadcast(new Intent("com.microntek.radio.prev"));
		} else
		{
			Intent i = new Intent("com.microntek.radio.cmd");
			i.putExtra("radio.cmd", "freq.prev");
			context.sendBroadcast(i);
		}
	}
}
