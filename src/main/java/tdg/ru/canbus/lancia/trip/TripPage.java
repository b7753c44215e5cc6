/*
 * Renders a trip dashboard on a ViewDraw canvas from parsed CAN frames. createContentView must run
 * first: it sets context and canvasView, builds the items in createViews, marks the page ready and
 * applies preferences through reloadSettings. onLayoutSized places the buttons, icons and info
 * lines from the left, and the bar graph, speed and gear to the right of the two-thirds mark.
 * onCanData writes frame values into the items' format args and visibility, then updateWarnings
 * recolors lines against limits using the colors from applyNightMode. draw paints the items,
 * isActive tells the renderer whether anything changed, and setHidden and release manage the
 * broadcast receivers.
 */
package tdg.ru.canbus.lancia.trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.BodyLights;
import tdg.ru.canbus.lancia.climate.CanFrameParser;
import tdg.ru.canbus.lancia.climate.ClimateSettings;
import tdg.ru.canbus.lancia.climate.EngineData;
import tdg.ru.canbus.lancia.climate.GearSelector;
import tdg.ru.canbus.lancia.climate.HandBrake;
import tdg.ru.canbus.lancia.climate.Odometer;
import tdg.ru.canbus.lancia.climate.SpeedSensor;
import tdg.ru.canbus.lancia.climate.VehicleStatus;
import tdg.ru.canbus.lancia.climate.WarningLamp;
import tdg.ru.canbus.lancia.climate.WheelSpeeds;
import tdg.ru.canbus.lancia.common.controls.RenderSource;
import tdg.ru.canbus.lancia.common.controls.ViewDraw;
import tdg.ru.canbus.lancia.common.controls.ViewRenderer;
import tdg.ru.canbus.lancia.common.drawitems.CarDrawItem;
import tdg.ru.canbus.lancia.common.drawitems.DrawItem;
import tdg.ru.canbus.lancia.common.drawitems.ImageDrawItem;
import tdg.ru.canbus.lancia.common.drawitems.TextDrawItem;
import tdg.ru.canbus.lancia.common.drawitems.TextFitMode;
import tdg.ru.canbus.lancia.common.drawitems.TouchListener;
import tdg.ru.canbus.lancia.common.drawitems.VerticalAlign;
import tdg.ru.canbus.lancia.resources.CarPreferenceFragment;
import tdg.ru.canbus.lancia.resources.ColorSchemePreferenceFragment;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;

/**
 * Serves as its own ViewRenderer: getRenderer returns this, draw paints the page and isActive
 * decides whether a frame is needed.
 */
public class TripPage extends TouchPage implements ViewRenderer, RenderSource {

    /**
     * Registered while the page is on screen and removed when it is hidden, see setHidden.
     */
    private final BroadcastReceiver refuelReceiver = new RefuelReceiver(this);
    /**
     * Paint for the separator rules and the line under centerItem. applyNightMode sets its color,
     * and it is separate from the paint the renderer passes to draw.
     */
    private Paint paint = new Paint();
    /**
     * Set from the inflated view in createContentView; labelOf and every preference read depend on
     * it.
     */
    Context context;
    private CarDrawItem barGraph;
    ImageDrawItem leftButton;
    TextDrawItem leftItem;
    TextDrawItem centerItem;
    ImageDrawItem rightButton;

    /**
     * Capacities that turn level percentages into volumes. Both are read from preferences in
     * createViews and reloadSettings, but lpgFactor takes the GPL volume only from reloadSettings
     * on.
     */
    private int fuelFactor;
    private int lpgFactor;

    /**
     * Colors come from applyNightMode and stay 0 until it runs. updateWarnings picks alert past a
     * limit, low for a cold engine and ok otherwise.
     */
    private int alertColor, okColor, lowColor;

    private TextDrawItem engineTempText;
    private TextDrawItem fuelText;
    private TextDrawItem lpgText;
    private TextDrawItem instantFlowText;
    private TextDrawItem rpmText;
    private TextDrawItem turboText;
    private TextDrawItem speedDigitsText;
    private TextDrawItem gearText;
    private TextDrawItem speedText;
    private TextDrawItem batteryText;
    private ImageDrawItem airbagIcon;
    private ImageDrawItem mirrorIcon;
    private ImageDrawItem steeringIcon;
    private ImageDrawItem asrIcon;
    private ImageDrawItem cruiseIcon;
    private ImageDrawItem acIcon;

    /**
     * Fuel flow from frame 641; updateFlow shows it with the lph string whenever instantFlow is
     * not positive.
     */
    private float tripFlow = 0;
    /**
     * Instant consumption from frame 1539, shown with unitLabel when above zero.
     */
    private float instantFlow = 0;
    private boolean paused = false;
    /**
     * Set from frame 641. While true, the Flow line shows only the propane label and frame 1539 is
     * skipped.
     */
    private boolean propaneMode = false;
    /**
     * Records which unit the Flow line carries: true for the lph string with tripFlow, false for
     * unitLabel with instantFlow. updateFlow and updateUnits read it, so the unit arg is rewritten
     * only when it changes.
     */
    private boolean lphUnit;
    /**
     * Consumption unit label chosen by updateUnits; it starts as the lp100km string.
     */
    private String unitLabel;
    /**
     * draw clears it, and isActive reports true while it is set.
     */
    private boolean needsRedraw;
    private TextDrawItem demoText;
    /**
     * Set once createView has built every item; onCanData and reloadSettings ignore calls before that.
     */
    private boolean ready;
    /**
     * Latest settings: loaded from preferences in createViews and replaced by each frame 1763.
     * updateUnits and updateWarnings skip their carData parts while it is null.
     */
    private ClimateSettings carData;
    /**
     * The inflated content view cast to ViewDraw. setHidden and applyNightMode use it without a
     * check, so they need createContentView to have run first.
     */
    private ViewDraw canvasView;
    boolean invalidateAttached;

