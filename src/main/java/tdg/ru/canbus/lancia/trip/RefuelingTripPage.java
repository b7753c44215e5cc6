/*
 * Shows the distance, elapsed time, fuel quantity and average consumption since the stored
 * refueling record as text items painted on a ViewDraw surface. createView builds the items, loads
 * the record through refreshRecord and fills the text with updateValues; onLayoutSized positions
 * the items and draw paints them. After that, onCanData recomputes fuel and range from live
 * fuel-level and odometer frames and refreshes the text. A broadcast receiver, registered while
 * the page is shown, reloads the record when a refueling change is announced. Unit suffixes come
 * from stored settings or unit frames, and colors come from the night-mode scheme.
 */
package tdg.ru.canbus.lancia.trip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.ClimateSettings;
import tdg.ru.canbus.lancia.climate.CanFrameParser;
import tdg.ru.canbus.lancia.climate.Odometer;
import tdg.ru.canbus.lancia.climate.VehicleStatus;
import tdg.ru.canbus.lancia.common.controls.RenderSource;
import tdg.ru.canbus.lancia.common.controls.ViewDraw;
import tdg.ru.canbus.lancia.common.controls.ViewRenderer;
import tdg.ru.canbus.lancia.common.drawitems.TextDrawItem;
import tdg.ru.canbus.lancia.common.drawitems.VerticalAlign;
import tdg.ru.canbus.lancia.resources.CarPreferenceFragment;
import tdg.ru.canbus.lancia.resources.ColorSchemePreferenceFragment;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;
import tdg.ru.canbus.lancia.service.ServiceDao;
import tdg.ru.canbus.lancia.service.ServiceRecord;

/**
 * Renders itself: getRenderer returns this page, and onShow registers it as the surface's
 * invalidate listener.
 */
public class RefuelingTripPage extends BaseCanPage implements ViewRenderer, RenderSource {
    /**
     * Taken from the inflated view in createView. Every resource lookup, preference read and
     * receiver call goes through it, so those methods need createView to have run first.
     */
    private Context context;
    private ViewDraw drawView;
    private TextDrawItem rangeItem;
    private TextDrawItem consumptionItem;
    private TextDrawItem timeItem;
    private TextDrawItem fuelItem;
    private TextDrawItem fuelLabelItem;
    private TextDrawItem tourTimeLabelItem;
    private TextDrawItem tourDistanceItem;
    private TextDrawItem refuelingItem;
    private TextDrawItem averageConsumptionItem;
    /**
     * Filled from the color scheme by applyNightMode, which then passes them to the items.
     */
    private int valueColor, labelColor;
    /**
     * The record with volume type 1, reloaded by refreshRecord. It is null when none is found, and
     * then range, consumption and time show dashes.
     */
    private ServiceRecord tripRecord;
    /**
     * fuelRate is a hundredth of the maximum tank volume and scales every fuel level. fuelLiters
     * is the record's total value minus the current level, times fuelRate, and it feeds
     * consumption. fuelUsed is the current level times fuelRate and is what the fuel item shows.
     */
    private float fuelRate, fuelLiters, fuelUsed = 0f;
    /**
     * Odometer distance since the record's odometer reading; updateValues treats zero or less as
     * no distance.
     */
    private int range;
    /**
     * True for the km/l and mpg units, which put the distance over the fuel; l/100km puts the fuel
     * over the distance.
     */
    private boolean distancePerFuel;

    private boolean ready;
    /**
     * Registered and unregistered in setHidden, and unregistered at teardown; reloads the record
     * on each refueling_change broadcast.
     */
    private final BroadcastReceiver refreshReceiver = new RefuelingTripChangeReceiver(this);

