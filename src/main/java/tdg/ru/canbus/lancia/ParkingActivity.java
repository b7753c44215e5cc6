/*
 * Parking screen that draws the car body and a parking gauge from CAN data and, when the camera
 * preference is set, also shows a video source. Frames with IDs 0x180, 0x2A0, 0x380 and 0x3d8 are
 * requested from the monitor. onCanFrame feeds each frame to the matching parser and, when the
 * parser reports a change, handleCanId updates the drawing, switches source or closes the page.
 * The video source is acquired in onResume and released in onPause.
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
import android.widget.FrameLayout;

import tdg.ru.canbus.lancia.climate.BodyLights;
import tdg.ru.canbus.lancia.climate.CanFrameParser;
import tdg.ru.canbus.lancia.climate.ClimateControl;
import tdg.ru.canbus.lancia.climate.SpeedSensor;
import tdg.ru.canbus.lancia.climate.VehicleStatus;
import tdg.ru.canbus.lancia.common.controls.CameraRender;
import tdg.ru.canbus.lancia.common.controls.RenderSource;
import tdg.ru.canbus.lancia.common.controls.ViewDraw;
import tdg.ru.canbus.lancia.common.controls.ViewRenderer;
import tdg.ru.canbus.lancia.common.drawitems.CarDrawItem;
import tdg.ru.canbus.lancia.common.drawitems.ParkingGauge;
import tdg.ru.canbus.lancia.monitor.MonitorSender;
import tdg.ru.canbus.lancia.multimedia.rk30sdk.AvController;
import tdg.ru.canbus.lancia.resources.RK30PreferenceFragment;

/**
 * Parking helper activity
 */