    /**
     * Looks up a string resource; it works only once createContentView has set context.
     */
    private String labelOf(int resId) {
        return context.getString(resId);
    }

    /**
     * Registered in createContentView only when its literal test holds; release tries to
     * unregister it in any case.
     */
    private final BroadcastReceiver rdsReceiver = new MediaInfoReceiver(this);

    /**
     * Rules a line along the item's bottom edge, from x 0 to 5 px left of the item, with the field
     * paint rather than draw's. Hidden items get no rule.
     */
    private void drawSeparator(Canvas canvas, DrawItem item) {
        if (item.isVisible()) {
            canvas.drawLine(0, item.getBottom(), item.getLeft() - 5, item.getBottom(), paint);
        }
    }

    /**
     * Builds every item with its format string and starting args, then loads settings and applies
     * units. updateFlow and updateUnits come last because they write into instantFlowText,
     * fuelText, lpgText, speedText, engineTempText and airbagIcon, which must already exist.
     */
    private void createViews() {
        // The field paint is stroke-only and anti-aliased, and it draws the one-pixel separators.
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // The two buttons and two text items share clickListener, and findItemAt routes touches to
        // them.
        leftButton = new ImageDrawItem(context);
        leftButton.setResId(R.drawable.mb_left);
        leftButton.setAltResId(R.drawable.mb_left_pressed);
        leftButton.setListener(clickListener);

        leftItem = new TextDrawItem(context);
        leftItem.setAlign(Paint.Align.LEFT);
        leftItem.setVerticalAlign(VerticalAlign.CENTER);
        leftItem.setSizeMode(TextFitMode.Vertical);
        leftItem.setPressed(true);
        leftItem.setListener(clickListener);

        centerItem = new TextDrawItem(context);
        centerItem.setAlign(Paint.Align.LEFT);
        centerItem.setVerticalAlign(VerticalAlign.CENTER);
        centerItem.setSizeMode(TextFitMode.Vertical);
        centerItem.setPressed(true);
        centerItem.setListener(clickListener);

        rightButton = new ImageDrawItem(context);
        rightButton.setResId(R.drawable.mb_right);
        rightButton.setAltResId(R.drawable.mb_right_pressed);
        rightButton.setListener(clickListener);

        fuelFactor = SensorPreferenceFragment.getMaxTankVolume(context);
        // Both start at the tank volume; reloadSettings later loads lpgFactor from the GPL volume.
        lpgFactor = SensorPreferenceFragment.getMaxTankVolume(context);

        barGraph = new CarDrawItem(context);
        barGraph.setOrientation(2);

        engineTempText = new TextDrawItem(context);
        engineTempText.setAlign(Paint.Align.LEFT);
        // Args are label, temperature and unit, so 90 shows as 90.0 before the unit. Arg 1 starts
        // as a float because updateWarnings casts it to float.
        engineTempText.setFormatString("%s: %.1f %s");
        engineTempText.setFormatArgs(labelOf(R.string.engine_temp));
        engineTempText.setFormatArg(1, 0f);
        engineTempText.setFormatArg(2, labelOf(R.string.deg_c));

        batteryText = new TextDrawItem(context);
        batteryText.setPrimaryText("WWWWWWWWWWW");
        batteryText.setSizeMode(TextFitMode.MaxTextVariant);
        batteryText.setAlign(Paint.Align.LEFT);
        // Arg 1 is the voltage from frame 896: 12.6 shows as 12.60 v.
        batteryText.setFormatString("%s: %.2f v.");
        batteryText.setFormatArgs(labelOf(R.string.battery));
        batteryText.setFormatArg(1, 0f);

        // Each status icon starts hidden. Frames 960, 384, 646 and 641, and carData for the
        // airbag, switch them on.
        steeringIcon = new ImageDrawItem(context);
        steeringIcon.setResId(R.drawable.es_steering_wheel_on);
        steeringIcon.setVisible(false);

        cruiseIcon = new ImageDrawItem(context);
        cruiseIcon.setResId(R.drawable.es_cruise_control_on);
        cruiseIcon.setVisible(false);

        mirrorIcon = new ImageDrawItem(context);
        mirrorIcon.setResId(R.drawable.es_heated_mirrors_on);
        mirrorIcon.setVisible(false);


        asrIcon = new ImageDrawItem(context);
        asrIcon.setResId(R.drawable.es_asr_alarm_on);
        asrIcon.setVisible(false);

        airbagIcon = new ImageDrawItem(context);
        airbagIcon.setResId(R.drawable.es_airbag_alarm_on);
        airbagIcon.setVisible(false);

        acIcon = new ImageDrawItem(context);
        acIcon.setResId(R.drawable.es_air_conditioner_on);
        acIcon.setVisible(false);

        demoText = new TextDrawItem(context);
        demoText.setAlign(Paint.Align.CENTER);
        demoText.setVerticalAlign(VerticalAlign.CENTER);
        demoText.setColor(0x55ff0000);
        // The two literals always differ, so this test holds and the demo secondary text is always
        // set; draw repeats the same test.
        if (!"free".equals("pro")) demoText.setSecondaryText("DEMO VERSION");

        gearText = new TextDrawItem(context);
        gearText.setAlign(Paint.Align.RIGHT);
        gearText.setPrimaryText("Re");
        gearText.setVerticalAlign(VerticalAlign.BOTTOM);
        // Two args, mode letter then gear, so the text starts as eN. Frame 651 rewrites both.
        gearText.setFormatString("%s%s");
        gearText.setFormatArg(0, "e");
        gearText.setFormatArg(1, "N");
        gearText.setFontPath("digital");

        speedDigitsText = new TextDrawItem(context);
        speedDigitsText.setAlign(Paint.Align.RIGHT);
        speedDigitsText.setPrimaryText("999");
        speedDigitsText.setVerticalAlign(VerticalAlign.BOTTOM);
        // Zero-padded to three digits: speed 7 shows as 007.
        speedDigitsText.setFormatString("%03d");
        speedDigitsText.setFormatArg(0, 0);
        speedDigitsText.setFontPath("digital");

        speedText = new TextDrawItem(context);
        speedText.setAlign(Paint.Align.LEFT);
        speedText.setVerticalAlign(VerticalAlign.CENTER);
        // Arg 1 is the configured speed limit from updateUnits, not the current speed. The line is
        // hidden when the alert option is off.
        speedText.setFormatString("%s: %2d %s");
        speedText.setFormatArgs(labelOf(R.string.speed_warning));
        speedText.setFormatArg(1, 0);
        speedText.setFormatArg(2, labelOf(R.string.kmph));


        rpmText = new TextDrawItem(context);
        rpmText.setFormatString("%s: %2d");
        rpmText.setAlign(Paint.Align.LEFT);
        rpmText.setFormatArgs(labelOf(R.string.rpm));
        rpmText.setFormatArg(1, 0);

        turboText = new TextDrawItem(context);
        // The doubled percent sign prints one literal %. Arg 1 is the turbo value as a percentage
        // of the stored peak.
        turboText.setFormatString("%s: %2d%%");
        turboText.setAlign(Paint.Align.LEFT);
        turboText.setFormatArgs(labelOf(R.string.turbo));
        turboText.setFormatArg(1, 0);

        lpgText = new TextDrawItem(context);
        lpgText.setAlign(Paint.Align.LEFT);
        lpgText.setFormatString("%s: %.0f %s");
        lpgText.setFormatArgs(labelOf(R.string.gpl));
        lpgText.setFormatArg(1, 0f);
        lpgText.setFormatArg(2, labelOf(R.string.liter));

        fuelText = new TextDrawItem(context);
        fuelText.setAlign(Paint.Align.LEFT);
        // Args are label, fuel volume, unit, range from frame 1539 and distance unit. updateUnits
        // switches the two unit args to the g and mi strings when miles are chosen.
        fuelText.setFormatString("%s: %.0f %s / %.0f %s");
        fuelText.setFormatArgs(labelOf(R.string.fuel));
        fuelText.setFormatArg(1, 0f);
        fuelText.setFormatArg(2, labelOf(R.string.liter));
        fuelText.setFormatArg(3, 0f);
        fuelText.setFormatArg(4, labelOf(R.string.km));

        instantFlowText = new TextDrawItem(context);
        instantFlowText.setAlign(Paint.Align.LEFT);
        // Only the format and unitLabel are set here; updateFlow fills in the label, value and
        // unit.
        instantFlowText.setFormatString("%s %.2f %s");
        unitLabel = labelOf(R.string.lp100km);

        // With instantFlow 0 and lphUnit false, this first call flips lphUnit to true and shows
        // tripFlow 0 with the lph string.
        updateFlow();

        // If this returns null, updateUnits below does nothing.
        carData = CarPreferenceFragment.loadSettings(context);
        updateUnits(); // set units and radar etc visibility

        refresh();
        // canvasView is already set by createContentView, so onShow attaches the invalidate
        // listener here.
        onShow();
    }

