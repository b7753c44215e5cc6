/*
 * Shows a car image between two seat-belt icons and closes itself when the belt and door state
 * allows. Frames for CAN ids 0x180, 0x380, 0x39A and 0x3D8 are requested in onCreate. updateFrame
 * sends each frame to its parser and calls handleFrame only when parsing reports a change.
 * handleFrame then updates the draw items and decides whether to close. The activity is its own
 * renderer: draw lays out the three items each pass, and isActive reports whether any of them
 * still needs drawing. onResume and onPause attach and detach it as the draw view's listener.
 */
package tdg.ru.canbus.lancia;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import tdg.ru.canbus.lancia.climate.BodyLights;
import tdg.ru.canbus.lancia.climate.CanFrameParser;
import tdg.ru.canbus.lancia.climate.ClimateControl;
import tdg.ru.canbus.lancia.climate.SeatBelts;
import tdg.ru.canbus.lancia.climate.VehicleStatus;
import tdg.ru.canbus.lancia.monitor.MonitorSender;
import tdg.ru.canbus.lancia.common.controls.RenderSource;
import tdg.ru.canbus.lancia.common.controls.ViewDraw;
import tdg.ru.canbus.lancia.common.controls.ViewRenderer;
import tdg.ru.canbus.lancia.common.drawitems.CarDrawItem;
import tdg.ru.canbus.lancia.common.drawitems.ImageDrawItem;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