    /**
     * Writes the unit suffix into format slot 1 of the range, consumption and fuel items, leaving
     * slot 0 to updateValues, and sets distancePerFuel. A null settings object changes nothing.
     * The mile unit selects mi, mpg and g. Any other unit selects km and liter, with km/l for the
     * km/l unit and l/100km otherwise.
     */
    private void applyUnits(ClimateSettings climateSettings) {
        if (climateSettings != null) {
            distancePerFuel = climateSettings.getConsumptionUnit() != R.integer.CanUnitValLP100Km;
            if (climateSettings.getConsumptionUnit() == R.integer.CanUnitValMile) {
                rangeItem.setFormatArg(1, context.getString(R.string.mi));
                consumptionItem.setFormatArg(1, context.getString(R.string.mpg));
                fuelItem.setFormatArg(1, context.getString(R.string.g));
            } else {
                rangeItem.setFormatArg(1, context.getString(R.string.km));
                fuelItem.setFormatArg(1, context.getString(R.string.liter));
                if (climateSettings.getConsumptionUnit() == R.integer.CanUnitValKmPL) {
                    consumptionItem.setFormatArg(1, context.getString(R.string.kmpl));
                } else {
                    consumptionItem.setFormatArg(1, context.getString(R.string.lp100km));
                }
            }
        }
    }

    /**
     * context must be set first. reloadSettings only reapplies the stored units, and onShow attaches the
     * invalidate listener once drawView exists.
     */
    private void initItems() {
        refuelingItem = new TextDrawItem(context);
        refuelingItem.setSecondaryText(context.getString(R.string.trip_refueling));
        refuelingItem.setAlign(Paint.Align.CENTER);
        rangeItem = new TextDrawItem(context);
        rangeItem.setPrimaryText("999999.99 km");
        rangeItem.setVerticalAlign(VerticalAlign.BOTTOM);
        rangeItem.setAlign(Paint.Align.CENTER);
        tourDistanceItem = new TextDrawItem(context);
        tourDistanceItem.setSecondaryText(context.getString(R.string.tour_distance));
        tourDistanceItem.setVerticalAlign(VerticalAlign.TOP);
        tourDistanceItem.setAlign(Paint.Align.CENTER);
        timeItem = new TextDrawItem(context);
        timeItem.setSecondaryText("00:00");
        timeItem.setVerticalAlign(VerticalAlign.BOTTOM);
        timeItem.setAlign(Paint.Align.CENTER);
        tourTimeLabelItem = new TextDrawItem(context);
        tourTimeLabelItem.setSecondaryText(context.getString(R.string.tour_time));
        tourTimeLabelItem.setVerticalAlign(VerticalAlign.TOP);
        tourTimeLabelItem.setAlign(Paint.Align.CENTER);
        fuelItem = new TextDrawItem(context);
        fuelItem.setVerticalAlign(VerticalAlign.BOTTOM);
        fuelItem.setAlign(Paint.Align.CENTER);
        fuelLabelItem = new TextDrawItem(context);
        fuelLabelItem.setSecondaryText(context.getString(R.string.fuel));
        fuelLabelItem.setVerticalAlign(VerticalAlign.TOP);
        fuelLabelItem.setAlign(Paint.Align.CENTER);
        consumptionItem = new TextDrawItem(context);
        consumptionItem.setVerticalAlign(VerticalAlign.BOTTOM);
        consumptionItem.setAlign(Paint.Align.CENTER);
        averageConsumptionItem = new TextDrawItem(context);
        averageConsumptionItem.setSecondaryText(context.getString(R.string.average_fuel_consume));
        averageConsumptionItem.setVerticalAlign(VerticalAlign.TOP);
        averageConsumptionItem.setAlign(Paint.Align.CENTER);
        applyUnits(CarPreferenceFragment.loadSettings(context));
        reloadSettings();
        onShow();
    }

