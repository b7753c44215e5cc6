/*
 * Draws a one-row panel split into four equal cells (altitude, outside temperature, inside
 * temperature and odometer) with a line along the bottom. Setters change the format arguments and
 * visibility of the text items. isActive reports whether any item is dirty, and getFrameRate
 * returns 5; enableRedraw registers the panel with its ViewDraw. setNightMode loads the colors
 * that setOutsideTemp applies to the outside reading; until then those colors are 0.
 */
package tdg.ru.canbus.lancia.trip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.CabinSensors;
import tdg.ru.canbus.lancia.climate.ClimateSettings;
import tdg.ru.canbus.lancia.climate.Odometer;
import tdg.ru.canbus.lancia.climate.values.ScaledFrameParser;
import tdg.ru.canbus.lancia.common.controls.RenderSource;
import tdg.ru.canbus.lancia.common.controls.ViewDraw;
import tdg.ru.canbus.lancia.common.controls.ViewRenderer;
import tdg.ru.canbus.lancia.common.drawitems.TextDrawItem;
import tdg.ru.canbus.lancia.common.drawitems.VerticalAlign;
import tdg.ru.canbus.lancia.resources.CarPreferenceFragment;
import tdg.ru.canbus.lancia.resources.ColorSchemePreferenceFragment;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;

public class TemperaturePanel implements ViewRenderer, RenderSource {
	
	/**
	 * The odometer cell, which is the rightmost cell.
	 */
	private TextDrawItem valueItem;	
	private TextDrawItem insideItem;
	private TextDrawItem outsideItem;
	private TextDrawItem altitudeItem;
	private ViewDraw drawView;
	/**
	 * Opaque white until setNightMode loads the scheme color.
	 */
	private int lineColor = 0xffffffff;
	/**
	 * Colors for the outside value; each stays 0 until setNightMode sets it.
	 */
	int coldColor;
	int hotColor;
	int textColor;		

	public TemperaturePanel(ViewDraw view){
		
		this.drawView = view;
		Context context = this.drawView.getContext();
		
		valueItem = new TextDrawItem(context);
		valueItem.setAlign(Paint.Align.CENTER);
		valueItem.setVerticalAlign(VerticalAlign.CENTER);
		// Plain %s shows the odometer value as given, whatever its type.
		valueItem.setFormatString("%s");
		// Shows the last stored odometer value until setOdometer supplies a new one.
		valueItem.setFormatArg(0,
				SensorPreferenceFragment.getLastOdometer(context));
		
		// Вывод значения внешней температуры
		outsideItem = new TextDrawItem(context);
		outsideItem.setAlign(Paint.Align.CENTER);
		outsideItem.setVerticalAlign(VerticalAlign.CENTER);
		// Label, value with one decimal place, then unit; for example, 21.46 shows as 21.5.
		outsideItem.setFormatString("%s %3.1f %s");
		outsideItem.setFormatArg(0, context.getString(R.string.outside_temperature_short));
		outsideItem.setFormatArg(1, 0.0f);
		outsideItem.setFormatArg(2, context.getString(R.string.deg_c));
		// Hidden until the first outside reading; refreshOutside can also toggle it from the
		// preference.
		outsideItem.setVisible(false);
		
		// Вывод значения внутренней температуры
		insideItem = new TextDrawItem(context);
		insideItem.setAlign(Paint.Align.CENTER);
		insideItem.setVerticalAlign(VerticalAlign.CENTER);
		insideItem.setFormatString("%s %3.1f %s");
		insideItem.setFormatArg(0, context.getString(R.string.internal_temperature_short));
		insideItem.setFormatArg(1, 0.0f);
		insideItem.setFormatArg(2, context.getString(R.string.deg_c));
		insideItem.setVisible(false);
		
		// Вывод значения высоты сверх уровня моря
		altitudeItem = new TextDrawItem(context);
		altitudeItem.setAlign(Paint.Align.CENTER);
		altitudeItem.setVerticalAlign(VerticalAlign.CENTER);
		// Altitude has no unit argument.
		altitudeItem.setFormatString("%s %3.1f");
		altitudeItem.setFormatArg(0, context.getString(R.string.altitude_short));
		altitudeItem.setFormatArg(1, 0.0f);
		altitudeItem.setVisible(false);
		
		// Saved climate settings choose the unit at start; without them, the Celsius set above
		// stays.
		ClimateSettings settings = CarPreferenceFragment.loadSettings(context);
		if(settings != null){
			setUnit(settings);
		}
	}
	
	public void setAltitude(double value) {
		// Values below -10 hide the cell; for example, -50 is hidden and -10 is shown.
		altitudeItem.setVisible(value >= -10);
		altitudeItem.setFormatArg(1, value);
	}	
	