public class ParkingActivity extends Activity implements
        View.OnClickListener, ViewRenderer, RenderSource {


    private final BodyLights bodyLights = new BodyLights();
    private final SpeedSensor speedSensor = new SpeedSensor();
    private final VehicleStatus vehicleStatus = new VehicleStatus();
    private CarDrawItem carDrawItem;
    private AvController avController;
    private ParkingGauge parkingGauge;
    private ViewDraw parkingDraw;
    private CameraRender cameraRender;
    private FrameLayout signalContainer;
    /**
     * Current AvController source. onResume always starts with 1, and the gauge is visible only
     * for source 1.
     */
    private int source = 1;
    private ClimateControl climateControl = new ClimateControl();

    //обработчик событий - переход в режим сна
    private final BroadcastReceiver parkingStateReceiver = new ParkingStateReceiver(this);

    /**
     * Releases the video source, then finishes; exceptions from either step are swallowed.
     */
    final void closePage() {
        try {
            releaseSource();
            finish();
        } catch (Exception ex) {
        }
    }

    /**
     * Both source helpers do nothing in the layout without a camera, where avController stays
     * null.
     */
    private void releaseSource() {
        if (avController != null) {
            avController.stopSource(this, source);
        }
    }

    private void applySource() {
        if (avController != null) {
            parkingGauge.setVisible(source == 1);
            parkingGauge.invalidate();
            avController.startSource(this, source);
        }
    }

    private void registerReceivers() {
        IntentFilter frameFilter = new IntentFilter();
        frameFilter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_180");
        frameFilter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_2A0");
        frameFilter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_380");
        frameFilter.addAction("tdg.ru.canbus.lancia.can.monitoring_post_3d8");
        registerReceiver(parkingCanReceiver, frameFilter);
        // Asks the monitor for exactly the four IDs this filter listens to.
        MonitorSender.requestMonitoring(this, 0x180, 0x2A0, 0x3d8, 0x380);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.hklt.kzcar.presleep");
        intentFilter.addAction("com.android.hklt.kzcar.sleep");
        registerReceiver(parkingStateReceiver, intentFilter);
    }

    /**
     * The preference helper picks the next source; release and restart happen only when it differs
     * from the current one.
     */
    private void switchVideoSource() {
        final int newSource = RK30PreferenceFragment.resolveSourceChange(getApplication(), source);
        if (source != newSource) {
            releaseSource();
            source = newSource;
            applySource();
        }
    }

    /**
     * Called only after the parser for idFrame reported a change, so the parsers already hold the
     * new values.
     */
    public void handleCanId(int idFrame) {
        switch (idFrame) {
            case 0x180:
                if (carDrawItem != null) {
                    carDrawItem.setLightState(bodyLights);
                }
                break;
            case 0x2A0:
                // With the mode off and a camera present, a speed above 20 closes the page; a
                // speed of exactly 20 keeps it open.
                if (!climateControl.isModeEnabled() && cameraRender != null) {
                    if (speedSensor.getSpeed() > 20) {
                        closePage();
                    }
                }
                break;
            case 0x380:
                if (carDrawItem != null) {
                    carDrawItem.setDoorState(vehicleStatus);
                }
                break;
            case 0x3d8:
                // With the mode off, the page closes if the parking monitor preference is off.
                // Otherwise, when a camera is present, it moves to source 0, which hides the
                // gauge.
                if (!climateControl.isModeEnabled()) {
                    if (RK30PreferenceFragment.isParkingMonitorOff(this)) {
                        closePage();
                    } else if (cameraRender != null) {
                        releaseSource();
                        source = 0;
                        applySource();
                    }
                } else {
                    // With the mode on, the three zone settings become gauge levels: zone 1 goes
                    // to the second level and zone 2 to the first.
                    parkingGauge.setLevelSecond(climateControl.getZone1Setting());
                    parkingGauge.setLevelFirst(climateControl.getZone2Setting());
                    parkingGauge.setLevelThird(climateControl.getZone3Setting());
                }
                break;
        }
    }

    private final BroadcastReceiver parkingCanReceiver = new ParkingCanReceiver(this);

    @Override
    public void onLayoutSized(int width, int height, int oldWidth, int oldHeight) {
    }

    public void onCanFrame(int idFrame, String frame) {
        // IDs not listed leave parser null and are ignored; a frame that changes nothing never
        // reaches handleCanId.
        CanFrameParser parser = null;

        switch (idFrame) {
            case 0x180:
                parser = bodyLights;
                break;

            case 0x2A0:
                parser = speedSensor;
                break;
            case 0x380:
                parser = vehicleStatus;
                break;
            case 0x3d8:
                parser = climateControl;
                break;
        }

        if (parser == null) return;

        parser.parseText(frame);
        if (parser.hasChanges()) {
            handleCanId(idFrame);
        }
    }

    @Override
    public void draw(Context context, Canvas canvas, Paint paint) {

        // The car takes four sixths of the width and the gauge takes the rest minus 10 px. On a
        // 900 px canvas the car spans 0 to 600 and the gauge starts at 600 with width 290. Without
        // a car item, the gauge is a square of the canvas width at the origin.
        final int carWidth = (canvas.getWidth() * 4) / 6;
        if (carDrawItem != null) {

            carDrawItem.setLeft(0);
            carDrawItem.setTop(0);
            carDrawItem.setRight(carWidth);
            carDrawItem.setBottom(canvas.getHeight());

            parkingGauge.setLeft(carWidth);
            parkingGauge.setTop(carDrawItem.getBounds().top);
            parkingGauge.setWidth(canvas.getWidth() - carDrawItem.getBounds().right - 10.0F);
            parkingGauge.setBottom(carDrawItem.getBounds().bottom);

            carDrawItem.draw(canvas, paint);

        } else {
            parkingGauge.setLeft(0);
            parkingGauge.setTop(0);
            parkingGauge.setWidth(canvas.getWidth());
            parkingGauge.setHeight(canvas.getWidth());
        }

        parkingGauge.draw(canvas, paint);

    }

    @Override
    public int getFrameRate() {
        return 30;
    }

    @Override
    public boolean isActive() {
        // carDrawItem is null in the camera layout, so there only the gauge's dirty state counts.
        return ((carDrawItem != null) && carDrawItem.isDirty()) || ((parkingGauge != null) && parkingGauge.isDirty());
    }

    @Override
    public ViewRenderer getRenderer() {
        return this;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.switch_video_source) {
            switchVideoSource();
        }
        if (view.getId() == R.id.close_page) {
            closePage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, which both branches below call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        parkingGauge = new ParkingGauge(this);
        parkingGauge.initLevelThird(15);
        parkingGauge.initLevelFirst(15);
        parkingGauge.initLevelSecond(15);

        // The camera preference chooses the layout. One option is page_video with AvController,
        // close and switch buttons and a rotated gauge. The other is vi_ctrl_parking with a car
        // drawing and no AvController.
        if (RK30PreferenceFragment.isCamInParkingMonitor(this)) {
            avController = new AvController(this);

            setContentView(R.layout.page_video);
            this.findViewById(R.id.close_page).setOnClickListener(this);
            this.findViewById(R.id.close_page).setVisibility(View.VISIBLE);

            // The switch button is hidden unless both sources are configured, yet it still gets
            // its listener.
            if (!RK30PreferenceFragment.isBothSourcesConfigured(getApplication())) {
                this.findViewById(R.id.switch_video_source).setVisibility(View.GONE);
            }

            this.findViewById(R.id.switch_video_source).setOnClickListener(this);
            parkingGauge.setRotation(ParkingGauge.rotationMode);

            signalContainer = (FrameLayout) findViewById(R.id.signalshow);

            carDrawItem = null;
        } else {
            setContentView(R.layout.vi_ctrl_parking);
            this.carDrawItem = new CarDrawItem(this);
        }

        registerReceivers();
    }

    @Override
    protected void onDestroy() {
        try {
            // Broadcasts a finish action, then unregisters both receivers; every exception is
            // ignored, including one for a receiver already unregistered.
            sendBroadcast(new Intent("tdg.ru.canbus.lancia.ui.activities.ParkingActivity.finish"));
        } catch (Exception ex) {
        }

        try {
            unregisterReceiver(parkingCanReceiver);
        } catch (Exception ex) {
        }

        try {
            unregisterReceiver(parkingStateReceiver);
        } catch (Exception ex) {
        }


        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Detaches drawing, releases the source, then frees the camera and drops its view.
        // cameraRender is nulled so that onResume builds a new one.
        if (parkingDraw != null) {
            parkingDraw.setInvalidateListener(null);
        }

        releaseSource();

        if (cameraRender != null) {
            cameraRender.releaseCamera();
            cameraRender = null;
            signalContainer.removeAllViews();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The draw view id depends on the same preference that chose the layout in onCreate.
        if (RK30PreferenceFragment.isCamInParkingMonitor(this)) {
            parkingDraw = (ViewDraw) findViewById(R.id.parking_draw);
        } else {
            parkingDraw = (ViewDraw) findViewById(R.id.parking_main_draw_view);
        }

        if (parkingDraw != null) {
            parkingDraw.setInvalidateListener(this);
        }

        if (avController != null) {

            // Source 0 is released before source 1 is started, so each resume shows source 1 with
            // the gauge visible.
            source = 0;
            releaseSource();
            source = 1;
            applySource();

            // A new CameraRender is added to the signal container, since each pause removed the
            // previous one.
            if (cameraRender == null) {
                cameraRender = new CameraRender(this);
                signalContainer.addView(cameraRender);
            }

        }
    }
}