    /**
     * Colors lines by reading back the values stored in the items' format args, so it must run
     * after each update that changes them; onCanData and applyNightMode call it.
     */
    private void updateWarnings() {
        // Below 70 is cold and above 110 is hot; 70 and 110 themselves use okColor.
        float temperature = (float) engineTempText.getFormatArg(1, 90f);
        if (temperature < 70f) {
            engineTempText.setColor(lowColor);
        } else if (temperature > 110f) {
            engineTempText.setColor(alertColor);
        } else {
            engineTempText.setColor(okColor);
        }
        // Alerts only when strictly above the critical rpm, which is read from preferences on each
        // call.
        int rpm = (int) rpmText.getFormatArg(1, 0);
        if (rpm > SensorPreferenceFragment.getCriticalRpm(context)) {
            rpmText.setColor(alertColor);
        } else {
            rpmText.setColor(okColor);
        }
        float battery = (float) batteryText.getFormatArg(1, 12f);
        // Values outside 11.8 to 14.7 alert, for example 11.5 or 15.0; 12.6 keeps okColor.
        if (battery < 11.8 || battery > 14.7) {
            batteryText.setColor(alertColor);
        } else {
            batteryText.setColor(okColor);
        }

        float gplQuantity = (float) lpgText.getFormatArg(1, 20f);
        // Under 10 alerts; exactly 10 is ok.
        if (gplQuantity < 10f) {
            lpgText.setColor(alertColor);
        } else {
            lpgText.setColor(okColor);
        }

        float fuelQuantity = (float) fuelText.getFormatArg(1, 20f);
        // Low fuel, under 15, also colors the Flow line.
        if (fuelQuantity < 15f) {
            fuelText.setColor(alertColor);
            instantFlowText.setColor(alertColor);
        } else {
            fuelText.setColor(okColor);
            instantFlowText.setColor(okColor);
        }

        // Arg 0 of speedDigitsText holds the SpeedSensor speed from frame 672. The alert applies only
        // with the alert-speed option on, and reaching the limit exactly already counts.
        int speed = (int) speedDigitsText.getFormatArg(0, 0);
        if (carData != null && carData.isUseAlertSpeed() && speed >= carData.getSpeedLimit()) {
            speedDigitsText.setColor(alertColor);
            speedText.setColor(alertColor);
        } else {
            speedDigitsText.setColor(okColor);
            speedText.setColor(okColor);
        }
    }

