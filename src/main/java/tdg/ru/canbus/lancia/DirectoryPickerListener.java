/*
 * Receives the choice from a selection dialog. A confirmed path is stored as the sniffer directory
 * preference and a short toast is shown. A confirmed name is ignored.
 */
package tdg.ru.canbus.lancia;

import android.content.Context;
import android.widget.Toast;

import tdg.ru.canbus.lancia.common.dialogs.SelectionCallback;
import tdg.ru.canbus.lancia.common.dialogs.SelectionResult;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

class DirectoryPickerListener implements SelectionCallback
{
	final SnifferActivity activity;
	final Context context;

	DirectoryPickerListener(SnifferActivity activity, Context context)
	{
		this.activity = activity;
		this.context = context;
	}

	@Override
	public void onPathConfirmed(String path, SelectionResult result)
	{
		ApplicationPreferenceFragment.setSnifferDirectory(this.context, path);
		Toast.makeText(this.context, "Sniffer ON, directory SET", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onNameConfirmed(String name, SelectionResult result)
	{
	}
}
