package tdg.ru.canbus.lancia.host;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in for the RK30 head unit's audio HAL parameters (AudioManager.setParameters /
 * getParameters). Robolectric's ShadowAudioManager refuses pairs without a trailing ';' and
 * answers every query with null; the unit takes "key=value" and answers "key=" with the value.
 * Everything else stays ShadowAudioManager's. Use with @Config(shadows = Rk30AudioParameters.class).
 */
@Implements(AudioManager.class)
public class Rk30AudioParameters extends ShadowAudioManager {
    private final Map<String, String> values = new HashMap<>();

    @Implementation
    protected void setParameters(String keyValuePairs) {
        for (String pair : keyValuePairs.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) values.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
    }

    @Implementation
    protected String getParameters(String keys) {
        return values.get(keys.replace("=", "").replace(";", ""));
    }

    /** The value last set for a key, as the unit holds it. */
    public String get(String key) {
        return values.get(key);
    }
}