    final void refresh() {
    }


    /**
     * Applies carData's choices to the labels and does nothing while carData is null. The mile
     * unit selects mpg with the g and mi strings. Any other unit restores the liter and km
     * strings, and only the kmp1 and lp100km unit ids change unitLabel, so any other id keeps the
     * previous label.
     */
    private void updateUnits() {
        if (carData != null) {
            if (carData.isUseAlertSpeed()) {
                // speedText shows the alert limit itself.
                speedText.setFormatArg(1, carData.getSpeedLimit());
                speedText.setVisible(true);
            } else {
                speedText.setVisible(false);
            }
            if (carData.getConsumptionUnit() == R.integer.CanUnitValMile) {
                unitLabel = labelOf(R.string.mpg);
                fuelText.setFormatArg(2, labelOf(R.string.g));
                fuelText.setFormatArg(4, labelOf(R.string.mi));
                lpgText.setFormatArg(2, labelOf(R.string.g));
            } else {
                fuelText.setFormatArg(2, labelOf(R.string.liter));
                fuelText.setFormatArg(4, labelOf(R.string.km));
                lpgText.setFormatArg(2, labelOf(R.string.liter));
                if (carData.getConsumptionUnit() == R.integer.CanUnitValKmPL) {
                    unitLabel = labelOf(R.string.kmp1);
                } else if (carData.getConsumptionUnit() == R.integer.CanUnitValLP100Km) {
                    unitLabel = labelOf(R.string.lp100km);
                }
            }
            // The Flow line takes the new unit at once, unless it shows l/h.
            if (!lphUnit) instantFlowText.setFormatArg(2, unitLabel);
            // The Fahrenheit id selects the deg_f string; anything else selects deg_c.
            String temp = carData.getTempUnit() == R.integer.CanUnitValFahrenheit ? labelOf(R.string.deg_f) : labelOf(R.string.deg_c);
            engineTempText.setFormatArg(2, temp);
            airbagIcon.setVisible(carData.isReady());
        }
    }


    /**
     * Sets the Flow line. In propane mode the format shrinks to the label alone. Otherwise a
     * positive instantFlow is shown with unitLabel, and zero or less falls back to tripFlow with
     * the lph string. The unit arg is rewritten only when lphUnit flips: instantFlow going from 0
     * to 6.5 sets lphUnit false and restores unitLabel.
     */
    private void updateFlow() {
        if (propaneMode) {
            // Args 1 and 2 keep their values, so the unit is still in place when propane mode
            // ends.
            instantFlowText.setFormatString("%s");
            instantFlowText.setFormatArg(0, labelOf(R.string.propane));
        } else {
            instantFlowText.setFormatString("%s %.2f %s");
            instantFlowText.setFormatArg(0, labelOf(R.string.instant_flow));
            if (instantFlow > 0) {
                if (lphUnit) {
                    lphUnit = false;
                    instantFlowText.setFormatArg(2, unitLabel);
                }
                instantFlowText.setFormatArg(1, instantFlow);
            } else {
                if (!lphUnit) {
                    lphUnit = true;
                    instantFlowText.setFormatArg(2, labelOf(R.string.lph));
                }
                instantFlowText.setFormatArg(1, tripFlow);
            }
        }
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_current_trip;
    }

    /**
     * Created at construction, so it exists by the time createViews hands it to the buttons and
     * text items.
     */
    private TouchListener clickListener = new MediaKeyTouchListener(this);