    /**
     * Reads the record through a ServiceDao opened and closed here. If a record exists, it
     * recomputes the four fields from the last stored sensor values. For example, tank volume 60,
     * total value 80 and last fuel 40 give fuelRate 0.6, fuelLiters (80 - 40) * 0.6 = 24 and
     * fuelUsed 40 * 0.6 = 24, and a last odometer of 12400 over a record odometer of 12000 gives
     * range 400. With no record the fields keep their old values. Nothing is redrawn here; the
     * text changes on the next updateValues call.
     */
    final void refreshRecord() {
        ServiceDao serviceDao = new ServiceDao(context);
        tripRecord = serviceDao.findByVolumeType(1);
        serviceDao.close();
        if (tripRecord != null) {
            fuelRate = SensorPreferenceFragment.getMaxTankVolume(context) / 100f;
            range = SensorPreferenceFragment.getLastOdometer(context) - tripRecord.getOdometer();
            fuelLiters = (float) ((tripRecord.getTotalValue() - SensorPreferenceFragment.getLastFuel(context)) * fuelRate);
            fuelUsed = SensorPreferenceFragment.getLastFuel(context) * fuelRate;
        }
    }

    /**
     * Consumption needs range > 0, which also keeps the divisor off zero. For example, 24 over 400
     * gives 24 / 4 = 6.00 per 100, or 400 / 24 = 16.67 per volume unit; with no fuel used yet the
     * latter shows "---".
     */
    private void updateValues() {
        if (range > 0 && tripRecord != null) {
            rangeItem.setFormatString("%s %s");
            rangeItem.setFormatArg(0, range);
            consumptionItem.setFormatString(distancePerFuel && fuelLiters <= 0 ? "---" : "%.2f %s");
            consumptionItem.setFormatArg(0, distancePerFuel ? range / fuelLiters : fuelLiters / (range / 100f));
        } else {
            rangeItem.setFormatString("%s");
            rangeItem.setFormatArg(0, "---");
            consumptionItem.setFormatString("%s");
            consumptionItem.setFormatArg(0, "---");

        }

        // Fuel is shown only when positive, so a zero level shows dashes; this check does not
        // depend on the record.
        if (fuelUsed > 0) {
            fuelItem.setFormatString("%.2f %s");
            fuelItem.setFormatArg(0, fuelUsed);
        } else {
            fuelItem.setFormatString("%s");
            fuelItem.setFormatArg(0, "---");
        }

        // Elapsed time since the record was created, split into days and wrapped hours, minutes
        // and seconds. For example, 90061000 ms gives 1 day, 1 h, 1 min and 1 s, shown as "1 d.
        // 01:01:01"; under a day only hh:mm:ss appears.
        if (tripRecord != null) {
            long elapsed = System.currentTimeMillis() - tripRecord.getCreatedAt().getTime();
            long seconds = (elapsed / 1000) % 60;
            long minutes = (elapsed / (60 * 1000) % 60);
            long hours = (elapsed / (60 * 60 * 1000) % 24);
            long days = (elapsed / (24 * 60 * 60 * 1000));
            if (days == 0) {
                timeItem.setSecondaryText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
            } else {
                timeItem.setSecondaryText(String.format("%d d. %02d:%02d:%02d", days, hours, minutes, seconds));
            }
        } else {
            timeItem.setSecondaryText("--:--:--");
        }

    }

    /**
     * labelColor goes only to the title; every value and caption uses valueColor.
     */
    private void applyColors() {
        refuelingItem.setColor(labelColor);
        rangeItem.setColor(valueColor);
        timeItem.setColor(valueColor);
        fuelItem.setColor(valueColor);
        consumptionItem.setColor(valueColor);
        tourDistanceItem.setColor(valueColor);
        tourTimeLabelItem.setColor(valueColor);
        fuelLabelItem.setColor(valueColor);
        averageConsumptionItem.setColor(valueColor);
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_refurling_trip;
    }

