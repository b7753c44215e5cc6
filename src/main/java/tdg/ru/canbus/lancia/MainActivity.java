/*
 * Hosts the main screen. On creation it starts the background services, registers broadcast
 * receivers for sleep actions, location, stream state, preference updates and monitoring, and
 * builds a drawer menu and a header temperature panel. The tab pager controller exists only
 * between onStart and onStop and is rebuilt on each start, while the temperature panel is created
 * once in onCreate, so code that touches the controller checks it for null. Night mode comes from
 * sun times at the stored coordinates and is pushed to the pager, the right panel colours and the
 * temperature panel. Every receiver field is unregistered in onDestroy.
 */
package tdg.ru.canbus.lancia;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;

import tdg.ru.canbus.lancia.climate.CabinSensors;
import tdg.ru.canbus.lancia.climate.ClimateSettings;
import tdg.ru.canbus.lancia.climate.Odometer;
import tdg.ru.canbus.lancia.climate.values.ScaledFrameParser;
import tdg.ru.canbus.lancia.common.solar.SunTimes;
import tdg.ru.canbus.lancia.common.controls.ViewDraw;
import tdg.ru.canbus.lancia.monitor.MonitorSender;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;
import tdg.ru.canbus.lancia.resources.ColorSchemePreferenceFragment;
import tdg.ru.canbus.lancia.services.CanbusService;
import tdg.ru.canbus.lancia.services.GeoService;
import tdg.ru.canbus.lancia.services.MultimediaService;
import tdg.ru.canbus.lancia.trip.TabPagerController;
import tdg.ru.canbus.lancia.trip.TemperaturePanel;

/**
 * Main application activity
 */
public class MainActivity extends FragmentActivity implements DrawerLayout.DrawerListener, View.OnClickListener, FragmentViewListener {
    /**
     * Coordinates passed to SunTimes; until assigned they hold the field default 0.0.
     */
    double latitude;
    double longitude;
    private boolean nightMode;

    TabPagerController tabPagerController;
    TemperaturePanel temperaturePanel;

    CabinSensors cabinSensors;
    ClimateSettings climateSettings;
    Odometer odometer;
    ScaledFrameParser scaledFrameParser;


    private final BroadcastReceiver finishReceiver = new MainFinishReceiver(this);

    private final BroadcastReceiver streamStateReceiver = new StreamStateReceiver(this);

    /**
     * Public flag: set false in onCreate and true at the start of onDestroy.
     */
    public boolean destroyed = false;

    /**
     * Recomputes night mode from the current coordinates and recolours the right panel and its
     * border from the colour-scheme preferences. temperaturePanel is used without a null check, so
     * this relies on onCreate having run first, as it has whenever onStart calls it.
     */
    private void applyNightMode() {
        SunTimes sunTimes = SunTimes.forLocation(latitude, longitude);
        if (nightMode != sunTimes.isNight()) {
            nightMode = sunTimes.isNight();
        }
        if (tabPagerController != null) {
            tabPagerController.setNightMode(nightMode);
        }
        findViewById(R.id.right_panel_border).setBackgroundColor(ColorSchemePreferenceFragment.getLinesColor(this, nightMode));
        findViewById(R.id.right_panel).setBackgroundColor(ColorSchemePreferenceFragment.getBackgroundColor(this, nightMode));
        temperaturePanel.setNightMode(nightMode);
    }


    private final BroadcastReceiver locationReceiver = new LocationReceiver(this);

    @Override
    public void onFragmentView(Fragment fragment, View view) {

        final View menuView = findViewById(R.id.main_menu);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        switch (view.getId()) {
            case R.id.main_mnu_stop_close:
                stopServices();
                break;
        }

        drawerLayout.closeDrawer(menuView);

    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * The stream-state and monitoring receivers are always registered. The sleep receiver is
     * registered at priority 1000 only when the OBD device type preference is 1. Monitoring is
     * requested only after its receiver is in place.
     */
    private void registerReceivers() {
        registerReceiver(streamStateReceiver, new IntentFilter("tdg.ru.canbus.lancia.can.canstream_post"));
        if (ApplicationPreferenceFragment.getOdbDeviceType(this) == 1) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.android.hklt.kzcar.sleep");
            intentFilter.setPriority(1000);
            registerReceiver(mainRefreshReceiver, intentFilter);
        }

        IntentFilter frameFilter = new IntentFilter();
        frameFilter.addAction("tdg.ru.canbus.lancia.can.monitoring_posts");
        registerReceiver(monitoringReceiver, frameFilter);
        MonitorSender.requestMonitoring(this);
    }

    /**
     * Checks running services by class name so that neither is started twice. CanbusService starts
     * only when an OBD device address is configured; MultimediaService starts whenever it is not
     * running. onResume may call this again, and services already running are then skipped.
     */
    private void startServices() {
        GeoService.startIfNotRunning(this);

        boolean canbusRunning = false;
        boolean multimediaRunning = false;
        final ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (CanbusService.class.getName().equals(service.service.getClassName())) {
                canbusRunning = true;
            }
            if (MultimediaService.class.getName().equals(service.service.getClassName())) {
                multimediaRunning = true;
            }
        }
        if (!canbusRunning && !TextUtils.isEmpty(ApplicationPreferenceFragment.getOdbDeviceAddress(this)))
            startService(new Intent(this, CanbusService.class));

