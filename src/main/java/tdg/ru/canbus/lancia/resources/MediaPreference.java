/*
 * Keeps the ID of the current media player in preferences; the fragment itself has no XML
 * (resource 0) and no controls.
 */
package tdg.ru.canbus.lancia.resources;

import android.content.Context;

import tdg.ru.canbus.lancia.R;

public class MediaPreference extends CommonPreferenceFragment
{
    public static int getCurrentPlayer(Context context){
    	return getIntPref(context, R.string.pref_current_working_mediaplayer, 0);
    }
    
    /**
     * Returns false without writing when the ID is already stored, and true after writing. Since
     * the stored ID defaults to 0, setting 0 first returns false.
     */
    public static boolean setCurrentPlayer(Context context, int playerId){
    	int current_player = getCurrentPlayer(context);
    	if(current_player == playerId)
    		return false;
    	setIntPref(context, R.string.pref_current_working_mediaplayer, playerId);
    	return true;
    }
	@Override
	public int getPreferencesResource()
	{
		return 0;
	}
	
	@Override
	protected void initPreferences()
	{
		
	}
}
