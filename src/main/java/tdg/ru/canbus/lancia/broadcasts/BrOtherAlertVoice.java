/*
 * Reacts to three CAN frames. Frame 0x180 body-light data schedules a one-shot 5 s timer task once
 * a turn signal is seen. Frame 0x2A0 keeps a speed parser current. Frame 0x281 engine data makes
 * the TTS speaker announce a critical engine temperature. Each parser is kept in a field and
 * updated in place across frames.
 */
package tdg.ru.canbus.lancia.broadcasts;

import android.content.Context;

import java.util.Timer;
import java.util.TimerTask;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.BodyLights;
import tdg.ru.canbus.lancia.climate.EngineData;
import tdg.ru.canbus.lancia.climate.SpeedSensor;
import tdg.ru.canbus.lancia.common.IMonitoringReceiver;
import tdg.ru.canbus.lancia.common.TtsSpeaker;

public class BrOtherAlertVoice extends IMonitoringReceiver {
    private BodyLights alertMessage = new BodyLights();
    SpeedSensor speedState = new SpeedSensor();

    @Override
    protected void onMonitoredValue(Context context, int id, String[] data) {
        switch (id) {
            // frame that contains alerts
            case 0x180:
                handleAlert(context, data);
                break;
            case 0x2A0:
                if (null == speedState) {
                    speedState = new SpeedSensor();
                }

                speedState.updateFrame(data);
                break;
            // 641 is 0x281 in decimal, the engine frame listed in getMonitoredIds.
            case 641:
                handleEngineTemp(context, data);
                break;
        }
    }

    /**
     * Package-private, like alertTimer, so other classes in this package can reach it; it stays
     * null until a frame with a turn signal arrives.
     */
    Long lastTimestamp;
    Timer alertTimer;
    private EngineData engineTemp;

    private void handleAlert(final Context context, String[] data) {
        if (null == alertMessage) {
            alertMessage = new BodyLights();
        }

        alertMessage.updateFrame(data);

        // Each frame with either turn signal on refreshes lastTimestamp. The task 5 s later is
        // scheduled only once, because alertTimer is never reset here.
        if ((alertMessage.getLeftTurnSignal() ||
                alertMessage.getRightTurnSignal()) // включены ли подсветки
                ) {
            // get current time
            lastTimestamp = System.currentTimeMillis();

            if (null == alertTimer) {
                alertTimer = new Timer();
                // The task is handed this receiver, whose lastTimestamp later turn-signal frames
                // keep moving forward.
                TimerTask alertTask = new AlertTimerTask(this, context, context);
                alertTimer.schedule(alertTask, 5000l);
            }
        }
    }

    private void handleEngineTemp(final Context context, String[] data) {
        // monitoring engine temp
        if (null == engineTemp) {
            engineTemp = new EngineData();
        }

        // An announcement needs both a temperature above 115 and the temperature value marked as
        // changed by the parser, so a frame whose value is not marked changed is not spoken again.
        engineTemp.updateFrame(data);

        // if > 115 and it's a changed frame.
        if ((engineTemp.getEngineTemperature() > 115) && (engineTemp.isMarkedChanged(R.integer.CanEngineTemperature))) {
            String format = context.getString(R.string.tts_critical_temp_engine);
            // The resource format string receives the temperature as its only argument.
            String val = String.format(format, engineTemp.getEngineTemperature());
            TtsSpeaker.speakSafely(context, val);
        }
    }

    @Override
    protected boolean isEnabled(Context context) {
        return true;
    }

    @Override
    protected int[] getMonitoredIds() {
        return new int[]{0x180, 0x281, 0x2A0};
    }
}
