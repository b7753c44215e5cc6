/*
 * Keeps the current artist and title in static fields that all subclasses share, and publishes
 * them as an "rds.update" broadcast. Sending a "getcurrent" request to a receiver makes it
 * re-broadcast the stored pair.
 */
package tdg.ru.canbus.lancia.multimedia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

abstract public class MultimediaDetector extends BroadcastReceiver {

    /**
     * These fields are null until reset or a setter runs, and a setter maps null to an empty
     * string.
     */
    static public String artist, title;

    public MultimediaDetector() {
    }

    protected void reset(Context context){
        artist = "";
        title = "";
        broadcastState(context);
    }

    /**
     * The setters only store values; a subclass must call broadcastState to publish them.
     */
    protected void setArtist(String artist){
        MultimediaDetector.artist = artist == null ? "" : artist;
    }

    protected void broadcastState(Context context){
        Intent intent = new Intent("tdg.ru.lanciacanbus.rds.update");
        intent.putExtra("artist", artist);
        intent.putExtra("title", title);
        context.sendBroadcast(intent);
    }

    protected void setTitle(String title){
        MultimediaDetector.title = title == null ? "" : title;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("tdg.ru.lanciacanbus.rds.getcurrent".equals(intent.getAction())) {
            broadcastState(context);
        }
    }


}
