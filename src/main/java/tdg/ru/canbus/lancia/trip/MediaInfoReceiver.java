/*
 * Copies a received broadcast's artist and title extras into the secondary text of the trip page's
 * left and center items, but only while the page's invalidateAttached flag is set. A null extras
 * bundle or a missing or empty value clears the text, and any exception is printed instead of
 * thrown.
 */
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
                Bundle b = intent.getExtras();
                String artist = null, title = null;
                if (b != null) {
                    artist = b.getString("artist", "");
                    title = b.getString("title", "");
                }
                owner.leftItem.setSecondaryText(TextUtils.isEmpty(artist) ? "" : artist);
                owner.centerItem.setSecondaryText(TextUtils.isEmpty(title) ? "" : title);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