public class SeatBeltActivity extends Activity implements
		View.OnClickListener, ViewRenderer,  RenderSource{

	/* CAN controls */
	private final BroadcastReceiver presleepReceiver = new SeatBeltStateReceiver(this);
	/**
	 * Parsers for the four monitored ids, one per id; updateFrame feeds them and handleFrame reads
	 * them.
	 */
	private final BodyLights bodyLights = new BodyLights();
	private final VehicleStatus vehicleStatus = new VehicleStatus();
	private final SeatBelts seatBelts = new SeatBelts();
	private final ClimateControl climateControl = new ClimateControl();

	/* Controls */
	private ViewDraw drawView;

	/**
	 * Created in onCreate; draw and isActive use them without null checks, so they must not run
	 * before onCreate.
	 */
	private CarDrawItem carDrawItem;
	private ImageDrawItem driverBeltItem;
	private ImageDrawItem passengerBeltItem;

	/* Handlers */
	private final BroadcastReceiver monitorReceiver = new SeatBeltCanReceiver(this);

	/**
	 * Every close path goes through here; any exception from finish is swallowed.
	 */
	final void closeActivity() {

		try {
			finish();
		} catch (Exception ex) {
		}

	}

	/**
	 * Does nothing until onCreate has built carDrawItem. 0x39A has no case here, but the belt images
	 * below are refreshed from seatBelts whatever id arrived.
	 */
	public void handleFrame(int canId) {
		if (null != carDrawItem) {
			switch (canId) {
			case 0x180:
				// Only 0x380 can close twice in one call, when the key is out and the parking
				// brake is on at once.
				carDrawItem.setLightState(bodyLights);
				break;
			case 0x380:
			    carDrawItem.setDoorState(vehicleStatus);
				if (!vehicleStatus.getKeyInserted()) {
					closeActivity();
				}
				if (vehicleStatus.getParkingBrake()) {
					closeActivity();
				}
				break;
			case 0x3D8:
				if (climateControl.isModeEnabled()) {
					closeActivity();
					// Returns at once, so the belt images are not updated and the closing check
					// below is skipped for this frame.
					return;
				}
				break;
			}

            // Each icon changes only when its own belt is marked changed: fastened gives the
            // coloured image, unfastened the gray one.
            if (seatBelts.hasChanges()) {
                if (seatBelts.isMarkedChanged(R.integer.CanDriverSeatBelt)) {
                    if (seatBelts.getDriverBelt()) {
                        driverBeltItem.setResId(R.drawable.seatbelt);
                    } else {
                        driverBeltItem.setResId(R.drawable.seatbelt_gray);
                    }
                }

                if (seatBelts.isMarkedChanged(R.integer.CanPassengerSeatBelt)) {
                    if (seatBelts.getPassengerBelt()) {
                        passengerBeltItem.setResId(R.drawable.seatbelt);
                    } else {
                        passengerBeltItem.setResId(R.drawable.seatbelt_gray);
                    }
                }
            }

			// Close once both frames are known and neither an unfastened belt nor an open door is reported
			if (seatBelts.isParsed() && vehicleStatus.isParsed()
					&& !seatBelts.isAnyBeltUnfastened()
					&& !vehicleStatus.isAnyDoorOpen()) {
				closeActivity();
			} else {
				// Runs on every handled frame that does not close the activity, including frames
				// that arrive before both parsers have data.
				seatBelts.reset();
			}
		}
	}

	@Override
	public void onLayoutSized(int width, int height, int oldWidth, int oldHeight) {

	}

	/**
	 * Ids outside the four monitored ones are ignored. For example, a 0x39A frame goes to
	 * seatBelts, and only if parseText leaves changes does handleFrame(0x39A) run, which hits no
	 * switch case but refreshes the belt icons and rechecks closing.
	 */
	public void updateFrame(int canId, String data) {
		CanFrameParser frame = null;
		switch (canId) {
		case 0x180:
			frame = bodyLights;
			break;
		case 0x380:
			frame = vehicleStatus;
			break;
		case 0x3D8:
			frame = climateControl;
			break;
		case 0x39A:
			frame = seatBelts;
			break;
		default:
			return;
		}

		frame.parseText(data);
		if (frame.hasChanges()) {
			handleFrame(canId);
		}
	}

	@Override
	public void draw(Context context, Canvas backgroundCanvas, Paint drawPaint) {
		// Splits the width into thirds using integer division: on a 900x300 canvas w3 is 300, so
		// the car takes 300..600 at full height, the driver icon 0..300 and the passenger icon
		// 600..900.
		int w3=backgroundCanvas.getWidth()/3;
		carDrawItem.setLeft(w3);
		carDrawItem.setTop(0);
		carDrawItem.setRight(backgroundCanvas.getWidth()-w3);
		carDrawItem.setBottom(backgroundCanvas.getHeight());
		carDrawItem.draw(backgroundCanvas, drawPaint);

		driverBeltItem.setLeft(0);
		// Centres the icon vertically: with a 100-pixel bitmap on a 300-pixel canvas, top is
		// 150-50 = 100 and bottom is 200.
		driverBeltItem.setTop(
				(backgroundCanvas.getHeight()/2)-(driverBeltItem.getBitmapHeight()/2));
		driverBeltItem.setRight(w3);
		driverBeltItem.setBottom(
				driverBeltItem.getTop()+driverBeltItem.getBitmapHeight());
		driverBeltItem.draw(backgroundCanvas, drawPaint);

		passengerBeltItem.setLeft(backgroundCanvas.getWidth()-w3);
		passengerBeltItem.setTop(
				(backgroundCanvas.getHeight()/2)-(passengerBeltItem.getBitmapHeight()/2));
		passengerBeltItem.setRight(backgroundCanvas.getWidth());
		passengerBeltItem.setBottom(passengerBeltItem.getTop()+passengerBeltItem.getBitmapHeight());
		passengerBeltItem.draw(backgroundCanvas, drawPaint);

	}

	@Override
	public int getFrameRate() {
		return 30;
	}

	@Override
	public boolean isActive() {
		// True while any of the three items is dirty, so redrawing continues until all of them
		// settle.
		return carDrawItem.isDirty() ||
				driverBeltItem.isDirty() ||
				passengerBeltItem.isDirty();
	}

	@Override
	public ViewRenderer getRenderer() {
		return this;
	}

	@Override
	public void onClick(View v) {
        // Records the lock seatbelt alert preference before closing when the close button is
        // pressed.
        ApplicationPreferenceFragment.setLastLockSeatbeltAlert(this);
		closeActivity();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.vi_ctrl_seatbelt);

		carDrawItem=new CarDrawItem(this);
		driverBeltItem=new ImageDrawItem(this);
		// Both belts start gray until a 0x39A frame reports them fastened.
		driverBeltItem.setResId(R.drawable.seatbelt_gray);
		passengerBeltItem=new ImageDrawItem(this);
		passengerBeltItem.setResId(R.drawable.seatbelt_gray);

		drawView=(ViewDraw)findViewById(R.id.seatbelt_main_draw_view);

		findViewById(R.id.seatbelt_btn_close_notify).setOnClickListener(this);

		IntentFilter filter = new IntentFilter();
		// One action per monitored id, each ending in the id in lowercase hex; the list must match
		// the ids passed to requestMonitoring and the cases in updateFrame.
		filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_180");
		filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_380");
		filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_39a");
		filter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_3d8");
		registerReceiver(monitorReceiver, filter);

		MonitorSender.requestMonitoring(this, 0x180, 0x380, 0x39A, 0x3D8);

		filter = new IntentFilter();
		filter.addAction("com.android.hklt.kzcar.presleep");
		filter.addAction("com.android.hklt.kzcar.sleep");
		// A second receiver, kept apart from the CAN receiver, for the presleep and sleep actions.
		registerReceiver(presleepReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		try {
			// Announces this activity's finish to other listeners before the receivers are
			// removed.
			sendBroadcast(new Intent(
					"tdg.ru.canbus.lancia.ui.activities.SeatBeltActivity.finish"));
		} catch (Exception ex) {

		}
		// Each unregister sits in its own try, so a failure on the first does not skip the second
		// or super.onDestroy.
		try {
			unregisterReceiver(monitorReceiver);
		} catch (Exception ex) {
		}
		try {
			unregisterReceiver(presleepReceiver);
		} catch (Exception ex) {
		}

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (drawView!=null){
			// Detaching the listener while paused stops the draw view from calling back into this
			// activity until onResume attaches it again.
			drawView.setInvalidateListener(null);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (drawView!=null){
			drawView.setInvalidateListener(this);
		}
	}
}
