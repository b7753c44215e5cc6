/*
 * Timer task that, when it fires, speaks the turn-light phrase through TtsSpeaker if
 * voice.lastTimestamp is less than 500 ms before now. The preference-selected mode decides whether
 * speed above 20 is also required. Every run ends by clearing voice.alertTimer.
 */
package tdg.ru.canbus.lancia.broadcasts;

import android.content.Context;

import java.util.TimerTask;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.TtsSpeaker;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

class AlertTimerTask extends TimerTask {

	final BrOtherAlertVoice voice;
	final Context context;
	final Context alertContext;

	AlertTimerTask(BrOtherAlertVoice brOtherVoiceAlert, Context applicationContext, Context context) {
		this.voice = brOtherVoiceAlert;
		this.context = applicationContext;
		this.alertContext = context;
	}

	@Override
	public void run() {		
		// Срабатывание таймера звуковой индикации
		switch(ApplicationPreferenceFragment.getTurnLightType(context)) {
		// Mode 0 additionally requires the speed from voice.speedState to exceed 20. Any mode
		// other than 0 or 1 never speaks.
		case 0:
			// Дополнительно учитываем скорость
			if(System.currentTimeMillis() - voice.lastTimestamp < 500L && voice.speedState.getSpeed() > 20){
				TtsSpeaker.speakSafely(alertContext, alertContext.getString(R.string.tts_turn_light_on));
			}
			break;
		case 1:
			if(System.currentTimeMillis() - voice.lastTimestamp < 500L){
				// Проверяем, что мы все еще в пределах установленного длительного времени
				TtsSpeaker.speakSafely(alertContext, alertContext.getString(R.string.tts_turn_light_on));
			}
			break;
		default:
			break;
		}	
		
		// This runs after every branch, spoken or not, so alertTimer is null once the task has
		// fired.
		voice.alertTimer = null;	
	}

}