    /**
     * Tries the buttons before the text items and returns the first item whose handleTouch accepts
     * the event, or null. Once one matches, the later items are not tried.
     */
    @Override
    protected DrawItem findItemAt(MotionEvent event) {
        if (leftButton.handleTouch(event)) return leftButton;
        if (rightButton.handleTouch(event)) return rightButton;
        if (leftItem.handleTouch(event)) return leftItem;
        if (centerItem.handleTouch(event)) return centerItem;
        return null;
    }

    @Override
    public void onLayoutSized(int width, int height, int oldWidth, int oldHeight) {

        // Layout is recomputed only when both width and height differ from the old values.
        if (height == oldHeight) return;
        if (width == oldWidth) return;

        // The right button ends at two thirds of the width, and the bar graph starts one button
        // past it. For 900x540: middle is 600 and buttonSize is min(60, 100) = 60, so the left
        // button covers 60..120 and the right button 540..600.
        float middle = 2 * (float) width / 3;
        float buttonSize = Math.min((float) height / 9, (float) width / 9);
        leftButton.setLeft(buttonSize);
        leftButton.setTop(buttonSize / 2);
        leftButton.setWidth(buttonSize);
        leftButton.setHeight(buttonSize);

        rightButton.setLeft(middle - buttonSize);
        rightButton.setTop(leftButton.getTop());
        rightButton.setWidth(buttonSize);
        rightButton.setHeight(buttonSize);

        // The text items sit 10 px inside the buttons, 130..530 in the example. Each is half a
        // button tall, with centerItem directly below leftItem.
        leftItem.setLeft(leftButton.getRight() + 10);
        leftItem.setTop(rightButton.getTop());
        leftItem.setRight(rightButton.getLeft() - 10);
        leftItem.setHeight(buttonSize / 2f);

        centerItem.setLeft(leftItem.getLeft());
        centerItem.setTop(leftItem.getBottom());
        centerItem.setRight(leftItem.getRight());
        centerItem.setHeight(leftItem.getHeight());

        demoText.setLeft(0);
        demoText.setWidth(width);
        demoText.setTop(0);
        demoText.setHeight(height);

        // For height 540, space is 16.875 and iconSize is 33.75. iconSpacing splits centerItem's
        // free width into 5 gaps, so the sixth icon's right edge meets centerItem's right edge;
        // with width 400 the spacing is 73.25.
        float space = (float) height / 32;
        float barBorder = (float) width / 32;
        float iconSize = space * 2;
        float iconSpacing = (centerItem.getWidth() - iconSize) / 5;

        asrIcon.setLeft(centerItem.getLeft());
        asrIcon.setTop(centerItem.getBottom() + space);
        asrIcon.setWidth(iconSize);
        asrIcon.setHeight(iconSize);

        steeringIcon.setLeft(centerItem.getLeft() + iconSpacing);
        steeringIcon.setTop(centerItem.getBottom() + space);
        steeringIcon.setWidth(iconSize);
        steeringIcon.setHeight(iconSize);

        cruiseIcon.setLeft(centerItem.getLeft() + 2 * iconSpacing);
        cruiseIcon.setTop(centerItem.getBottom() + space);
        cruiseIcon.setWidth(iconSize);
        cruiseIcon.setHeight(iconSize);

        airbagIcon.setLeft(centerItem.getLeft() + 3 * iconSpacing);
        airbagIcon.setTop(centerItem.getBottom() + space);
        airbagIcon.setWidth(iconSize);
        airbagIcon.setHeight(iconSize);

        acIcon.setLeft(centerItem.getLeft() + 4 * iconSpacing);
        acIcon.setTop(centerItem.getBottom() + space);
        acIcon.setWidth(iconSize);
        acIcon.setHeight(iconSize);

        mirrorIcon.setLeft(centerItem.getLeft() + 5 * iconSpacing);
        mirrorIcon.setTop(centerItem.getBottom() + space);
        mirrorIcon.setWidth(iconSize);
        mirrorIcon.setHeight(iconSize);

        // Info lines end one thirty-second of the width short of the right edge, at 871.875 for
        // width 900.
        float infoRight = width - barBorder;

        batteryText.setLeft(centerItem.getLeft());
        batteryText.setRight(infoRight);
        batteryText.setTop(asrIcon.getBottom() + space);
        batteryText.setHeight(iconSize);

        engineTempText.setLeft(centerItem.getLeft());
        engineTempText.setRight(infoRight);
        engineTempText.setTop(batteryText.getBottom() + space);
        engineTempText.setHeight(iconSize);

        fuelText.setLeft(centerItem.getLeft());
        fuelText.setRight(infoRight);
        fuelText.setTop(engineTempText.getBottom() + space);
        fuelText.setHeight(iconSize);

        lpgText.setLeft(centerItem.getLeft());
        lpgText.setRight(infoRight);
        lpgText.setTop(fuelText.getBottom() + space);
        lpgText.setHeight(iconSize);

        instantFlowText.setLeft(centerItem.getLeft());
        instantFlowText.setRight(infoRight);
        // The Flow line goes under the LPG line when that line is shown, and otherwise directly
        // under fuel, so no empty row is left.
        if (SensorPreferenceFragment.isGplShown(context)) {
            instantFlowText.setTop(lpgText.getBottom() + space);
        } else {
            instantFlowText.setTop(fuelText.getBottom() + space);
        }
        instantFlowText.setHeight(iconSize);

        rpmText.setLeft(centerItem.getLeft());
        rpmText.setRight(infoRight);
        rpmText.setTop(instantFlowText.getBottom() + space);
        rpmText.setHeight(iconSize);

        turboText.setLeft(centerItem.getLeft());
        turboText.setRight(infoRight);
        turboText.setTop(rpmText.getBottom() + space);
        turboText.setHeight(iconSize);

        // Every info line takes engineTempText's text size, so all rows match.
        int maxTextSize = engineTempText.getTextSize();
        batteryText.setTextSize(maxTextSize);
        rpmText.setTextSize(maxTextSize);
        turboText.setTextSize(maxTextSize);
        fuelText.setTextSize(maxTextSize);
        lpgText.setTextSize(maxTextSize);
        instantFlowText.setTextSize(maxTextSize);

        // The graph spans middle+buttonSize to width-buttonSize across the top two thirds of the
        // height: 660..840 and 0..360 for 900x540.
        barGraph.setLeft(middle + buttonSize);
        barGraph.setRight(width - buttonSize);
        barGraph.setTop(0F);
        barGraph.setBottom((float) height * 4 / 6);

        speedText.setLeft(barGraph.getLeft());
        speedText.setRight(barGraph.getRight());
        speedText.setTop(barGraph.getBottom() + 5);
        speedText.setHeight(space * 2);

        speedDigitsText.setLeft(barGraph.getLeft());
        // With the gear shown, the speed digits take 3/4 of the graph width, and gearText fills the
        // last quarter starting at their right edge.
        if (gearText.isVisible()) {
            speedDigitsText.setWidth(barGraph.getWidth() * 3f / 4f);
        } else {
            speedDigitsText.setRight(barGraph.getRight());
        }
        speedDigitsText.setTop(speedText.getBottom() + 5);
        // The digits end one button above the bottom edge.
        speedDigitsText.setBottom(height - buttonSize);

        // gearText takes the remaining width. With the gear hidden, the digits reach the graph's
        // right edge and gearText gets zero width.
        gearText.setLeft(speedDigitsText.getRight());
        gearText.setRight(barGraph.getRight());
        gearText.setTop(speedDigitsText.getTop());
        gearText.setBottom(speedDigitsText.getBottom());
    }