	@Override
	public void onLayoutSized(int width, int height, int oldWidth, int oldHeight){
		
		// Each cell is a quarter of the width. For example, width 800 gives altitude 0-200,
		// outside 200-400, inside 400-600 and odometer 600-800, all at full height.
		float one = (float)width/4.0f;
		
		altitudeItem.setLeft((0*one));
		altitudeItem.setTop(0);
		altitudeItem.setRight((1*one));
		altitudeItem.setBottom(height);		
		
		outsideItem.setLeft((1*one));
		outsideItem.setTop(0);
		outsideItem.setRight((2*one));
		outsideItem.setBottom(height);
		
		insideItem.setLeft((2*one));
		insideItem.setTop(0);
		insideItem.setRight((3*one));
		insideItem.setBottom(height);
		
		valueItem.setLeft((3*one));
		valueItem.setTop(0);
		valueItem.setRight((4*one));
		valueItem.setBottom(height);
	}
	
	@Override
	public void draw(Context context, Canvas canvas, Paint paint) {
		
		try {
			valueItem.draw(canvas, paint);
			insideItem.draw(canvas, paint);
			outsideItem.draw(canvas, paint);
			altitudeItem.draw(canvas, paint);
			// The line runs along the odometer cell's bottom from x 0 to its right edge. Since
			// that cell is rightmost, this spans the full width.
			paint.setColor(lineColor);
			canvas.drawLine(0, valueItem.getBottom(), valueItem.getRight(), valueItem.getBottom(), paint);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Функция заполняет значение температуры
	 * в салоне
	 */
	public void setInsideTemp(ScaledFrameParser parser){
		
		// Shown from the first reading on; no call here hides it again.
		insideItem.setVisible(true);
		insideItem.setFormatArg(1, parser.getValue());	// значение внутренней температуры
	}
	
	public void setOutsideTemp(CabinSensors obj){
		
		outsideItem.setVisible(true);
		outsideItem.setFormatArg(1, obj.getOutsideTemp()); // значение наружной температуры

		float t = obj.getOutsideTemp();
		
		// Below 5 uses the cold color, above 20 the hot color, and 5 to 20 inclusive the normal
		// text color; for example, 4.9 is cold, 20.0 normal and 20.1 hot.
		if(t < 5.0f)
			outsideItem.setColor(coldColor);
		else
		if(t > 20.0f)
			outsideItem.setColor(hotColor);
		else
			outsideItem.setColor(textColor);
	}
	
	
	public void setOdometer(Odometer obj){
		// Replaces the stored odometer value shown since construction.
		valueItem.setFormatArg(0, obj.getOdometer()); // отобр. значение пробега
	}
	
	/**
	 * Функция может устанавливать отображение температуры в разных единицах
	 */
	public void setUnit(ClimateSettings settings) {
		String unit = null;
		// Any unit other than the Fahrenheit constant falls back to Celsius.
		if(settings.getTempUnit() == R.integer.CanUnitValFahrenheit) {
			unit = drawView.getContext().getString(R.string.deg_f);
		}
		else {
			unit = drawView.getContext().getString(R.string.deg_c);
		}
		// Altitude has no unit and is left unchanged.
		insideItem.setFormatArg(2, unit); // единицы внутренней температуры
		outsideItem.setFormatArg(2, unit);// единицы наружной температуры
	}
	
	/**
	 * Эта функция контролирует ночной режим выводимых значений
	 */
	public void setNightMode(boolean isNightSkin) {
		if(drawView==null){
			return;
		}
		Context context = drawView.getContext();
		// This only stores colors; the outside item is recolored on the next setOutsideTemp call.
		drawView.setNightMode(isNightSkin);
		lineColor = ColorSchemePreferenceFragment.getLinesColor(context, isNightSkin);		
		textColor = ColorSchemePreferenceFragment.getTextColor(context, isNightSkin);
		hotColor = ColorSchemePreferenceFragment.getHotTextColor(context, isNightSkin);
		coldColor = ColorSchemePreferenceFragment.getColdTextColor(context, isNightSkin);				
	}
	
	@Override
	public int getFrameRate(){
		return 5;
	}
	
	@Override
	public boolean isActive() {
		// A single changed item is enough to keep the panel active.
		return altitudeItem.isDirty() || insideItem.isDirty() || outsideItem.isDirty() || valueItem.isDirty();
	}
		
	@Override
	public ViewRenderer getRenderer() {
		return this;
	}

	public void clearListener() {
		// Detaches this panel from the view; enableRedraw reattaches it.
		if(drawView!=null)
			drawView.setInvalidateListener(null);
	}	
	
	public void enableRedraw() {
		if(drawView != null) {
			// Registering and invalidating together draws the current values without waiting for a
			// change.
			drawView.setInvalidateListener(this);
			drawView.invalidate();
		}
	}

	public void refreshOutside() {
		// Follows the preference only; a later setOutsideTemp makes the item visible again
		// regardless.
		outsideItem.setVisible(SensorPreferenceFragment.isExternalTemperatureShown(drawView.getContext()));
	}
}
