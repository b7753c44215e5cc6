/*
 * Runs the foreground service that connects to the configured adapter and monitors the CAN bus.
 * onCreate reports the first state and registers the sleep receiver. onStartCommand starts TTS and
 * the geo service, registers the monitoring receivers and posts CanbusStartTask. That task's
 * connector reports to CanbusConnectionCallback, which creates a CanMonitor that in turn reports
 * to CanbusMonitorCallback. These helpers share the package-private connector, monitor, handler
 * and task fields, and they call updateState to broadcast each state and refresh the notification.
 * onDestroy tears everything down only once.
 */
package tdg.ru.canbus.lancia.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import tdg.ru.canbus.lancia.MainActivity;
import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.obd.device.ConnectionCallback;
import tdg.ru.canbus.lancia.obd.device.DeviceConnector;
import tdg.ru.canbus.lancia.broadcasts.BrAutoSaveRefueling;
import tdg.ru.canbus.lancia.broadcasts.BrOtherAlertVoice;
import tdg.ru.canbus.lancia.broadcasts.BrPopupScreen;
import tdg.ru.canbus.lancia.broadcasts.BrSeatBeltWarning;
import tdg.ru.canbus.lancia.broadcasts.BrShowParkingActivity;
import tdg.ru.canbus.lancia.broadcasts.BrStateSaver;
import tdg.ru.canbus.lancia.broadcasts.BrSteeringWheelControl;
import tdg.ru.canbus.lancia.broadcasts.BrTtsService;
import tdg.ru.canbus.lancia.common.FileLogger;
import tdg.ru.canbus.lancia.common.IMonitoringReceiver;
import tdg.ru.canbus.lancia.common.TtsSpeaker;
import tdg.ru.canbus.lancia.monitor.CanMonitor;
import tdg.ru.canbus.lancia.monitor.MonitorListener;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

/**
 * Класс CanbusService, сервис соединения с адаптером и мониторинга шины CAN.
 * В методе onCreate() регистрируется приёмник сна, в методе onStartCommand() запускаются приёмники мониторинга и соединение с адаптером.
 */
public class CanbusService extends Service {

	/**
	 * Replaced by CanbusStartTask on each connect attempt and set to null on disconnect or
	 * destroy; any reader must check for null.
	 */
	DeviceConnector deviceConnector;
	CanMonitor monitor;
	/**
	 * Created in onStartCommand and nulled in onDestroy; a null handler means no reconnect can be
	 * scheduled.
	 */
	Handler handler;

	private final BroadcastReceiver sleepReceiver = new CanbusShutdownReceiver(this);
	/**
	 * Makes onDestroy run its teardown once, even when the crash handler calls it as well.
	 */
	private boolean destroyed;
	private boolean needsStart = true;
	/**
	 * Non-null exactly while a start is active; onStartCommand uses it to refuse a second start.
	 */
	private IMonitoringReceiver[] monitoringReceivers;

	/**
	 * Each new instance installs its own crash handler as the default for every thread in the
	 * process, replacing any earlier one.
	 */
	public CanbusService() {
		/**
		 * обработчик необработанных исключений
		 **/
		Thread.setDefaultUncaughtExceptionHandler(new CanbusCrashHandler(this));
	}

	/**
	 * отображение уведомления о работе сервиса
	 **/
	@SuppressWarnings("deprecation")
	private void showForegroundNotification(int iconRes, String message) {
		// Tapping the notification opens MainActivity; request code and flags are both 0.
		PendingIntent pi = PendingIntent.getActivity(CanbusService.this, 0, new Intent(CanbusService.this, MainActivity.class),
				0);
		Notification notif = new NotificationCompat.Builder(CanbusService.this).setContentIntent(pi).setSmallIcon(iconRes).setWhen(System.currentTimeMillis()).setAutoCancel(false)
				.setContentTitle(this.getString(R.string.app_name)).setContentText(message == null ? "" : message).build();
		// The same notification id is used on every call, so each state change replaces the one
		// notification instead of adding another.
		startForeground(1337, notif);
	}

	/**
	 * остановить сервис по ошибке
	 **/
	final void stopWithError(String error) {
		// The Error state is broadcast and shown before the service stops, so listeners and the
		// notification see the error text.
		updateState(CanbusState.Error, error);
		stopSelf();
	}

	/**
	 * обновить состояние сервиса с уведомлением
	 **/
	public void updateState(CanbusState state, String message) {
		Intent i = new Intent("tdg.ru.canbus.lancia.can.canstream_post");
		// Receivers get the enum ordinal rather than its name, so the order of CanbusState
		// constants is part of this broadcast's format; the message may be null.
		i.putExtra("stream_state", state.ordinal());
		i.putExtra("stream_state_message", message);
		sendBroadcast(i);

		// NoConnection has no case of its own and keeps this default icon; for example, Paused
		// switches to the wait icon.
		int iconRes = R.drawable.stat_delta_logo_no_connection;
		switch (state) {
		case Error:
			iconRes = R.drawable.stat_delta_logo_error;
			break;
		case Connection:
			iconRes = R.drawable.stat_delta_logo_connect_to_dev;
			break;
		case Initialized:
			iconRes = R.drawable.stat_delta_logo_init_protocol;
			break;
		case Paused:
			iconRes = R.drawable.stat_delta_logo_wait;
			break;
		case Worked:
			iconRes = R.drawable.stat_delta_logo_monitoring;
			break;
		}

		showForegroundNotification(iconRes, message);
	}

