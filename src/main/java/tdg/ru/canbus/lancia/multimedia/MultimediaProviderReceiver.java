/*
 * Routes key broadcasts to media back ends through one registered instance. System keys go to the
 * first SourceActivator that activates, and volume keys go to a KeyDispatcher chosen once. Media
 * keys go to the first active KeyHandler, falling back to the last handler. lastKey tracks a media
 * key that is still held so it can be released before the next event. unregister removes the
 * receiver and destroys the handlers.
 */
package tdg.ru.canbus.lancia.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import tdg.ru.canbus.lancia.common.Destroyable;
import tdg.ru.canbus.lancia.multimedia.control.KeyDispatcher;
import tdg.ru.canbus.lancia.multimedia.control.KeyHandler;
import tdg.ru.canbus.lancia.multimedia.control.SourceActivator;
import tdg.ru.canbus.lancia.multimedia.default_mp.DefaultMediaController;
import tdg.ru.canbus.lancia.multimedia.kzcar.KzCarMediaController;
import tdg.ru.canbus.lancia.multimedia.poweramp.PowerAmpController;
import tdg.ru.canbus.lancia.multimedia.rk30sdk.Rk30Multimedia;

public class MultimediaProviderReceiver
        extends BroadcastReceiver
        implements Destroyable {

    /**
     * register creates this once; unregister clears it so a later register can create a new one.
     */
    private static MultimediaProviderReceiver instance;
    private SourceActivator activator;
    private SourceActivator[] activators;
    private KeyDispatcher dispatcher;
    private KeyDispatcher[] dispatchers;
    private KeyHandler[] handlers;
    KeyHandler activeHandler;
    private boolean released;
    private int lastKey = -1;
    private Context context;

    public MultimediaProviderReceiver(Context context) {
        this.context = context;
        // Array order is priority. Each array builds its own objects, so handlers, dispatchers and
        // activators hold three separate Rk30Multimedia instances.
        dispatchers = new KeyDispatcher[]{
                new Rk30Multimedia(context),
                new DefaultMediaController(context)
        };
        activators = new SourceActivator[]{
                new Rk30Multimedia(context)
        };
        handlers = new KeyHandler[]{
                new PowerAmpController(),
                new KzCarMediaController(),
                new Rk30Multimedia(context),
                new DefaultMediaController(context)
        };
    }

    /**
     * The last handler is a DefaultMediaController. It is returned as Object so it can be cast to
     * either KeyHandler or KeyDispatcher, and the dispatchers array shows that its type implements
     * both.
     */
    private Object fallbackHandler() { return handlers[handlers.length - 1]; }

    private void handleSystemKey(int keyCode) {
        // The cached activator is re-checked on every key. If it no longer activates, the list is
        // scanned in order, and when none succeeds the key is dropped.
        if (activator == null || !activator.activate(context)) {
            activator = null;
            for (SourceActivator a : activators) {
                if (a.activate(context)) {
                    activator = a;
                    break;
                }
            }
        }
        if (activator != null) {
            activator.handleSystemKey(context, keyCode);
        }
    }

    // Before switching handlers, the previous handler gets an ACTION_UP event for the key it last received.
    private void handleMediaKey(int keyState, int keyCode) {
        KeyHandler h = findHandler(context);
        if (h != null) {
            if (lastKey != KeyEvent.KEYCODE_UNKNOWN && activeHandler != null) {
                activeHandler.handleKey(context, KeyEvent.ACTION_UP, lastKey);
            }
            // The pending key is cleared before dispatch, so this step releases it at most once.
            lastKey = KeyEvent.KEYCODE_UNKNOWN;
            if (h.isActive(context)) activeHandler = h;
            else activeHandler = (KeyHandler) fallbackHandler();
        }

        activeHandler.handleKey(context, keyState, keyCode);

        // ACTION_UP and -1 end the key; -1 is also the default when key_state is missing. Any other
        // state leaves keyCode pending.
        lastKey = keyState == KeyEvent.ACTION_UP || keyState == -1 ?
                KeyEvent.KEYCODE_UNKNOWN : keyCode;
    }

    /**
     * Repeated calls are ignored while an instance exists. The receiver keeps the context from the
     * first call.
     */
    public static void register(Context context) {
        if (instance == null) {
            instance = new MultimediaProviderReceiver(context);
            IntentFilter filter = new IntentFilter();
            filter.addAction("tdg.ru.lanciacanbus.key.system");
            filter.addAction("tdg.ru.lanciacanbus.key.media");
            filter.addAction("tdg.ru.lanciacanbus.key.volume");
            context.registerReceiver(instance, filter);
        }
    }

    private void handleVolumeKey(int keyState, int keyCode) {
        // The first supported dispatcher is cached for the receiver's lifetime and is not
        // re-checked.
        if (dispatcher == null) {
            for (KeyDispatcher d: dispatchers) {
                if (d.isSupported()) {
                    dispatcher = d;
                    break;
                }
            }
        }
        if (dispatcher == null) {
            dispatcher = (KeyDispatcher) fallbackHandler();
        }
        dispatcher.dispatchKey(context, keyState, keyCode);
    }

    /**
     * Exceptions from unregistering or destroying are swallowed. If unregisterReceiver throws,
     * destroy is skipped, but the instance is cleared either way.
     */
    public static void unregister(Context context) {
        if (instance != null) {
            try {
                context.unregisterReceiver(instance);
                instance.destroy();
            }
            catch (Exception e) {
            }
            instance = null;
        }
    }

    /**
     * Handlers are tried in array order: PowerAmp, KzCar, Rk30, then the default. When none is
     * active, the default is returned.
     */
    private KeyHandler findHandler(Context context) {
        for (KeyHandler handler : handlers) {
            if (handler instanceof KeyHandler && handler.isActive(context))
                return handler;
        }
        return (KeyHandler) fallbackHandler();
    }

    @Override
    public void destroy() {
        // The released flag makes teardown run once. Only handlers that implement Destroyable are
        // destroyed, and the array is then dropped.
        if (!released) {
            released = true;
            for (KeyHandler h : handlers) {
                if (h instanceof Destroyable) ((Destroyable) h).destroy();
            }
            handlers = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("tdg.ru.lanciacanbus.key.system".equals(intent.getAction())) {
            handleSystemKey(intent.getIntExtra("key_code", KeyEvent.KEYCODE_UNKNOWN));
        }
        else if ("tdg.ru.lanciacanbus.key.volume".equals(intent.getAction())) {
            // A missing key_state arrives as -1, which the media path treats as the end of a key.
            int keyCode = intent.getIntExtra("key_code", KeyEvent.KEYCODE_UNKNOWN);
            int state = intent.getIntExtra("key_state", -1);
            handleVolumeKey(state, keyCode);
        }
        else if ("tdg.ru.lanciacanbus.key.media".equals(intent.getAction())) {
            int keyCode = intent.getIntExtra("key_code", KeyEvent.KEYCODE_UNKNOWN);
            int state = intent.getIntExtra("key_state", -1);
            handleMediaKey(state, keyCode);
        }
    }

}
