package tdg.ru.canbus.lancia.trip;

import android.view.LayoutInflater;
import android.view.View;

public interface Page {
	
	/**
	 * Функция возвращает идентификатор иконки, используемый при показе
	 * в табе нижнего меню
	 */
	int getIconRes();
	
	/**
	 * Функция возвращает представление таба
	 */
	View createView(LayoutInflater inflater);
	
	/**
	 * Фукнция возвращает идентификатор иконки, которая будет привязана
	 * к таб иконке, при нажатии на нее
	 */
	int getIconPressedRes();
	
	/**
	 * Used as the tab view's tag, so each page needs a different value; BaseCanPage returns the
	 * full class name.
	 */
	String getName();
		
	void onShow();
	void reloadSettings();
}
