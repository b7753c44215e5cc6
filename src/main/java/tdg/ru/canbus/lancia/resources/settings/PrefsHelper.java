package tdg.ru.canbus.lancia.resources.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Класс PrefsHelper.
 */
public class PrefsHelper {

	/**
	 * Метод getPrefs: получить файл настроечных ключей.
	 * @param context контекст
	 * @param prefsFile имя файла
	 * @return файл настроечных ключей
	 */
	public static SharedPreferences getPrefs(Context context, String prefsFile) {
		// MODE_PRIVATE limits the file to this app. The same prefsFile name always opens the same
		// preferences file.
		return context.getSharedPreferences(prefsFile, Context.MODE_PRIVATE);
	}

	/**
	 * Метод getInt: получить значение по ключу.
	 * @param context контекст
	 * @param prefsFile имя файла
	 * @param key ключ
	 * @param defaultValue значение по умолчанию
	 * @return значение целочисленного типа
	 */
	public static Integer getInt(Context context, String prefsFile, String key, int defaultValue){
		SharedPreferences prefs = getPrefs(context, prefsFile);
		// Returns defaultValue while the key is absent. A non-int value stored under this key
		// makes getInt throw ClassCastException.
		return prefs.getInt(key, defaultValue);
	}

	/**
	 * Метод setInt: положить значение по ключу.
	 * @param context контекст
	 * @param prefsFile имя файла
	 * @param key ключ
	 * @param value целочисленное значение
	 */
	public static void setInt(Context context, String prefsFile, String key, Integer value){
		SharedPreferences prefs = getPrefs(context, prefsFile);
		SharedPreferences.Editor editor = prefs.edit();
		// Unboxing a null Integer throws NullPointerException before anything is written.
		editor.putInt(key, value);
		// commit() writes synchronously and blocks the caller. Its success result is discarded.
		editor.commit();
	}

	/**
	 * Метод setBoolean: положить значение по ключу.
	 * @param context контекст
	 * @param prefsFile имя файла
	 * @param key ключ
	 * @param value логическое значение
	 */
	public static void setBoolean(Context context, String prefsFile, String key, boolean value){
		SharedPreferences prefs = getPrefs(context, prefsFile);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
}