        if (!multimediaRunning) {
            startService(new Intent(this, MultimediaService.class));
        }

    }

    /**
     * Stops both services, each in its own try so that a failure on the first still stops the
     * second, then finishes the activity.
     */
    final void stopServices() {
        try {
            stopService(new Intent(this, CanbusService.class));
        } catch (Exception e) {
        }

        try {
            stopService(new Intent(this, MultimediaService.class));
        } catch (Exception e) {
        }

        finish();
    }

    @Override
    public void onClick(View view) {

        final View menuView = findViewById(R.id.main_menu);
        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        switch (view.getId()) {
            case R.id.main_btn_mnu:
                if (!drawerLayout.isDrawerOpen(menuView)) {
                    drawerLayout.openDrawer(menuView);
                    menuView.setEnabled(true);
                    return;
                }
        }
        drawerLayout.closeDrawer(menuView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Services are started before the layout is inflated. The location receiver is registered
        // before the location request is broadcast.
        super.onCreate(savedInstanceState);

        startServices();

        this.destroyed = false;
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.android.hklt.kzcar.presleep");
        intentFilter.addAction("com.android.hklt.kzcar.sleep");
        registerReceiver(finishReceiver, intentFilter);

        IntentFilter locationFilter = new IntentFilter();
        locationFilter.addAction("tdg.ru.canbus.lancia.gps.location.change");
        registerReceiver(locationReceiver, locationFilter);
        sendBroadcast(new Intent("tdg.ru.canbus.lancia.gps.location.get"));

        setContentView(R.layout.main_activity);
        findViewById(R.id.main_btn_mnu).setOnClickListener(this);

        ((MainMenuFragment) getSupportFragmentManager().findFragmentById(R.id.main_menu)).setListener(this);

        ((DrawerLayout) findViewById(R.id.drawer_layout)).addDrawerListener(this);

        // Must follow setContentView because the header ViewDraw lives in main_activity;
        // applyNightMode later depends on this panel.
        temperaturePanel = new TemperaturePanel((ViewDraw) findViewById(R.id.header_panel));
        registerReceivers();

        registerReceiver(refreshReceiver, new IntentFilter("tdg.ru.canbus.lancia.preferences.updated"));
    }

    @Override
    protected void onDestroy() {
        // Each unregister sits in its own try so that one failing call does not skip the rest.
        this.destroyed = true;

        ((DrawerLayout) findViewById(R.id.drawer_layout)).removeDrawerListener(this);

        try {
            unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (tabPagerController != null) {
            tabPagerController.stop();
        }

        tabPagerController = null;

        try {
            unregisterReceiver(streamStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(finishReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(locationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // mainRefreshReceiver is registered only for device type 1. Otherwise
            // unregisterReceiver throws IllegalArgumentException, which this catch absorbs.
            if (mainRefreshReceiver != null) {
                unregisterReceiver(mainRefreshReceiver);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        mainRefreshReceiver = null;

        try {
            if (monitoringReceiver != null) {
                unregisterReceiver(monitoringReceiver);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        monitoringReceiver = null;

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer and consumes the event; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            final View menuView = findViewById(R.id.main_menu);
            final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (!drawerLayout.isDrawerOpen(menuView)) {
                drawerLayout.openDrawer(menuView);
                menuView.setEnabled(true);
            } else {
                drawerLayout.closeDrawer(menuView);
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        temperaturePanel.clearListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getIntent is the launching intent. When it was a USB device attach and the device type
        // is 1, services are started again; startServices skips those already running.
        final Intent intent = getIntent();
        if (intent != null && ApplicationPreferenceFragment.getOdbDeviceType(this) == 1) {
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                startServices();
            }
        }

        if (temperaturePanel != null) {
            temperaturePanel.enableRedraw();
        }
        if (tabPagerController != null) {
            tabPagerController.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The controller is nulled in onStop, so each start builds a new one and binds it to the
        // pager and toolbar views.
        if (tabPagerController == null) {
            tabPagerController = new TabPagerController(this);
            tabPagerController.setClickListener(this);
            tabPagerController.setup(this, R.id.main_pager, R.id.main_tool_bar);
        }
        tabPagerController.resume();
        applyNightMode();

        MonitorSender.requestMonitoring(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (tabPagerController != null) {
            // Nulling makes onStart recreate the controller, and makes refresh and onResume skip
            // it in the meantime.
            tabPagerController.stop();
            tabPagerController = null;
        }
    }

    /**
     * Refreshes whichever of the pager and the temperature panel currently exist.
     */
    void refresh() {
        // Between onStop and the next onStart the controller is null, so only the panel is
        // refreshed then.
        if (tabPagerController != null) {
            tabPagerController.reloadSettings();
        }
        if (temperaturePanel != null) {
            temperaturePanel.refreshOutside();
        }
    }

    /**
     * Not final because onDestroy sets this field and monitoringReceiver to null after
     * unregistering them.
     */
    private BroadcastReceiver mainRefreshReceiver = new MainRefreshReceiver(this);

    private final BroadcastReceiver refreshReceiver = new RefreshReceiver(this);

    private BroadcastReceiver monitoringReceiver = new MonitoringReceiver(this);
}