    /**
     * Casts message to the parser class for each CAN id, so a mismatched pairing throws
     * ClassCastException. Each handled id updates its items and then calls updateWarnings; unknown
     * ids return early without recoloring.
     */
    @Override
    public void onCanData(int canId, CanFrameParser message) {
        if (message == null) return;
        if (!isReady()) return;
        switch (canId) {
            case 384: {
                BodyLights data = (BodyLights) message;
                barGraph.setLightState(data);
                mirrorIcon.setVisible(data.getHeatedMirrors());
            }
            break;
            case 896: {
                VehicleStatus data = (VehicleStatus) message;
                // An inserted key shows the engine temperature and, if its preference allows, the
                // turbo line.
                setExtendedInfo(data.getKeyInserted());
                batteryText.setFormatArg(1, data.getBatteryVoltage());
                // With the ignition key off, the fuel and Flow lines hide and the fuel volume
                // keeps its last value.
                if (data.getIgnitionState() == R.integer.CanStatePositionIgnitionKeyOff) {
                    fuelText.setVisible(false);
                    instantFlowText.setVisible(false);
                } else {
                    // Level percent times capacity over 100: level 50 with fuelFactor 60 gives
                    // 30.0.
                    fuelText.setFormatArg(1, data.getFuelLevel() * fuelFactor / 100f);
                    fuelText.setVisible(true);
                    instantFlowText.setVisible(true);
                }
                barGraph.setDoorState(data);
            }
            break;
            case 673: {
                WheelSpeeds data = (WheelSpeeds) message;
                // The maximum is a running peak stored in preferences, so the ratio stays at or
                // below 100. Turbo 150 with peak 200 gives 75 (integer division).
                int maxTurbo = SensorPreferenceFragment.getMaxTurboValue(context);
                if (data.getTurbo() > maxTurbo) {
                    maxTurbo = data.getTurbo();
                    SensorPreferenceFragment.updateMaxTurbo(context, maxTurbo);
                }
                turboText.setFormatArg(1, 100 * data.getTurbo() / maxTurbo);
                // lpgFactor 40 with level 25 gives 10.0, which is not under 10, so updateWarnings
                // keeps okColor.
                lpgText.setFormatArg(1, lpgFactor * data.getLpgLevel() / 100f);
            }
            break;
            case 641: {
                EngineData data = (EngineData) message;
                engineTempText.setFormatArg(1, data.getEngineTemperature());
                rpmText.setFormatArg(1, data.getRpm());
                acIcon.setVisible(data.getAcOn());
                cruiseIcon.setVisible(data.getCruiseControl());
                // Both flow inputs are stored before updateFlow, so it sees the current propane
                // state.
                tripFlow = data.getFuelFlow();
                propaneMode = data.getLpgMode();
                updateFlow();
            }
            break;
            case 1539:
                // In propane mode the whole frame is skipped, including the range on the fuel
                // line.
                if (!propaneMode) {
                    instantFlow = ((Odometer) message).getInstantConsumption();
                    updateFlow();
                    fuelText.setFormatArg(3, ((Odometer) message).getFuelRange());
                }
                break;
            case 1763:
                // Because carData is replaced here, the following updateWarnings already uses the
                // new speed limit.
                carData = (ClimateSettings) message;
                updateUnits();

                break;
            case 651:
                GearSelector data = (GearSelector) message;
                // Mode letter: e in sport mode, otherwise empty with the neutral switch, otherwise
                // m. Gear: R for reverse, N for neutral, otherwise the gear value.
                gearText.setFormatArg(0, data.getSportMode() ? "e" : data.getNeutralSwitch() ? "" : "m");
                if (data.getGearPosition() == R.integer.CanStateGearBoxPositionReverse) {
                    gearText.setFormatArg(1, "R");
                } else if (data.getGearPosition() == R.integer.CanStateGearBoxPositionNeutral) {
                    gearText.setFormatArg(1, "N");
                } else {
                    gearText.setFormatArg(1, data.getGear());
                }
                break;
            case 672:
                speedDigitsText.setFormatArg(0, ((SpeedSensor) message).getSpeed());
                break;
            case 646:
                asrIcon.setVisible(((WarningLamp)message).getWarningLamp());
                break;
            case 960:
                steeringIcon.setVisible(((HandBrake)message).getEngaged());
                break;
            // Unknown ids leave the colors untouched.
            default:
                return;
        }
        updateWarnings();
    }

