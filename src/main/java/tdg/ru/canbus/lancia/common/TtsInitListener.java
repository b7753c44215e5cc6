/*
 * Handles the engine callback for the TextToSpeech instance created in TtsSpeaker.init. On success
 * it sets the default locale, then either greets the user or, when that language is unavailable,
 * tears the engine down and schedules a retry. A non-success status and any exception are ignored.
 */
package tdg.ru.canbus.lancia.common;

import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Locale;
import java.util.Timer;

final class TtsInitListener implements TextToSpeech.OnInitListener {
    //----------------------------------------------------------------
    //              Реализация интерфейса OnInitListener
    @Override
    public void onInit(int status) {
        try {
            if (status == TextToSpeech.SUCCESS) {
                int result = TtsSpeaker.tts.setLanguage(Locale.getDefault());
                // Проверяем поддержку языка голоса
                if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                    // language is not supported or the language data is not present
                    try {
                        TtsSpeaker.shutdown();
                    } catch (Exception e) {
                    }
                    TtsSpeaker.tts = null;
                    Toast.makeText(TtsSpeaker.context, "Voice language is not supported", Toast.LENGTH_LONG).show();
                    // Each retry builds a new engine and listener, so this cycle repeats every 2
                    // seconds while the language stays unavailable and TTS stays enabled.
                    new Timer().schedule(new TtsRetryTask(this), 2000);
                } else {
                    // Проговорить приветствие
                    TtsSpeaker.speakGreeting(TtsSpeaker.context);
                }
            }
        } catch (Exception ex) {
        }
    }
}
