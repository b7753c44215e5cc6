package tdg.ru.canbus.lancia.multimedia.kzcar;

import android.content.Context;

import tdg.ru.canbus.lancia.multimedia.control.KeyHandler;

/**
 * The kzcar unit has no media player id, so this handler is never active and handles no key.
 */
public class KzCarMediaController implements KeyHandler
{
	@Override
	public boolean isActive(Context context)
	{
		return false;
	}

	@Override
	public boolean handleKey(Context context, int action, int keyCode)
	{
		return false;
	}

	@Override
	public void destroy()
	{
	}
}
