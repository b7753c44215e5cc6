/*
 * Horizontal number picker made of a "<-" button, the counter text and a "->" button. setCounter
 * clamps every value into [min, max]. setMinValue and setMaxValue move the other bound when
 * needed, so min never exceeds max, and then clamp the counter again. The arrow buttons use
 * Decrement and IncrementClickListener, which read the package-visible step and listener fields
 * directly.
 */
package tdg.ru.canbus.lancia.common.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TdgNumberPicker extends LinearLayout {
	private int counter;
	private TextView counterView;
	private TextView decrementButton;
	private TextView incrementButton;
	/**
	 * Called only by the arrow click listeners; a null value means no notification, and setCounter
	 * never calls it.
	 */
	CounterListener listener;
	private int maxValue = 100;
	private int minValue = 0;
	/**
	 * Always zero or positive once set through setStep.
	 */
	int step = 1;
	private int themeRes;

	public TdgNumberPicker(Context context) {
		super(context);
		initAttributes(null);
		initViews(context);
	}

	public TdgNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs);
		initViews(context);
	}

	private void initViews(Context context) {
		// Guards against adding the three child views twice.
		if (incrementButton == null) {
			// Both buttons share these params: width 0 with weight 1 makes them split the space
			// left beside the counter equally.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1);

			if (themeRes != 0)
				decrementButton = new TextView(new ContextThemeWrapper(context,
						themeRes));
			else
				decrementButton = new TextView(context);

			decrementButton.setClickable(true);
			decrementButton.setText("<-");
			decrementButton.setLayoutParams(lp);
			decrementButton.setGravity(Gravity.CENTER);
			// In the layout editor preview, the buttons get no click handlers.
			if (!isInEditMode())
				decrementButton.setOnClickListener(new DecrementClickListener(this));
			addView(decrementButton);

			counterView = new TextView(context);
			counterView.setGravity(Gravity.CENTER);
			counterView.setTextSize(20);
			counterView.setPadding(10, 0, 10, 0);
			counterView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			// Placeholder text until setCounter first runs.
			counterView.setText("000");
			addView(counterView);

			if (themeRes != 0)
				incrementButton = new TextView(new ContextThemeWrapper(
						context, themeRes));
			else
				incrementButton = new TextView(context);

			incrementButton.setClickable(true);
			incrementButton.setLayoutParams(lp);
			incrementButton.setGravity(Gravity.CENTER);
			incrementButton.setText("->");
			if (!isInEditMode())
				incrementButton.setOnClickListener(new IncrementClickListener(this));
			addView(incrementButton);
		}
	}

	private void initAttributes(AttributeSet attrs) {
		themeRes = 0;
	}

	public int getCounter() {
		return counter;
	}
	
	@Override
	public void setClickable(boolean clickable) {
		super.setClickable(clickable);
		incrementButton.setClickable(clickable);
		decrementButton.setClickable(clickable);
	}

	public void setCounter(int counter) {
		// With min 0 and max 100, 105 becomes 100 and -3 becomes 0.
		if (counter < minValue)
			counter = minValue;
		if (counter > maxValue)
			counter = maxValue;
		this.counter = counter;
		counterView.setText(String.format("%d", counter));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		incrementButton.setEnabled(enabled);
		decrementButton.setEnabled(enabled);
	}

	public void setMaxValue(int maxValue) {
		// For example, with min 10, setMaxValue(5) gives the range 5..5 and the counter becomes 5.
		if (maxValue < minValue)
			minValue = maxValue;
		this.maxValue = maxValue;
		setCounter(counter);
	}

	public void setMinValue(int minValue) {
		// For example, with max 100, setMinValue(150) gives the range 150..150.
		if (minValue > maxValue)
			maxValue = minValue;
		this.minValue = minValue;
		setCounter(counter);
	}

	public void setOnChangeCounterListener(CounterListener listener) {
		this.listener = listener;
	}

	public void setStep(int step) {
		// A step of 0 disables both arrows. A negative step is stored as its absolute value, so -5
		// acts as 5.
		incrementButton.setEnabled(step != 0);
		decrementButton.setEnabled(step != 0);
		step = Math.abs(step);
		this.step = step;
	}
}
