/*
 * Shows one trip slot, A or B, as distance, time, average speed and average consumption text items
 * painted on a ViewDraw. The ViewDraw sits inside an inflated layout that also holds a clear
 * button. createView builds the items, then replays the stored trip frame for the slot through
 * onCanData, the same path that live trip frames and unit frames take. Once a unit frame has been
 * seen, pressing the clear button asks for confirmation and passes the answer to a
 * TripClearListener made for the slot. onLayoutSized positions the items, draw paints them, and
 * setHidden shows or hides the surface and its button group together.
 */
package tdg.ru.canbus.lancia.trip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.CanFrameParser;
import tdg.ru.canbus.lancia.climate.ClimateSettings;
import tdg.ru.canbus.lancia.climate.ValueSource;
import tdg.ru.canbus.lancia.common.controls.RenderSource;
import tdg.ru.canbus.lancia.common.controls.ViewDraw;
import tdg.ru.canbus.lancia.common.controls.ViewRenderer;
import tdg.ru.canbus.lancia.common.drawitems.TextDrawItem;
import tdg.ru.canbus.lancia.common.drawitems.VerticalAlign;
import tdg.ru.canbus.lancia.resources.CarPreferenceFragment;
import tdg.ru.canbus.lancia.resources.ColorSchemePreferenceFragment;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;

/**
 * Renders itself: getRenderer returns this page, and onShow registers it as the surface's
 * invalidate listener; it also handles clicks on the clear button.
 */
public class SavedTripPage extends BaseCanPage implements View.OnClickListener, ViewRenderer, RenderSource {
    /**
     * Public and preset to TRIP_A, but the constructor always overwrites it. It picks the title,
     * icons, name and which trip address onCanData accepts.
     */
    public TripSlot trip = TripSlot.TRIP_A;
    /**
     * Set only by unit frames in onCanData, never from stored settings; onClick refuses to clear
     * while it is still null.
     */
    ClimateSettings climateSettings;
    /**
     * Last trip frame accepted for this slot.
     */
    ValueSource tripData;
    /**
     * Disabled in initViews and enabled by the first accepted trip frame; nothing here disables it
     * again.
     */
    View clearButton;

    Context context;
    private ViewDraw drawView;
    private TextDrawItem speedItem;
    private TextDrawItem consumptionItem;
    private TextDrawItem timeItem;
    private TextDrawItem distanceItem;
    private TextDrawItem titleItem;
    private TextDrawItem distanceLabel;
    private TextDrawItem timeLabel;
    private TextDrawItem averageSpeedLabel;
    private TextDrawItem consumptionLabel;
    private boolean ready;

    private int valueColor, labelColor;
    /**
     * Hidden and shown together with drawView in setHidden.
     */
    private View visibleGroup;

    /**
     * Built in the constructor for the slot and passed as the dialog's positive action.
     */
    private final DialogInterface.OnClickListener clearListener;

    /**
     * Creates the clear listener before any view exists; context and the items are set only later,
     * in createView.
     */
    public SavedTripPage(TripSlot trip) {
        this.trip = trip;
        clearListener = new TripClearListener(this, trip);
    }

