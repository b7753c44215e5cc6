/*
 * Live view of CAN traffic that keeps one row per CAN id. Frames arrive through a receiver
 * registered for the monitoring-posts action, and updatePost either updates an existing row or
 * adds a new one. The log button switches the sniffer off by clearing the saved directory, or
 * opens a directory picker when none is set. onDestroy unregisters the receiver and removes any
 * pending poll task from the shared handler.
 */
package tdg.ru.canbus.lancia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import tdg.ru.canbus.lancia.monitor.MonitorSender;
import tdg.ru.canbus.lancia.common.dialogs.FileDialogBuilder;
import tdg.ru.canbus.lancia.common.dialogs.FileFilterMode;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

public class SnifferActivity extends Activity implements View.OnClickListener{
	private SnifferRowArray messageStore;
	ViewGroup testItemsContainer;

	Handler handler = new Handler();

	Runnable pollTask=new SnifferPollTask(this);

    /**
     * Null or empty data is ignored, so a row is only created once an id has real data. A
     * non-negative index means the id already has a row.
     */
    public void updatePost(int id, String data) {
		if (null != data && !data.equals("")) {
			if (0 <= messageStore.indexOfKey(id)) {
				SnifferRow row = (SnifferRow) messageStore.get(id);
				row.setData(data);
			} else {
				SnifferRow row = new SnifferRow(this, this, id);
				messageStore.addRow(id,row);
				row.setData(data);
			}
		}
	}

	String logPath;

	private final BroadcastReceiver postsReceiver= new SnifferCanReceiver(this);

	@Override
	public void onClick(View v) {
        Context ctx =v.getContext();
		switch (v.getId()) {
		case R.id.cc_write_log:

            // A second press turns the sniffer off by clearing the directory
            if (!TextUtils.isEmpty(ApplicationPreferenceFragment.getSnifferDirectory(ctx))) {
                ApplicationPreferenceFragment.setSnifferDirectory(ctx, "");
                Toast.makeText(ctx, "Sniffer OFF, directory clear", Toast.LENGTH_SHORT).show();
                break;
            }

            FileDialogBuilder builder = new FileDialogBuilder(ctx);

            // With no directory saved, the picker starts at the empty string plus "/", that is the
            // root.
            builder.setInitialPath(ApplicationPreferenceFragment.getSnifferDirectory(ctx)+"/");
            builder.setDirectoryIcon(R.drawable.fm_folder);
            builder.setFilterMode(FileFilterMode.directory);
            builder.setErrorMessage(ctx.getString(R.string.no_access));
            builder.setCallback(new DirectoryPickerListener(this,ctx));
            builder.show();
            break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		messageStore=new SnifferRowArray(this);
		setContentView(R.layout.can_monitoring);
		testItemsContainer=(ViewGroup)findViewById(R.id.cm_test_items);

        // Shows the device model; if that fails, the exception message is shown in its place.
        try {
            ((TextView)findViewById(R.id.device_name)).setText(Build.MODEL);
        }catch (Exception ex){
            ((TextView)findViewById(R.id.device_name)).setText(ex.getMessage());
        }
		findViewById(R.id.cc_write_log).setOnClickListener(this);

        IntentFilter filter=new IntentFilter();
        filter.addAction("tdg.ru.canbus.lancia.can.monitoring_posts");
	    registerReceiver(postsReceiver, filter);

		MonitorSender.requestMonitoring(this);
	}

	@Override
	protected void onDestroy() {

		// The receiver and the callbacks are removed in separate tries, so a failure in one still
		// lets super.onDestroy run.
		try {
			unregisterReceiver(postsReceiver);
		} catch (Exception ex) {
		}

		try{
			// Removes any pending pollTask so it cannot run after the activity is destroyed.
			handler.removeCallbacks(pollTask);
		}catch(Exception ex){}

		super.onDestroy();
	}
}