    /**
     * Order matters here. context must exist before initItems, the record is loaded before
     * updateValues, and ready is set before any CAN frame is processed. The inflated root must
     * itself be a ViewDraw.
     */
    @Override
    public View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.page_clear, null, false);
        context = view.getContext();
        drawView = (ViewDraw) view;
        initItems();
        refreshRecord();
        ready = true;
        reloadSettings();
        updateValues();
        return view;
    }

    /**
     * The top eighth holds the title, and the rest is three equal rows split into halves. For h =
     * 480: titleHeight = 60 and rowHeight = 140.
     */
    @Override
    public void onLayoutSized(int w, int h, int oldw, int oldh) {
        float titleHeight = h / 8f;
        refuelingItem.setTop(0f);
        refuelingItem.setLeft(0f);
        refuelingItem.setWidth(w);
        refuelingItem.setHeight(titleHeight);

        float rowHeight = (h - titleHeight) / 3f;

        // Values sit at the top of rows one and two, at rowHeight and 2 * rowHeight, each half a
        // row tall. The left column holds range and time, and the right column, from w / 2, holds
        // fuel and consumption.
        rangeItem.setTop(rowHeight);
        rangeItem.setLeft(0);
        rangeItem.setWidth(w / 2f);
        rangeItem.setHeight(rowHeight / 2f);

        // Read after rangeItem is sized; the values below take it as their text size, the
        // captions half of it.
        int textSize = rangeItem.getTextSize();

        // Each caption starts 15 units below its value's bottom; for rowHeight 140 the range value
        // spans 140 to 210, so its caption starts at 225.
        tourDistanceItem.setTop(rangeItem.getBottom() + 15);
        tourDistanceItem.setLeft(0f);
        tourDistanceItem.setWidth(w / 2f);
        tourDistanceItem.setHeight(rowHeight / 2f);
        tourDistanceItem.setTextSize(textSize / 2);

        timeItem.setTop(rowHeight * 2f);
        timeItem.setLeft(0f);
        timeItem.setWidth(w / 2f);
        timeItem.setHeight(rowHeight / 2f);
        timeItem.setTextSize(textSize);

        tourTimeLabelItem.setTop(timeItem.getBottom() + 15);
        tourTimeLabelItem.setLeft(0f);
        tourTimeLabelItem.setWidth(w / 2f);
        tourTimeLabelItem.setHeight(rowHeight / 2f);
        tourTimeLabelItem.setTextSize(textSize / 2);

        fuelItem.setTop(rowHeight);
        fuelItem.setLeft(w / 2f);
        fuelItem.setWidth(w / 2f);
        fuelItem.setHeight(rowHeight / 2f);
        fuelItem.setTextSize(textSize);

        fuelLabelItem.setTop(fuelItem.getBottom() + 15);
        fuelLabelItem.setLeft(w / 2f);
        fuelLabelItem.setWidth(w / 2f);
        fuelLabelItem.setHeight(rowHeight / 2f);
        fuelLabelItem.setTextSize(textSize / 2);

        consumptionItem.setTop(rowHeight * 2f);
        consumptionItem.setLeft(w / 2f);
        consumptionItem.setWidth(w / 2f);
        consumptionItem.setHeight(rowHeight / 2f);
        consumptionItem.setTextSize(textSize);

        averageConsumptionItem.setTop(consumptionItem.getBottom() + 15);
        averageConsumptionItem.setLeft(w / 2f);
        averageConsumptionItem.setWidth(w / 2f);
        averageConsumptionItem.setHeight(rowHeight / 2f);
        averageConsumptionItem.setTextSize(textSize / 2);
    }

    /**
     * Frames are ignored until createView sets ready. Unit frames (1763) apply even without a
     * record. Fuel (896) and odometer (1539) frames update values only when a record exists, and
     * then any frame refreshes the display.
     */
    @Override
    public void onCanData(int canAddr, CanFrameParser canFrameParser) {
        if (isReady()) {
            if (canAddr == 1763) {
                applyUnits((ClimateSettings) canFrameParser);
            }
            if (tripRecord != null) {
                switch (canAddr) {
                    case 896:
                        // The live fuel level replaces the stored one. fuelUsed becomes level
                        // times fuelRate, and fuelLiters becomes the record's total times fuelRate
                        // minus that, the same quantity refreshRecord computes.
                        fuelUsed = ((VehicleStatus) canFrameParser).getFuelLevel() * fuelRate;
                        fuelLiters = (float) (tripRecord.getTotalValue() * fuelRate) - fuelUsed;
                        break;
                    case 1539:
                        // Range follows the live odometer. The casts in both cases rely on each
                        // address arriving with its own parser type; a mismatched one would throw
                        // ClassCastException.
                        range = ((Odometer) canFrameParser).getOdometer() - tripRecord.getOdometer();
                        break;
                }
                // Because this runs for every frame, the elapsed-time text keeps advancing as
                // frames arrive.
                updateValues();
            }
        }
    }

    /**
     * Paints all nine items at the positions onLayoutSized gave them.
     */
    @Override
    public void draw(Context c, Canvas canvas, Paint paint) {
        refuelingItem.draw(canvas, paint);
        rangeItem.draw(canvas, paint);
        tourDistanceItem.draw(canvas, paint);
        fuelItem.draw(canvas, paint);
        fuelLabelItem.draw(canvas, paint);
        timeItem.draw(canvas, paint);
        tourTimeLabelItem.draw(canvas, paint);
        consumptionItem.draw(canvas, paint);
        averageConsumptionItem.draw(canvas, paint);
    }

    /**
     * The receiver is registered and the record reloaded on setHidden(false), and unregistered on
     * setHidden(true). Unregistering a receiver that is not registered throws
     * IllegalArgumentException, which is swallowed here.
     */
    @Override
    public void setHidden(boolean hidden) {
        if (!hidden) {
            context.registerReceiver(refreshReceiver, new IntentFilter("tdg.ru.canbus.lancia.refueling_change"));
            refreshRecord();
        } else {
            try {
                context.unregisterReceiver(refreshReceiver);
            } catch (Exception ignore) {
            }
        }

        super.setHidden(hidden);
    }

    @Override
    public int getIconPressedRes() {
        return R.drawable.ic_refurling_trip_selected;
    }

    /**
     * Uses context and drawView, so it needs createView to have run; it sets both colors and
     * pushes them to every item.
     */
    @Override
    public void applyNightMode(boolean nightMode) {
        valueColor = ColorSchemePreferenceFragment.getTextColor(context, nightMode);
        labelColor = ColorSchemePreferenceFragment.getHotTextColor(context, nightMode);
        drawView.setNightMode(nightMode);
        applyColors();
    }

    @Override
    public int getFrameRate() {
        return 5;
    }

    /**
     * True while any of the nine text items reports itself dirty.
     */
    @Override
    public boolean isActive() {
        return refuelingItem.isDirty()
                || consumptionItem.isDirty()
                || averageConsumptionItem.isDirty()
                || timeItem.isDirty()
                || tourTimeLabelItem.isDirty()
                || fuelItem.isDirty()
                || fuelLabelItem.isDirty()
                || rangeItem.isDirty()
                || tourDistanceItem.isDirty();
    }

    @Override
    public ViewRenderer getRenderer() {
        return this;
    }

    /**
     * Calls before createView, while drawView is still null, do nothing.
     */
    @Override
    public void onShow() {
        if (drawView != null) {
            drawView.setInvalidateListener(this);
        }

    }

    /**
     * The receiver is registered only while the page is on screen, so this unregister may throw,
     * which is swallowed.
     */
    @Override
    public void release() {
        super.release();
        try {
            context.unregisterReceiver(refreshReceiver);
        } catch (Exception ignore) {
        }
    }

    /**
     * Reapplies units from stored car settings; a null result leaves the current suffixes.
     */
    @Override
    public void reloadSettings() {
        applyUnits(CarPreferenceFragment.loadSettings(context));
    }

    public boolean isReady() {
        return ready;
    }

}