    /**
     * Needs context set and a view holding btn_clear_trip, saved_trip_main_sf (which must be a
     * ViewDraw) and saved_trip_visible_group. Value items get a two-decimal format with 0 in slot
     * 0 and a metric unit in slot 1, and applyUnits then swaps the unit from stored settings.
     */
    private void initViews(View view) {
        titleItem = new TextDrawItem(context);
        titleItem.setSecondaryText(trip == TripSlot.TRIP_A ? context.getString(R.string.trip_a) : context.getString(R.string.trip_b));
        titleItem.setAlign(Paint.Align.CENTER);
        distanceItem = new TextDrawItem(context);
        distanceItem.setFormatString("%.2f %s");
        distanceItem.setFormatArg(0, 0f);
        distanceItem.setFormatArg(1, context.getString(R.string.km));
        distanceItem.setPrimaryText("999999.99 km");
        distanceItem.setVerticalAlign(VerticalAlign.BOTTOM);
        distanceItem.setAlign(Paint.Align.CENTER);
        distanceLabel = new TextDrawItem(context);
        distanceLabel.setSecondaryText(context.getString(R.string.tour_distance));
        distanceLabel.setVerticalAlign(VerticalAlign.TOP);
        distanceLabel.setAlign(Paint.Align.CENTER);
        timeItem = new TextDrawItem(context);
        timeItem.setSecondaryText("00:00");
        timeItem.setVerticalAlign(VerticalAlign.BOTTOM);
        timeItem.setAlign(Paint.Align.CENTER);
        timeLabel = new TextDrawItem(context);
        timeLabel.setSecondaryText(context.getString(R.string.tour_time));
        timeLabel.setVerticalAlign(VerticalAlign.TOP);
        timeLabel.setAlign(Paint.Align.CENTER);
        speedItem = new TextDrawItem(context);
        speedItem.setFormatString("%.2f %s");
        speedItem.setFormatArg(0, 0f);
        speedItem.setFormatArg(1, context.getString(R.string.kmph));
        speedItem.setVerticalAlign(VerticalAlign.BOTTOM);
        speedItem.setAlign(Paint.Align.CENTER);
        averageSpeedLabel = new TextDrawItem(context);
        averageSpeedLabel.setSecondaryText(context.getString(R.string.average_speed));
        averageSpeedLabel.setVerticalAlign(VerticalAlign.TOP);
        averageSpeedLabel.setAlign(Paint.Align.CENTER);
        consumptionItem = new TextDrawItem(context);
        consumptionItem.setFormatString("%.2f %s");
        consumptionItem.setFormatArg(0, 0f);
        consumptionItem.setFormatArg(1, context.getString(R.string.lp100km));
        consumptionItem.setVerticalAlign(VerticalAlign.BOTTOM);
        consumptionItem.setAlign(Paint.Align.CENTER);
        consumptionLabel = new TextDrawItem(context);
        consumptionLabel.setSecondaryText(context.getString(R.string.average_fuel_consume));
        consumptionLabel.setVerticalAlign(VerticalAlign.TOP);
        consumptionLabel.setAlign(Paint.Align.CENTER);
        clearButton = view.findViewById(R.id.btn_clear_trip);
        clearButton.setOnClickListener(this);
        clearButton.setEnabled(false);
        drawView = (ViewDraw) view.findViewById(R.id.saved_trip_main_sf);
        applyUnits(CarPreferenceFragment.loadSettings(context));
        visibleGroup = view.findViewById(R.id.saved_trip_visible_group);
        reloadSettings();
        onShow();
    }

    /**
     * Changes only the unit suffix in format slot 1 of distance, speed and consumption; the
     * numbers from the trip frame are printed as delivered, not converted. A null settings object
     * changes nothing. The mile unit picks mi, mpg and mph. Any other unit picks km and km/h, with
     * km/l for the km/l unit and l/100km otherwise.
     */
    private void applyUnits(ClimateSettings climateSettings) {
        if (climateSettings != null) {
            if (climateSettings.getConsumptionUnit() == R.integer.CanUnitValMile) {
                distanceItem.setFormatArg(1, context.getString(R.string.mi));
                consumptionItem.setFormatArg(1, context.getString(R.string.mpg));
                speedItem.setFormatArg(1, context.getString(R.string.mph));
            } else {
                distanceItem.setFormatArg(1, context.getString(R.string.km));
                speedItem.setFormatArg(1, context.getString(R.string.kmph));
                if (climateSettings.getConsumptionUnit() == R.integer.CanUnitValKmPL) {
                    consumptionItem.setFormatArg(1, context.getString(R.string.kmpl));
                } else {
                    consumptionItem.setFormatArg(1, context.getString(R.string.lp100km));
                }
            }
        }
    }

    /**
     * labelColor goes only to the title; values and captions all use valueColor.
     */
    private void applyColors() {
        titleItem.setColor(labelColor);
        distanceItem.setColor(valueColor);
        timeItem.setColor(valueColor);
        speedItem.setColor(valueColor);
        consumptionItem.setColor(valueColor);
        distanceLabel.setColor(valueColor);
        timeLabel.setColor(valueColor);
        averageSpeedLabel.setColor(valueColor);
        consumptionLabel.setColor(valueColor);
    }

    @Override
    public int getIconRes() {
        return trip == TripSlot.TRIP_A ? R.drawable.ic_trip_a : R.drawable.ic_trip_b;
    }

