package tdg.ru.canbus.lancia.multimedia.rk30sdk;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

/**
 * Repeats the owner's volume step while a volume key is held.
 */
class SourceController implements Runnable
{
	private static final int REPEAT_DELAY = 250;
	private final Rk30Multimedia owner;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private int keyCode;

	SourceController(Rk30Multimedia owner)
	{
		this.owner = owner;
	}

	/**
	 * A volume key starts the repeat at once (the hold is already reported late); the same key
	 * again keeps it running, and 0 stops it.
	 */
	public void sendKey(int keyCode)
	{
		if (keyCode == this.keyCode) return;
		this.keyCode = keyCode;
		handler.removeCallbacks(this);
		if (keyCode != 0) handler.post(this);
	}

	@Override
	public void run()
	{
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) owner.avController.volumeDown(owner.context);
		else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) owner.avController.volumeUp(owner.context);
		else return;
		handler.postDelayed(this, REPEAT_DELAY);
	}

	public void release()
	{
		sendKey(0);
	}
}
