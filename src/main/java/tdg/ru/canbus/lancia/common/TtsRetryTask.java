/*
 * Timer task, scheduled by TtsInitListener, that calls TtsSpeaker.init again with the last stored
 * context.
 */
package tdg.ru.canbus.lancia.common;

import java.util.TimerTask;

// Попытка повторной инициализации TextToSpeech через 2 сек
class TtsRetryTask extends TimerTask {
    final TtsInitListener listener;

    TtsRetryTask(TtsInitListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        TtsSpeaker.init(TtsSpeaker.context);
    }
}
