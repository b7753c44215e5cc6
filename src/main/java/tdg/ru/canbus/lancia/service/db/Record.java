/*
 * Base for database rows. It holds the row id that EntityDao.insert assigns and a date kept as
 * text, formatted with DateFormats.dateTimePattern in the default locale.
 */
package tdg.ru.canbus.lancia.service.db;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tdg.ru.canbus.lancia.service.DateFormats;

public abstract class Record {
    /**
     * 0 until set; insert assigns the database id and update uses it to find the row.
     */
    private long rowId;
    private String dateText;

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public void setDate(Date date) {
        final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(DateFormats.dateTimePattern, Locale.getDefault());
        setDateText(dateTimeFormat.format(date));
    }

    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    public String getDateText() {
        return this.dateText;
    }

    public long getRowId() {
        return this.rowId;
    }

    public void setDateToNow() {
        setDate(new Date());
    }
}