    /**
     * Clears needsRedraw, then paints in a fixed order: graph, each info line after its separator,
     * speed, gear and icons. Items use the paint passed in, while separators use the field paint.
     * The demo text is drawn last, over the whole view.
     */
    @Override
    public void draw(Context context, Canvas canvas, Paint paint) {
        needsRedraw = false;
        barGraph.draw(canvas, paint);
        drawSeparator(canvas, engineTempText);
        engineTempText.draw(canvas, paint);
        drawSeparator(canvas, batteryText);
        batteryText.draw(canvas, paint);
        drawSeparator(canvas, instantFlowText);
        instantFlowText.draw(canvas, paint);
        drawSeparator(canvas, lpgText);
        lpgText.draw(canvas, paint);
        drawSeparator(canvas, fuelText);
        fuelText.draw(canvas, paint);
        drawSeparator(canvas, rpmText);
        rpmText.draw(canvas, paint);
        drawSeparator(canvas, turboText);
        turboText.draw(canvas, paint);
        speedText.draw(canvas, paint);
        speedDigitsText.draw(canvas, paint);
        gearText.draw(canvas, paint);

        airbagIcon.draw(canvas, paint);
        mirrorIcon.draw(canvas, paint);
        asrIcon.draw(canvas, paint);
        cruiseIcon.draw(canvas, paint);
        steeringIcon.draw(canvas, paint);
        acIcon.draw(canvas, paint);
        // This is the same constant test as in createViews, so this branch draws demoText, and the
        // buttons are drawn only in the other branch.
        if (!"free".equals("pro")) {
            demoText.draw(canvas, paint);
        } else {
            canvas.drawLine(centerItem.getLeft(), centerItem.getBottom() + 5, centerItem.getRight(), centerItem.getBottom() + 5, this.paint);
            leftButton.draw(canvas, paint);
            leftItem.draw(canvas, paint);
            centerItem.draw(canvas, paint);
            rightButton.draw(canvas, paint);
        }
    }

    /**
     * The receiver is registered whenever hidden is false and unregistered when true.
     * Unregistering a receiver that is not registered throws IllegalArgumentException, which is
     * swallowed.
     */
    @Override
    public void setHidden(boolean hidden) {
        canvasView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        if (!hidden) {
            refresh();
            // While the page is shown, RefuelReceiver calls refresh on every broadcast of this
            // action.
            context.registerReceiver(refuelReceiver, new IntentFilter("tdg.ru.canbus.lancia.refueling_change"));
        } else {
            try {
                context.unregisterReceiver(refuelReceiver);
            } catch (Exception e) {
                // Do nothing
            }
        }
        super.setHidden(hidden);
    }

    @Override
    public int getIconPressedRes() {
        return R.drawable.ic_current_trip_selected;
    }

