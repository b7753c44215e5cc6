/*
 * Turns steering-wheel button frames into actions chosen in preferences. Volume and media keys are
 * rebroadcast as intents, app switching is sent as a system key, and any other non-empty action is
 * launched as an app on release. onMonitoredValue tracks the pressed button in lastButton, treats
 * an UNKNOWN button as a release, and posts releaseTask one second after each pressed-button
 * frame. keyHandled decides whether a change or release still sends the press and launches the
 * app.
 */
package tdg.ru.canbus.lancia.broadcasts;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;

import tdg.ru.canbus.lancia.climate.ButtonCode;
import tdg.ru.canbus.lancia.climate.SteeringButtons;
import tdg.ru.canbus.lancia.common.IMonitoringReceiver;
import tdg.ru.canbus.lancia.common.util.AppLauncher;
import tdg.ru.canbus.lancia.resources.SteeringWheelPreferenceFragment;

/**
 * Handles steering wheel controls.
 */
public class BrSteeringWheelControl extends IMonitoringReceiver {

    /**
     * Contains last handled button id.
     */
    ButtonCode lastButton;
    /**
     * Whether the held button was already handled.
     */
    boolean keyHandled;
    /**
     * Created in the constructor without a Looper, so it posts to the looper of the thread that
     * built the receiver.
     */
    private Handler handler;
    private Runnable releaseTask;
    /**
     * The context given to the constructor; resolveAction and handleButton use it, while the
     * helpers that take a context parameter use that one instead.
     */
    private Context context;

    public BrSteeringWheelControl(Context context) {
        super(1000);

        this.handler = new Handler();
        this.releaseTask = new SteeringWheelTask(this);
        this.context = context;
    }


    /**
     * Maps the button to the action string stored in preferences. A null button, or one without a
     * mapping such as UNKNOWN, gives an empty string, which handleButton ignores.
     */
    private String resolveAction(ButtonCode lastButton, int buttonState) {
        String action;

        if (null == lastButton) {
            action = "";

        } else {
            if (KeyEvent.ACTION_MULTIPLE == buttonState) {

                switch (lastButton) {
                    case BUTTON_UP:

                        break;

                    case BUTTON_DOWN:
                        break;
                }

            }
            switch (lastButton) {
                case BUTTON_MUTE:
                    action = SteeringWheelPreferenceFragment.getMuteFunction(context);
                    break;

                case BUTTON_SRC:
                    action = SteeringWheelPreferenceFragment.getSourceFunction(context);
                    break;

                case BUTTON_UP:
                    action = SteeringWheelPreferenceFragment.getUpFunction(context);
                    break;

                case BUTTON_DOWN:
                    action = SteeringWheelPreferenceFragment.getDownFunction(context);
                    break;

                case BUTTON_WINDOWS:
                    action = SteeringWheelPreferenceFragment.getWindowFunction(context);
                    break;

                case BUTTON_MINUS:
                    action = SteeringWheelPreferenceFragment.getDownVolumeFunction(context);
                    break;

                case BUTTON_PLUS:
                    action = SteeringWheelPreferenceFragment.getUpVolumeFunction(context);
                    break;

                case BUTTON_PHONE:
                    action = SteeringWheelPreferenceFragment.getPhoneFunction(context);
                    break;

                default:
                    action = "";
            }
        }

        return action;
    }

    /**
     * Sends both state and code, so the listener can tell press from release; unlike
     * sendSystemKey, it forwards every state.
     */
    private void sendMediaKey(Context context, int state, int keyCode) {
        final Intent intent = new Intent("tdg.ru.lanciacanbus.key.media");
        intent.putExtra("key_state", state);
        intent.putExtra("key_code", keyCode);
        context.sendBroadcast(intent);
    }

    /**
     * True for the eight actions served by key broadcasts; any other non-empty action is treated
     * as an app to launch.
     */
    public static boolean isKnownAction(String action) {
        return SteeringWheelPreferenceFragment.switchSourceId.equals(action) ||
                SteeringWheelPreferenceFragment.nextTrackFunctionId.equals(action) ||
                SteeringWheelPreferenceFragment.prevTrackFunctionId.equals(action) ||
                SteeringWheelPreferenceFragment.volumeDownFunctionId.equals(action) ||
                SteeringWheelPreferenceFragment.volumeMuteFunctionId.equals(action) ||
                SteeringWheelPreferenceFragment.volumeUpFunctionId.equals(action) ||
                SteeringWheelPreferenceFragment.forwardFunctionId.equals(action) ||
                SteeringWheelPreferenceFragment.rewindFunctionId.equals(action);
    }

    private void sendSystemKey(Context context, int state, int keyCode) {
        // Only non-release states are sent, so a press followed by a release produces a single
        // app-switch key.
        if (KeyEvent.ACTION_UP != state) {
            final Intent intent = new Intent("tdg.ru.lanciacanbus.key.system");
            intent.putExtra("key_code", keyCode);
            context.sendBroadcast(intent);
        }
    }

