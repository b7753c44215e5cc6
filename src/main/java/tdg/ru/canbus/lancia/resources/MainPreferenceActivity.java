/*
 * Hosts the preference screens as a header list. It accepts only the fragment classes listed in
 * isValidFragment and drops the RK30 header on other devices. When the activity finishes, it
 * starts PreferencesBroadcastRunnable on a new thread.
 */
package tdg.ru.canbus.lancia.resources;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.multimedia.rk30sdk.AvController;

public class MainPreferenceActivity extends PreferenceActivity
{
	/**
	 * Filled by onBuildHeaders so that onCreate can append extra headers. It stays null until
	 * headers are built.
	 */
	List<Header> headers = null;
	
	private Runnable finishTask = new PreferencesBroadcastRunnable(this);
	
	@Override
	public void finish()
	{
		// The task runs on its own thread, started before super.finish(), so finishing does not
		// wait for it.
		new Thread(finishTask).start();
		super.finish();
	}
	
	@Override
	protected boolean isValidFragment(String fragmentName)
	{
		// Any fragment class not named here is rejected, so a new screen must be added to this
		// list.
		return ApplicationPreferenceFragment.class.getName().equals(fragmentName)
				|| CarPreferenceFragment.class.getName().equals(fragmentName)
				|| CommonPreferenceFragment.class.getName().equals(fragmentName)
				|| SensorPreferenceFragment.class.getName().equals(fragmentName)
				|| ServiceRefuelingPreferenceFragment.class.getName().equals(fragmentName)
				|| SteeringWheelPreferenceFragment.class.getName().equals(fragmentName)
				|| ColorSchemePreferenceFragment.class.getName().equals(fragmentName)
				|| RK30PreferenceFragment.class.getName().equals(fragmentName)
				;
	}
	
	@Override
	public void onBuildHeaders(List<Header> target)
	{
		this.headers = target;
		loadHeadersFromResource(R.xml.preference_headers, target);
		
		// hide the RK30 configuration header on other devices
		int i = 0;
		// After a removal, later items shift down, so the scan restarts from index 0.
		while (i < target.size()){
			if(!AvController.isRk30Device() && TextUtils.equals(target.get(i).title, getString(R.string.pref_rk30_configuration))){
				target.remove(i);
				i = 0;
				continue;
			}
			i++;
		}
		
		super.onBuildHeaders(target);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			// getInt returns 0 when the key is absent, so the check below skips loading.
			int settingsID = extras.getInt("SettingsID");
			
			// Extra headers are appended only if onBuildHeaders has already filled headers.
			if (settingsID > 0 && headers != null) {
				loadHeadersFromResource(settingsID, headers);
			}
		}
	}
	
	@Override
	public void onHeaderClick(Header header, int position)
	{
		try{
			// A failure while opening a header is logged with tag "R" instead of ending the
			// activity.
			super.onHeaderClick(header, position);
		} catch (Exception ex){
			Log.d("R", ex.getMessage());
		}
	}
	
}
