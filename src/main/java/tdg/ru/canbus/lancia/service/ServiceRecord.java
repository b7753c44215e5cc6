/*
 * Holds one service entry as ServiceDao stores it and works out its alert state. A distance alert
 * is active when the type id is above 1, the alert flag is set and distanceAlert is positive. It
 * is due when less than 1000 remains to odometer plus distanceAlert. A date alert follows the same
 * type rule, needs alertByDate plus a positive day count and unit, and is due when fewer than 5
 * whole days remain before createdAt plus that period. The two flags come from the columns that
 * ServiceDao.recalculateAlerts sets, so only a type's newest row reports alerts.
 */
package tdg.ru.canbus.lancia.service;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import tdg.ru.canbus.lancia.common.ServiceType;
import tdg.ru.canbus.lancia.common.ServiceTypeAdapter;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;
import tdg.ru.canbus.lancia.service.db.Record;

public class ServiceRecord extends Record {
    private int volumeTypeId;
    private double volume;
    private double lat;
    private double lon;
    private int odometer;
    private int distanceAlert;
    private double totalValue;
    private int alertDaysType;
    private int alertDays;
    private String comment;
    private boolean alert;
    private boolean alertByDate;
    private String lastSyncDate;

    /**
     * New records are stamped with the current time and start with no distance or date alert.
     */
    public ServiceRecord() {
        super();
        setDateToNow();
        distanceAlert = 0;
        alertDays = 0;
        alertDaysType = 0;
    }

    public ServiceRecord(int volumeTypeId) {
        this();
        setVolumeTypeId(volumeTypeId);
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    public int getVolumeTypeId() {
        return volumeTypeId;
    }

    public void setVolumeTypeId(int volumeTypeId) {
        this.volumeTypeId = volumeTypeId;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public int getOdometer() {
        return odometer;
    }

    public void setOdometer(int odometer) {
        this.odometer = odometer;
    }

    public double getTotalValue() {
        return totalValue;
    }

    public void setTotalValue(double totalValue) {
        this.totalValue = totalValue;
    }

    public String getComment() {
        // Never returns null, and both setters also store an empty string for null.
        return comment == null ? "" : comment;
    }

    public void setComment(CharSequence value) {
        setComment(value == null ? "" : value.toString());
    }

    public void setComment(String comment) {
        this.comment = comment == null ? "" : comment;
    }

    public String getVolumeTypeName(Context context) {
        ServiceType serviceType = ServiceTypeAdapter.findServiceType(context, getVolumeTypeId());
        return serviceType == null ? null : serviceType.getName();
    }

    public void setCreatedAt(Calendar calendar) {
        setDate(calendar.getTime());
    }

    /**
     * Parses the stored date text with DateFormats.dateTimePattern, or with the compact export
     * pattern when a 'T' appears after the first character; returns null when the text cannot be
     * parsed.
     */
    public Date getCreatedAt() {
        try {
            String dateString = getDateText();
            SimpleDateFormat df = new SimpleDateFormat(DateFormats.dateTimePattern);
            if (dateString.indexOf("T") > 0)
                df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            return df.parse(dateString);
        } catch (Exception e) {
            return null;
        }
    }

    public int getDistanceAlert() {
        return distanceAlert;
    }

    public void setDistanceAlert(int distanceAlert) {
        this.distanceAlert = distanceAlert;
    }

    public boolean isDistanceAlertActive() {
        return getVolumeTypeId() > 1 && alert && getDistanceAlert() > 0;
    }

    public int getRemainingDistance(Context context) {
        int odometer = SensorPreferenceFragment.getLastOdometer(context);
        return getRemainingDistance(odometer);
    }

    public int getRemainingDistance(int odometer) {
        // Gives the distance left to the alert point, negative once it has been passed, or 0 when
        // the alert is inactive. For example, a record at 45000 with a 10000 alert, read at 54500,
        // gives 500 and so is due.
        return !isDistanceAlertActive() ? 0 : (this.odometer + distanceAlert) - odometer;
    }

    /**
     * Reads the last odometer through SensorPreferenceFragment, then applies the same under-1000
     * rule as the int overload.
     */
    public boolean isDistanceAlertDue(Context context) {
        if (isDistanceAlertActive())
            return getRemainingDistance(context) < 1000;
        return false;
    }

    /**
     * Adds alertDays to the creation date in the unit named by alertDaysType: 1 for days, 2 for
     * weeks, 3 for months, 4 for years. A unit above 4 leaves the creation date unchanged.
     */
    public Date getAlertDate() {
        if (!isDateAlertActive())
            return null;
        Calendar c = Calendar.getInstance();
        c.setTime(getCreatedAt());

        if (getAlertDaysType() == 1) {
            c.add(Calendar.DATE, getAlertDays());
        } else if (getAlertDaysType() == 2) {
            c.add(Calendar.DATE, getAlertDays() * 7);
        } else if (getAlertDaysType() == 3) {
            c.add(Calendar.MONTH, getAlertDays());
        } else if (getAlertDaysType() == 4) {
            c.add(Calendar.YEAR, getAlertDays());
        }
        return c.getTime();
    }

    /**
     * Gives whole days until the alert date, truncated toward zero by long division, so 4.9 days
     * gives 4 and a half day overdue gives 0. Long.MAX_VALUE when inactive keeps the record out of
     * any less-than test.
     */
    public long getDaysUntilAlert() {
        if (!isDateAlertActive())
            return Long.MAX_VALUE;
        Long time = getAlertDate().getTime();
        time = time - System.currentTimeMillis();
        return time / (24 * 60 * 60 * 1000L);
    }

    public boolean isDateAlertDue() {
        // Due when fewer than 5 whole days remain, which includes every overdue date.
        if (isDateAlertActive())
            return getDaysUntilAlert() < 5;
        return false;
    }

    public boolean isDateAlertActive() {
        return getVolumeTypeId() > 1 && alertByDate && getAlertDaysType() > 0 && getAlertDays() > 0;
    }

    public boolean isDistanceAlertDue(int odometer) {
        if (isDistanceAlertActive())
            return getRemainingDistance(odometer) < 1000;
        return false;
    }

    public int getAlertDays() {
        return alertDays;
    }

    public void setAlertDays(int alertDays) {
        this.alertDays = alertDays;
    }

    public int getAlertDaysType() {
        return alertDaysType;
    }

    public void setAlertDaysType(int alertDaysType) {
        this.alertDaysType = alertDaysType;
    }

    public void setAlertByDate(boolean alertByDate) {
        this.alertByDate = alertByDate;
    }

    public String getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(String lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    public void setAlert(boolean alert) {
        this.alert = alert;
    }
}
