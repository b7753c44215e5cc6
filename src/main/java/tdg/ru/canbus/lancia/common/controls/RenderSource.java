package tdg.ru.canbus.lancia.common.controls;

public interface RenderSource {
	// Нужна ли перерисовка
	boolean isActive();

	// Размеры вью изменились
	void onLayoutSized(int width, int height, int oldWidth, int oldHeight);

	// Предпочитаемый фреймрейт для отрисовки
	int getFrameRate();

	/**
	 * ViewDraw asks for this once and then keeps the result.
	 */
	ViewRenderer getRenderer();

}
