package tdg.ru.canbus.lancia.resources.settings;

import android.content.Context;

/**
 * Класс BooleanPreference.
 */
public class BooleanPreference {
	/**
	 * Значение по умолчанию.
	 */
	protected boolean defaultValue = false;
	/**
	 * Ключ prefsFile.
	 */
	protected String prefsFile;
	/**
	 * Ключ key.
	 */
	protected String key;

	/**
	 * Конструктор инициализации BooleanPreference.
	 * @param prefsFile ключ prefsFile
	 * @param key ключ key
	 * @param defaultValue значение по умолчанию
	 */
	public BooleanPreference(String prefsFile, String key, boolean defaultValue) {
		super();
		this.prefsFile = prefsFile;
		this.key = key;		
		this.defaultValue = defaultValue;
	}
	
	
	/**
	 * Метод установки значения.
	 * @param ctx контекст
	 * @param value значение
	 */
	public void set(Context ctx, Boolean value){
		// The Boolean is unboxed to call setBoolean, so a null value throws NullPointerException
		// and nothing is written. The write is synchronous.
		PrefsHelper.setBoolean(ctx, prefsFile, key, value);	
	}
}
