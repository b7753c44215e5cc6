/*
 * Shows the CAN stream state carried by a broadcast in MainActivity's connection_state view. The
 * int extra indexes CanbusState.values(). A missing extra (-1) or an index out of range leaves the
 * view as it is. The view is hidden for Paused and Worked and shown for every other state. Its
 * text is the state name and message joined by a space, with a missing message printed as "null".
 */
package tdg.ru.canbus.lancia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import tdg.ru.canbus.lancia.services.CanbusState;

class StreamStateReceiver extends BroadcastReceiver {
    final MainActivity activity;

    StreamStateReceiver(MainActivity activity){
        this.activity=activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
		int state=intent.getIntExtra("stream_state", -1);
		String message=intent.getStringExtra("stream_state_message");
		CanbusState[] states = CanbusState.values();
		if (state >= 0 && state < states.length) {
			CanbusState canbusState = states[state];

			if (canbusState != CanbusState.Paused &&
					canbusState != CanbusState.Worked) {
				activity.findViewById(R.id.connection_state).setVisibility(View.VISIBLE);
			} else {
				activity.findViewById(R.id.connection_state).setVisibility(View.GONE);
			}
			((TextView) activity.findViewById(R.id.connection_state)).setText(
					String.format("%s %s", canbusState, message));
        }
    }
}
