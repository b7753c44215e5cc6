package tdg.ru.canbus.lancia.trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

class MediaInfoReceiver extends BroadcastReceiver {
    final TripPage owner;

    MediaInfoReceiver(TripPage owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (owner.invalidateAttached) {
            try {
                // Updates are dropped, not queued, while the owner's invalidateAttached is false.
                Bundle b = intent.getExtras();
                String artist = null, title = null;
                String val;
                if (b != null) {
                    artist = b.getString("artist", "");
                    title = b.getString("title", "");
                }
                // With no extras both values stay null, and the texts are cleared to "".
                owner.leftItem.setSecondaryText(TextUtils.isEmpty(val = artist) ? "" : val );
                owner.centerItem.setSecondaryText(TextUtils.isEmpty(val = title) ? "" : val);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