    /**
     * Must run before any other method that uses context, canvasView or the items. The root of the
     * page_clear layout must be a ViewDraw, or the cast throws.
     */
    @Override
    public View createContentView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.page_clear, null, false);
        context = view.getContext();
        canvasView = (ViewDraw) view;
        createViews();
        // ready must be set before reloadSettings, because reloadSettings does nothing until ready.
        ready = true;
        reloadSettings();
        // The two literals differ, so rdsReceiver is not registered here and no current-info
        // broadcast is sent.
        if ("free".equals("pro")) {
            context.registerReceiver(rdsReceiver, new IntentFilter("tdg.ru.lanciacanbus.rds.update"));
            context.sendBroadcast(new Intent("tdg.ru.lanciacanbus.rds.getcurrent"));
        }
        return view;
    }

    /**
     * Reloads the ok, alert and low text colors and the line color for the mode, then recolors
     * through updateWarnings. It uses canvasView and the items, so createContentView must have
     * run.
     */
    @Override
    public void applyNightMode(boolean nightMode) {
        okColor = ColorSchemePreferenceFragment.getTextColor(context, nightMode);
        alertColor = ColorSchemePreferenceFragment.getHotTextColor(context, nightMode);
        lowColor = ColorSchemePreferenceFragment.getColdTextColor(context, nightMode);
        paint.setColor(ColorSchemePreferenceFragment.getLinesColor(context, nightMode));
        canvasView.setNightMode(nightMode);
        // Items in shrink-to-fit mode take the canvas background color for the new mode.
        if (leftItem.isShrinkToFit()) leftItem.setBackgroundColor(canvasView.getBackgroundColor());
        if (centerItem.isShrinkToFit())
            centerItem.setBackgroundColor(canvasView.getBackgroundColor());
        updateWarnings();
    }

    @Override
    public int getFrameRate() {
        return 30;
    }

    /**
     * Engine temperature follows show alone; the turbo line also needs its preference.
     */
    public void setExtendedInfo(boolean show) {
        engineTempText.setVisible(show);
        turboText.setVisible(show && SensorPreferenceFragment.isTurboShown(context));
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * True when needsRedraw is set or any listed item is dirty. An item left out of this list
     * would not trigger a redraw when it changes.
     */
    @Override
    public boolean isActive() {
        return needsRedraw ||
                airbagIcon.isDirty() ||
                mirrorIcon.isDirty() ||
                asrIcon.isDirty() ||
                cruiseIcon.isDirty() ||
                steeringIcon.isDirty() ||
                acIcon.isDirty() ||
                speedText.isDirty() ||
                batteryText.isDirty() ||
                barGraph.isDirty() ||
                engineTempText.isDirty() ||
                fuelText.isDirty() ||
                lpgText.isDirty() ||
                instantFlowText.isDirty() ||
                rpmText.isDirty() ||
                turboText.isDirty() ||
                speedDigitsText.isDirty() ||
                gearText.isDirty() ||
                leftItem.isDirty() ||
                centerItem.isDirty() ||
                leftButton.isDirty() ||
                rightButton.isDirty();
    }

    @Override
    public ViewRenderer getRenderer() {
        return this;
    }

    /**
     * Marks the listener as attached and registers this page with canvasView; the null check
     * covers a call made before createContentView.
     */
    @Override
    public void onShow() {
        invalidateAttached = true;
        if (canvasView != null) {
            canvasView.setInvalidateListener(this);
        }
    }

    /**
     * Unregistering rdsReceiver throws when it was never registered. The trace is printed and item
     * teardown continues. refuelReceiver is registered only while the page is on screen, so its
     * unregister may throw too, which is swallowed.
     */
    @Override
    public void release() {
        // Base teardown runs first, then both receivers are removed, then the items are destroyed.
        super.release();
        try {
            context.unregisterReceiver(rdsReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            context.unregisterReceiver(refuelReceiver);
        } catch (Exception e) {
            // Do nothing
        }



        airbagIcon.destroy();
        mirrorIcon.destroy();
        asrIcon.destroy();
        cruiseIcon.destroy();
        steeringIcon.destroy();
        acIcon.destroy();

        speedText.destroy();
        batteryText.destroy();

        barGraph.destroy();

        engineTempText.destroy();
        fuelText.destroy();
        lpgText.destroy();
        instantFlowText.destroy();
        rpmText.destroy();
        turboText.destroy();
        speedDigitsText.destroy();
        gearText.destroy();
        demoText.destroy();
    }

    /**
     * Applies display preferences to the existing items without re-running layout, which
     * onLayoutSized skips unless both dimensions change.
     */
    @Override
    public void reloadSettings() {
        if (isReady()) {
            if (SensorPreferenceFragment.isGearBoxPositionShown(context)) {
                // Uses the same three-quarter split as onLayoutSized; gearText keeps its laid-out
                // bounds.
                speedDigitsText.setWidth(barGraph.getWidth() * 3f / 4f);
                gearText.setVisible(true);
            } else {
                // Without the gear, the speed digits extend to the gear item's right edge.
                speedDigitsText.setRight(gearText.getRight());
                gearText.setVisible(false);
            }
            // This ignores the key state; the next frame 896 applies it again through
            // setExtendedInfo.
            turboText.setVisible(SensorPreferenceFragment.isTurboShown(context));
            lpgText.setVisible(SensorPreferenceFragment.isGplShown(context));
            // Forces the digits to redraw after their width has changed.
            speedDigitsText.invalidate();
            fuelFactor = SensorPreferenceFragment.getMaxTankVolume(context);
            // From here on, lpgFactor holds the GPL volume; it takes effect at the next frame 673.
            lpgFactor = SensorPreferenceFragment.getMaxGplVolume(context);
        }
    }
}