    /**
     * ready is set before the stored frame is replayed, since otherwise onCanData would drop it.
     * 1603 and 1635 are 0x643 and 0x663, matching the filter getter names.
     */
    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.page_saved_trip, null);
        context = view.getContext();
        initViews(view);
        ready = true;
        if (trip == TripSlot.TRIP_A) {
            // Only the slot's own address is replayed, so the slot check in onCanData passes and
            // the clear button is enabled right away.
            onCanData(1603, SensorPreferenceFragment.getCan643Filter(context));
        } else {
            onCanData(1635, SensorPreferenceFragment.getCan663Filter(context));
        }
        return view;
    }

    /**
     * Same grid as the refueling page: the title in the top eighth, and three equal rows split
     * into halves. For h = 480: titleHeight = 60 and rowHeight = 140.
     */
    @Override
    public void onLayoutSized(int w, int h, int oldw, int oldh) {
        float titleHeight = h / 8f;
        titleItem.setTop(0f);
        titleItem.setLeft(0f);
        titleItem.setWidth(w);
        titleItem.setHeight(titleHeight);

        float rowHeight = (h - titleHeight) / 3f;

        // Values sit at rowHeight and 2 * rowHeight, each half a row tall; distance and time fill
        // the left column, and speed and consumption fill the right one from w / 2.
        distanceItem.setTop(rowHeight);
        distanceItem.setLeft(0);
        distanceItem.setWidth(w / 2f);
        distanceItem.setHeight(rowHeight / 2f);

        // Read after distanceItem is sized; the values below take it as their text size, the
        // captions half of it.
        int textSize = distanceItem.getTextSize();

        // Each caption starts 15 units below its value; with rowHeight 140 the distance value ends
        // at 210 and its caption starts at 225.
        distanceLabel.setTop(distanceItem.getBottom() + 15);
        distanceLabel.setLeft(0f);
        distanceLabel.setWidth(w / 2f);
        distanceLabel.setHeight(rowHeight / 2f);
        distanceLabel.setTextSize(textSize / 2);

        timeItem.setTop(rowHeight * 2f);
        timeItem.setLeft(0f);
        timeItem.setWidth(w / 2f);
        timeItem.setHeight(rowHeight / 2f);
        timeItem.setTextSize(textSize);

        timeLabel.setTop(timeItem.getBottom() + 15);
        timeLabel.setLeft(0f);
        timeLabel.setWidth(w / 2f);
        timeLabel.setHeight(rowHeight / 2f);
        timeLabel.setTextSize(textSize / 2);

        speedItem.setTop(rowHeight);
        speedItem.setLeft(w / 2f);
        speedItem.setWidth(w / 2f);
        speedItem.setHeight(rowHeight / 2f);
        speedItem.setTextSize(textSize);

        averageSpeedLabel.setTop(speedItem.getBottom() + 15);
        averageSpeedLabel.setLeft(w / 2f);
        averageSpeedLabel.setWidth(w / 2f);
        averageSpeedLabel.setHeight(rowHeight / 2f);
        averageSpeedLabel.setTextSize(textSize / 2);

        consumptionItem.setTop(rowHeight * 2f);
        consumptionItem.setLeft(w / 2f);
        consumptionItem.setWidth(w / 2f);
        consumptionItem.setHeight(rowHeight / 2f);
        consumptionItem.setTextSize(textSize);

        consumptionLabel.setTop(consumptionItem.getBottom() + 15);
        consumptionLabel.setLeft(w / 2f);
        consumptionLabel.setWidth(w / 2f);
        consumptionLabel.setHeight(rowHeight / 2f);
        consumptionLabel.setTextSize(textSize / 2);
    }

    /**
     * Nothing is shown until createView sets ready. Both trip addresses share a case, and a
     * frame for the other slot fails the check and is ignored.
     */
    @Override
    public void onCanData(int canAddr, CanFrameParser canFrameParser) {
        if (isReady()) {
            switch (canAddr) {
                case 1603:
                case 1635:
                    if ((canAddr == 1603 && trip == TripSlot.TRIP_A)
                            || (canAddr == 1635 && trip == TripSlot.TRIP_B)) {
                        // The cast relies on these addresses always carrying a ValueSource parser;
                        // any other type would throw ClassCastException.
                        tripData = (ValueSource) canFrameParser;
                        clearButton.setEnabled(true);

                        // Below a distance of 0.5 the averages show "---", but the distance is
                        // still updated.
                        if (tripData.getDistance() < 0.5) {
                            // These format strings have no placeholder, so slot 0 keeps an older
                            // average but only the dashes are printed.
                            consumptionItem.setFormatString("---");
                            speedItem.setFormatString("---");
                        } else {
                            consumptionItem.setFormatString("%.2f %s");
                            // Average speed uses %s, so it prints in its value's own string form,
                            // while consumption is rounded to two places.
                            speedItem.setFormatString("%s %s");
                            consumptionItem.setFormatArg(0, tripData.getAverageConsumption());
                            speedItem.setFormatArg(0, tripData.getAverageSpeed());
                        }
                        // Distance always uses the two-decimal format set in initViews, so 12.3
                        // shows as 12.30 followed by the unit.
                        distanceItem.setFormatArg(0, tripData.getDistance());
                        // A null or empty time text shows as --:--.
                        timeItem.setSecondaryText(TextUtils.isEmpty(tripData.getTimeText()) ? "--:--" : tripData.getTimeText().toString());

                    }
                    break;
                case 1763:
                    // Kept so onClick knows a unit frame has arrived, then applied in the same way
                    // as stored settings.
                    climateSettings = (ClimateSettings) canFrameParser;
                    applyUnits(climateSettings);
                    break;
            }
        }
    }

    @Override
    public void draw(Context c, Canvas canvas, Paint paint) {
        titleItem.draw(canvas, paint);
        distanceItem.draw(canvas, paint);
        distanceLabel.draw(canvas, paint);
        timeItem.draw(canvas, paint);
        timeLabel.draw(canvas, paint);
        speedItem.draw(canvas, paint);
        averageSpeedLabel.draw(canvas, paint);
        consumptionItem.draw(canvas, paint);
        consumptionLabel.draw(canvas, paint);
    }

    /**
     * The drawing surface and button group are visible when hidden is false and gone when it is
     * true.
     */
    @Override
    public void setHidden(boolean hidden) {
        drawView.setVisibility(!hidden ? View.VISIBLE : View.GONE);
        visibleGroup.setVisibility(!hidden ? View.VISIBLE : View.GONE);
        super.setHidden(hidden);
    }

    @Override
    public int getIconPressedRes() {
        return trip == TripSlot.TRIP_A ? R.drawable.ic_trip_a_selected : R.drawable.ic_trip_b_selected;
    }

    @Override
    public void applyNightMode(boolean nightMode) {
        valueColor = ColorSchemePreferenceFragment.getTextColor(context, nightMode);
        labelColor = ColorSchemePreferenceFragment.getHotTextColor(context, nightMode);
        // Uses context and drawView, so it needs createView to have run.
        drawView.setNightMode(nightMode);
        applyColors();
    }

    @Override
    public int getFrameRate() {
        return 5;
    }

    @Override
    public boolean isActive() {
        // True while any of the nine items reports itself dirty.
        return titleItem.isDirty()
                || consumptionItem.isDirty()
                || consumptionLabel.isDirty()
                || speedItem.isDirty()
                || averageSpeedLabel.isDirty()
                || timeItem.isDirty()
                || timeLabel.isDirty()
                || distanceItem.isDirty()
                || distanceLabel.isDirty();
    }

    @Override
    public ViewRenderer getRenderer() {
        return this;
    }

    @Override
    public String getName() {
        // Reads a string resource through context, so it only works after createView.
        return trip == TripSlot.TRIP_A ? context.getString(R.string.trip_a) : context.getString(R.string.trip_b);
    }

    @Override
    public void onShow() {
        // Calls before createView, while drawView is null, do nothing.
        if (drawView != null) {
            drawView.setInvalidateListener(this);
        }
    }

    @Override
    public void release() {
        // Only delegates; this class registers no receiver to undo.
        super.release();
    }

    @Override
    public void reloadSettings() {
        // Reapplies units from stored car settings; a null result leaves the suffixes unchanged.
        applyUnits(CarPreferenceFragment.loadSettings(context));
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void onClick(View v) {
        // Only the clear button is handled. Until a unit frame has set climateSettings, a press
        // shows the canceled toast and stops. After that, a Yes/No dialog appears: Yes runs
        // clearListener, and No just closes the dialog.
        switch (v.getId()) {
            case R.id.btn_clear_trip:
                if (climateSettings == null) {
                    Toast.makeText(context, context.getString(R.string.canceled), Toast.LENGTH_LONG).show();
                    return;
                }
                new AlertDialog.Builder(context).setMessage(R.string.confirm_clear_trip)
                        .setPositiveButton("Yes", clearListener)
                        .setNegativeButton("No", null).show();
                break;
        }
    }
}
