/*
 * Speaks messages through one shared TextToSpeech engine held in static fields that
 * TtsInitListener also reads and resets. init creates the engine and its audio-stream parameters
 * only when they are absent, and the speak methods call it lazily. shutdown releases both, so the
 * next init starts afresh. Every entry point first checks ApplicationPreferenceFragment.isTtsUse
 * and does nothing when speech is turned off.
 */
package tdg.ru.canbus.lancia.common;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

/**
 * Проговаривать сообщения звуковым синтезатором
 */
public class TtsSpeaker {

    static Context context;
    static TextToSpeech tts;
    /**
     * Speech parameters that route output to the music audio stream; init recreates them whenever
     * shutdown has cleared them.
     */
    private static HashMap streamParams = null;

    /**
     * Удалить ресурсы
     */
    public static void shutdown() {
        try {
            if (tts != null) tts.shutdown();
        } catch (Exception se) {
        }
        tts = null;
        streamParams = null;
    }

    /**
     * Инициализация Text To Speech
     */
    public static void init(Context ctx) {
        if (ApplicationPreferenceFragment.isTtsUse(ctx)) {
            context = ctx;
            if (tts == null)
                tts = new TextToSpeech(context, new TtsInitListener());
            if (streamParams == null) {
                streamParams = new HashMap();
                streamParams.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
            }
        }
    }

    public static void speak(Context ctx, String message) {
        // QUEUE_FLUSH drops anything still queued, so this message interrupts earlier ones;
        // speakSafely uses QUEUE_ADD to wait its turn instead.
        speakWithMode(ctx, message, TextToSpeech.QUEUE_FLUSH);
    }

    public static void speakWithMode(Context ctx, String message, int queueMode) {
        if (ApplicationPreferenceFragment.isTtsUse(ctx)) {
            if (tts == null) {
                // Если звуковой синтезатор не проинициализирован
                init(ctx);
            }
            // If there is still no engine after the lazy init, a toast is shown instead of
            // speaking.
            if (tts == null) {
                Toast.makeText(ctx, "TTS Not initialized", Toast.LENGTH_LONG)
                        .show();
            } else {
                tts.speak(message, queueMode, streamParams);
            }
        }
    }

    /**
     * Проговорить приветствие
     */
    public static void speakGreeting(Context ctx) {
        if (!ApplicationPreferenceFragment.isTtsUse(ctx)) return;
        String name = ApplicationPreferenceFragment.getTtsYouName(ctx);
        // There is no greeting without a configured name; the chosen string resource is used as a
        // format pattern with the name as its argument.
        if (name == null || name.equals("")) return;
        Date date = new Date();
        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(date);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        String greeting;
        // Hour buckets: 0–5 and 23 give night, 6–9 morning, 10–16 day, 17–22 evening; for example,
        // 22 gives evening and 23 gives night.
        if (hour <= 5 || hour > 22) {
            greeting = ctx.getString(R.string.tts_good_night);
        } else if (hour > 5 && hour < 10) {
            greeting = ctx.getString(R.string.tts_good_morning);
        } else if (hour >= 10 && hour < 17) {
            greeting = ctx.getString(R.string.tts_good_day);
        } else {
            greeting = ctx.getString(R.string.tts_good_evening);
        }
        // Проговорить приветствие
        speak(context, String.format(greeting, name));
    }

    /**
     * Добавить сообщение в очередь озвучивания, игнорируя ошибки
     *
     * @param ctx     Контекст выполнения
     * @param message Сообщение для озвучивания
     */
    public static void speakSafely(Context ctx, String message) {
        try {
            TtsSpeaker.speakWithMode(ctx, message, TextToSpeech.QUEUE_ADD);
        } catch (Exception e) {
        }
    }
}