    /**
     * @param lastButtonState key state sent with the broadcasts, KeyEvent.ACTION_UP on release.
     */
    final void handleButton(ButtonCode button, int lastButtonState) {
        String action = resolveAction(button, lastButtonState);

        // Volume and media keys go out for every state. With keyHandled false, a short press
        // therefore yields ACTION_DOWN from the button change in onMonitoredValue, followed by
        // ACTION_UP on release.
        if (!TextUtils.isEmpty(action)) {
            if (isKnownAction(action)) {
                // 1. app switch
                if (action.equals(SteeringWheelPreferenceFragment.switchSourceId)) {
                    sendSystemKey(context, lastButtonState, KeyEvent.KEYCODE_APP_SWITCH);
                }
                // 2. volume
                if (action.equals(SteeringWheelPreferenceFragment.volumeMuteFunctionId)) {
                    sendVolumeKey(context, lastButtonState, KeyEvent.KEYCODE_VOLUME_MUTE);
                } else if (action.equals(SteeringWheelPreferenceFragment.volumeUpFunctionId))
                    sendVolumeKey(context, lastButtonState, KeyEvent.KEYCODE_VOLUME_UP);
                    // volume minus.
                else if (action.equals(SteeringWheelPreferenceFragment.volumeDownFunctionId))
                    sendVolumeKey(context, lastButtonState, KeyEvent.KEYCODE_VOLUME_DOWN);

                // 3. media keys.
                if (action.equals(SteeringWheelPreferenceFragment.nextTrackFunctionId)) {
                    // next track
                    sendMediaKey(context, lastButtonState, KeyEvent.KEYCODE_MEDIA_NEXT);

                } else if (action.equals(SteeringWheelPreferenceFragment.prevTrackFunctionId)) {
                    // prev track
                    sendMediaKey(context, lastButtonState, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                } else if (action.equals(SteeringWheelPreferenceFragment.rewindFunctionId)) {
                    // rewind
                    sendMediaKey(context, lastButtonState, KeyEvent.KEYCODE_MEDIA_REWIND);
                } else if (action.equals(SteeringWheelPreferenceFragment.forwardFunctionId)) {
                    // ff
                    sendMediaKey(context, lastButtonState, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
                }
            }

            //launch custom app
            if (lastButtonState == KeyEvent.ACTION_UP && !keyHandled && !isKnownAction(action)) {
                // Only on release, only while keyHandled is still false, and only for actions that
                // are not key broadcasts.
                AppLauncher.launchApp(context, action);
            }
        }
    }

    /**
     *
     * @param context to send broadcast to.
     * @param lastButtonState ACTION_UP, ACTION_DOWN etc.
     * @param keyCode KeyEvent.KEYCODE.....
     */
    private void sendVolumeKey(Context context, int lastButtonState, int keyCode) {
        // Same extras as sendMediaKey, under a separate action, so volume and media listeners can
        // register apart.
        final Intent intent = new Intent("tdg.ru.lanciacanbus.key.volume");
        intent.putExtra("key_state", lastButtonState);
        intent.putExtra("key_code", keyCode);

        context.sendBroadcast(intent);
    }

    @Override
    protected void onMonitoredValue(Context context, int id, String[] data) {
        SteeringButtons message = new SteeringButtons();
        // Frames rejected by updateFrame are dropped without touching lastButton or the pending
        // release task.
        if (message.updateFrame(data)) {
            ButtonCode currentButton = message.getButton();

            // Switching straight from one real button to another: the pending release is
            // cancelled, the old button gets state 0 unless already handled, and keyHandled is
            // reset for the new one. On a release it is reset only after the release below, which
            // reads it.
            if (lastButton != null && lastButton != ButtonCode.UNKNOWN && lastButton != currentButton) {
                // removeCallbacks drops every queued post of releaseTask, including those from
                // earlier repeated frames of the same button.
                handler.removeCallbacks(releaseTask);
                if (!keyHandled) {
                    // Trace: with MUTE held and then an UNKNOWN frame, this sends MUTE with
                    // ACTION_DOWN, and the block below then sends it with ACTION_UP.
                    handleButton(lastButton, KeyEvent.ACTION_DOWN);
                }
                if (currentButton != ButtonCode.UNKNOWN) keyHandled = false;

                try {
                    // Blocks the receiving thread for 100 ms between the old button's press and
                    // what follows.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (currentButton == ButtonCode.UNKNOWN) {
                // lastButton is null on the very first frame and UNKNOWN after an earlier release;
                // resolveAction then returns an empty string and nothing is sent.
                handleButton(lastButton, KeyEvent.ACTION_UP);
                keyHandled = false;
                lastButton = ButtonCode.UNKNOWN;
            }

            if (currentButton != ButtonCode.UNKNOWN) {
                // Each pressed-button frame posts another run one second ahead. Earlier posts stay
                // queued until a button change or unregister removes them.
                handler.postDelayed(releaseTask, 1000);
            }

            // Remembered so the next frame can detect a change of button or a release.
            lastButton = currentButton;
        }
    }

    @Override
    protected boolean isEnabled(Context context) {
        return true;
    }

    @Override
    protected int[] getMonitoredIds() {
        // 928 is 0x3A0.
        return new int[]{928};
    }

    @Override
    public void unregister(Context context) {
        super.unregister(context);
        // Pending release runs are removed before the handler reference is dropped, so none fires
        // after unregistering.
        handler.removeCallbacks(releaseTask);
        handler = null;
    }
}