	/**
	 * Shared with the callbacks: posted here at start and re-posted by the connection callback on
	 * a reconnect.
	 */
	Runnable connectTask = new CanbusStartTask(this);

	ConnectionCallback connectionListener = new CanbusConnectionCallback(this);

	MonitorListener monitorListener = new CanbusMonitorCallback(this);

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate() {
		super.onCreate();
		ApplicationPreferenceFragment.debugEnabled = ApplicationPreferenceFragment.isDebugMode(getBaseContext());
		// Registration happens only once per instance; needsStart is cleared below.
		if (needsStart) {
			updateState(CanbusState.NoConnection, this.getString(R.string.service_started));

			IntentFilter filter = new IntentFilter();
			filter.addAction("com.android.hklt.kzcar.sleep");
			filter.addAction("com.android.hklt.kzcar.accoff_nosleep");

			this.registerReceiver(sleepReceiver, filter);

			needsStart = false;

			FileLogger.logDebug(this.getClass(), ">>> onCreate >>>");
		}

	}

	@Override
	public void onDestroy() {
		// super.onDestroy runs on every call, but the teardown below runs only on the first.
		super.onDestroy();
		if (!destroyed) {
			destroyed = true;

			try {
				// Unregistering a receiver that is not registered throws, so the call is wrapped
				// and the teardown continues.
				this.unregisterReceiver(sleepReceiver);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// stop geo service!!!!
			this.stopService(new Intent(CanbusService.this, GeoService.class));

			// Receivers are unregistered and the array is nulled, which also lets a later
			// onStartCommand pass its start check.
			if (monitoringReceivers != null) {
				for (IMonitoringReceiver r : monitoringReceivers) {
					r.unregister(this);
				}
				monitoringReceivers = null;
			}

			try {
				// The monitor is destroyed before the connector it sends values to is
				// disconnected; each step is wrapped so one failure does not skip the others.
				if (monitor != null) {
					monitor.destroy();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			monitor = null;

			try {
				if (deviceConnector != null) {
					deviceConnector.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			deviceConnector = null;

			try {
				if (handler != null) {
					// Removes a pending first connect or a pending two-second reconnect, so no
					// task runs after teardown.
					handler.removeCallbacks(connectTask);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			handler = null;
			connectTask = null;
			try {
				TtsSpeaker.speak(this, this.getString(R.string.tts_service_stopped));

				// Waits two seconds on the calling thread so the stop message can be spoken before
				// the speaker is shut down.
				Thread.sleep(2000);
			} catch (Exception e) {

			}
			TtsSpeaker.shutdown();

			FileLogger.logDebug(this.getClass(), "<<< onDestroy <<<");
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Returns 0 (START_STICKY_COMPATIBILITY) when the service is destroyed, the intent is
		// null, the service was already started, or no device address is set.
		int retValue = 0;

		if (!destroyed) {
			// A null intent arrives when the system restarts a sticky service, and nothing is
			// started for it. Nor for a start while the receivers and the link of an earlier
			// start are still in place.
			if (intent != null && monitoringReceivers == null) {
				String btAddress = ApplicationPreferenceFragment.getOdbDeviceAddress(this);

				if (TextUtils.isEmpty(btAddress)) {
					// With no adapter address nothing is started and retValue stays 0.
					this.stopWithError(this.getString(R.string.not_select_device));
				} else {

					// The notification goes up first, before any of the slower startup steps
					// below.
					this.showForegroundNotification(R.drawable.stat_delta_logo_no_connection,
							this.getString(R.string.initialize_can_controller));

					try {
						// start TTS first to speak!!!!!
						TtsSpeaker.init(this);
					} catch (Exception e) {
					}
					try {
						// start geo service!!!!
						GeoService.startIfNotRunning(this);
					} catch (Exception e) {
					}

					// start broadcasts
					monitoringReceivers = new IMonitoringReceiver[] { new BrSteeringWheelControl(this), new BrAutoSaveRefueling(), new BrStateSaver(),
							new BrSeatBeltWarning(), new BrOtherAlertVoice(), new BrTtsService(), new BrPopupScreen(), new BrShowParkingActivity() };
					// The assignment above makes monitoringReceivers non-null, so a repeated start
					// with an intent is refused by the check at its top.
					for (IMonitoringReceiver r : monitoringReceivers) {
						r.register(this);
					}

					// start connection!!!
					handler = new Handler();

					handler.post(connectTask);

					// For current target SDKs the base Service returns START_STICKY, so the system
					// may restart the service later with the null intent that the check above
					// skips.
					retValue = super.onStartCommand(intent, flags, startId);
				}
			}
		}

		return retValue;
	}

}
