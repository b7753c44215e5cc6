/*
 * Tab page that shows a fixed layout, with the alert icon for both its normal and pressed states.
 * It ignores CAN data, night mode, showing and settings reloads.
 */
package tdg.ru.canbus.lancia.trip;

import android.view.LayoutInflater;
import android.view.View;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.CanFrameParser;

public class AlertPage extends BaseCanPage {

	@Override
	public int getIconRes() {
		return R.drawable.alert;
	}

	@Override
	public View createView(LayoutInflater inflater) {		
		
		// No parent root is passed to inflate.
		return inflater.inflate(R.layout.page_fucking_looser, null);
	}

	@Override
	public void onCanData(int canId, CanFrameParser cfp) {
	}

	@Override
	public int getIconPressedRes() {
		return R.drawable.alert;
	}

	@Override
	public void applyNightMode(boolean isNightSkin) {
	}	
	
	@Override
	public void onShow() {
	}

	@Override
	public void reloadSettings() {
	}
}
