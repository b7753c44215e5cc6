package tdg.ru.canbus.lancia.resources.settings;

import android.content.Context;

/**
 * Класс IntegerPreference.
 */
public class IntegerPreference {
	/**
	 * Ключ prefsFile.
	 */
	protected String prefsFile;
	/**
	 * Ключ key.	 
	 */
	protected String key;
	/**
	 * Ключ defaultValue.
	 */
	protected int defaultValue;
	
	/**
	 * Конструктор инициализации IntegerPreference
	 * @param prefsFile ключ prefsFile
	 * @param key ключ key
	 * @param defaultValue ключ defaultValue
	 */
	public IntegerPreference(String prefsFile, String key, int defaultValue) {
		super();
		this.key = key;		
		this.defaultValue = defaultValue;
		this.prefsFile = prefsFile;
	}	
	
	/**
	 * Метод get
	 * @param ctx контекст
	 * @return обрабатываемое значение
	 */
	public Integer get(Context ctx){
		// The stored int is autoboxed, so the result is never null. defaultValue applies only
		// while the key is absent.
		return  PrefsHelper.getInt(ctx, prefsFile, key, defaultValue);	
	}
	
	/**
	 * Метод set
	 * @param ctx контекст
	 * @param value значение
	 */
	public void set(Context ctx, Integer value){
		// A null value fails when it is unboxed inside setInt, and nothing is stored.
		PrefsHelper.setInt(ctx, prefsFile, key, value);	
	}

}
