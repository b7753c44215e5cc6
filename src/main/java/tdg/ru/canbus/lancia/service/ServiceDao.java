/*
 * Stores service records in the "services" SQLite table through EntityDao, keeps per-type alert
 * flags current, and moves records to and from XML files. Inserts and updates made through this
 * class, and deletes of a row that existed, run recalculateAlerts. That method clears the alert
 * and alert_by_date flags for each type and sets them again only on that type's newest row, so
 * callers never write those flags themselves. getAlertsSorted and getActiveAlerts read the flags
 * back and rank rows by how soon a distance or date alert falls due, and getActiveAlerts also
 * filters with ServiceRecord's due checks. importFromXml reads the format that exportToXml writes,
 * and replaceAll stores such a list.
 */
package tdg.ru.canbus.lancia.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;
import tdg.ru.canbus.lancia.service.db.EntityDao;
import tdg.ru.canbus.lancia.service.db.Record;

public class ServiceDao extends EntityDao {

    public ServiceDao(Context context) {
        this(context, new ServicesDatabaseHelper(context));
    }

    /**
     * Lets a caller supply its own database helper instead of a new ServicesDatabaseHelper.
     */
    protected ServiceDao(Context context, ServicesDatabaseHelper servicesDatabaseHelper) {
        // The table name "services" matches the raw SQL below, which names the table directly
        // rather than asking the base class for it.
        super(context, servicesDatabaseHelper, "services", "tdg.ru.canbus.lancia.refueling_change");
    }

    /**
     * Replaces or extends the table with the given list, whose elements must all be ServiceRecord
     * or the cast throws ClassCastException. Each element goes through insertService, so alerts
     * are recalculated once per record; with keepData true the existing rows stay and the new ones
     * are added.
     */
    public static void replaceAll(Context context, List data, boolean keepData) {
        ServiceDao servicesDao = new ServiceDao(context);
        if(!keepData)
            servicesDao.deleteAll();

        for (int i = 0; i < data.size(); i++) {
            ServiceRecord record = (ServiceRecord) data.get(i);
            servicesDao.insertService(record);
        }
    }

    /**
     * Writes every record to timestamp + ".xml" in the path folder and returns false when the
     * table is empty or any step throws. The file is opened for append, so an existing file with
     * the same name is extended.
     */
    public static boolean exportToXml(Context context, String path) {
        ServiceDao servicesDao = new ServiceDao(context);
        List data = servicesDao.queryAll();

        if (data.size() == 0)
            return false;

        try {
            // The export timestamp and the file name come from two separate Date instances, so
            // they can differ by a second if the clock ticks between them.
            Date date = Calendar.getInstance().getTime();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);

            String fileName = new File(path, format.format(new Date()) + ".xml").getPath();
            FileOutputStream fos = new FileOutputStream(fileName, true);
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

            Document document = dBuilder.newDocument();
            Element items = document.createElement("items");
            items.setAttribute("exported", format.format(date));

            document.appendChild(items);
            // Each record becomes one item element, and CreateAt uses the same compact pattern so
            // importFromXml can parse it back.
            for (Object aData : data) {
                ServiceRecord record = (ServiceRecord) aData;

                Element item = document.createElement("item");
                items.appendChild(item);

                item.setAttribute("Name", record.getVolumeTypeName(context));
                item.setAttribute("CreateAt", format.format(record.getCreatedAt()));
                item.setAttribute("TId", String.valueOf(record.getVolumeTypeId()));
                // SId carries the row id so importFromXml can set it back on the record.
                item.setAttribute("SId", String.valueOf(record.getRowId()));
                item.setAttribute("Odometer", String.valueOf(record.getOdometer()));

                Element comment = document.createElement("Comment");
                item.appendChild(comment);
                comment.setTextContent(record.getComment());

                Element location = document.createElement("Location");
                item.appendChild(location);

                location.setAttribute("Lat", String.valueOf(record.getLat()));
                location.setAttribute("Lon", String.valueOf(record.getLon()));

                // Rows with type id 1 carry Volume and InTank in a Refueling element. Other types
                // instead get alert elements, written only when their values are positive, which
                // matches the optional parsing in importFromXml.
                if (record.getVolumeTypeId() == 1) {
                    Element refuel = document.createElement("Refueling");
                    item.appendChild(refuel);
                    refuel.setAttribute("Volume", String.valueOf(record.getVolume()));
                    refuel.setAttribute("InTank", String.valueOf(record.getTotalValue()));
                } else {
                    if (record.getDistanceAlert() > 0) {
                        Element distance = document.createElement("DistanceAlert");
                        item.appendChild(distance);
                        distance.setAttribute("Value", String.valueOf(record.getDistanceAlert()));
                    }

                    // A days alert needs both a count and a unit type; for example Value 3 with
                    // Type 2 comes back as three weeks through ServiceRecord.getAlertDate.
                    if (record.getAlertDays() > 0 && record.getAlertDaysType() > 0) {
                        Element days = document.createElement("DaysAlert");
                        item.appendChild(days);
                        days.setAttribute("Value", String.valueOf(record.getAlertDays()));
                        days.setAttribute("Type", String.valueOf(record.getAlertDaysType()));
                    }
                }

            }

            // The DOM is serialized to a string first, then appended through a writer on the
            // stream's file descriptor.
            DOMSource source = new DOMSource(document);
            StringWriter writer = new StringWriter();
            StreamResult result = new StreamResult(writer);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            transformer.transform(source, result);

            FileWriter fw = new FileWriter(fos.getFD());
            fw.append(writer.toString());
            fw.flush();
            fw.close();
            return true;
        } catch (Exception ignored) {
        }
        // Reached only after an exception in the try block; the error is dropped and false is
        // returned.
        return false;
    }

    /**
     * Parses an export file back into ServiceRecord objects without storing them. It returns null
     * when the file is malformed or any value fails to parse. A file whose items element holds
     * only whitespace yields an empty list rather than null.
     */
    public static List importFromXml(String fileName) {
        List data = new ArrayList();
        try {
            File file = new File(fileName);

            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            try {
                // refuse DOCTYPE declarations so no external entities are resolved
                dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(file);
            doc.getDocumentElement().normalize();
            // Exactly one items element must exist anywhere in the document; zero or several give
            // null.
            NodeList nList = doc.getElementsByTagName("items");
            if (nList.getLength() != 1)
                return null;

            // Only direct children count. Text nodes such as indentation are skipped below, and
            // every child element is read as an item whatever its tag.
            nList = nList.item(0).getChildNodes();
            if (nList.getLength() == 0)
                return null;

            for (int i = 0; i < nList.getLength(); i++) {
                Node nNode = nList.item(i);
                if (nNode.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                Element eElement = (Element) nNode;

                ServiceRecord item = new ServiceRecord();
                NamedNodeMap attributes = eElement.getAttributes();

                // A missing required attribute makes getNamedItem return null, and the exception
                // from getValue ends the whole import with null.
                item.setDate(new SimpleDateFormat("yyyyMMdd'T'HHmmss").parse(((Attr) attributes.getNamedItem("CreateAt")).getValue()));
                item.setVolumeTypeId(Integer.parseInt(((Attr) attributes.getNamedItem("TId")).getValue()));
                item.setRowId(Long.parseLong(((Attr) attributes.getNamedItem("SId")).getValue()));
                item.setOdometer(Integer.parseInt(((Attr) attributes.getNamedItem("Odometer")).getValue()));

                // getElementsByTagName searches all descendants of the item. More than one Comment
                // rejects the file, and the text is taken only when the element has exactly one
                // child node.
                NodeList comment = eElement.getElementsByTagName("Comment");
                if (comment.getLength() > 1)
                    return null;
                comment = comment.item(0).getChildNodes();
                if (comment.getLength() == 1)
                    item.setComment(comment.item(0).getNodeValue().trim());

                // Location is required exactly once per item.
                NodeList location = eElement.getElementsByTagName("Location");
                if (location.getLength() != 1)
                    return null;

                attributes = location.item(0).getAttributes();
                item.setLat(Double.parseDouble(((Attr) attributes.getNamedItem("Lat")).getValue()));
                item.setLon(Double.parseDouble(((Attr) attributes.getNamedItem("Lon")).getValue()));

                // Mirrors the export: type 1 needs exactly one Refueling element, while other
                // types accept zero or one DistanceAlert and DaysAlert and keep the constructor's
                // zeros when they are absent.
                if (item.getVolumeTypeId() == 1) {
                    location = eElement.getElementsByTagName("Refueling");
                    if (location.getLength() != 1)
                        return null;

                    attributes = location.item(0).getAttributes();
                    item.setVolume(Double.parseDouble(((Attr) attributes.getNamedItem("Volume")).getValue()));
                    item.setTotalValue(Double.parseDouble(((Attr) attributes.getNamedItem("InTank")).getValue()));
                } else {
                    location = eElement.getElementsByTagName("DistanceAlert");
                    if (location.getLength() > 1)
                        return null;

                    if (location.getLength() == 1)
                        item.setDistanceAlert(Integer.parseInt(((Attr) location.item(0).getAttributes().getNamedItem("Value")).getValue()));

                    location = eElement.getElementsByTagName("DaysAlert");
                    if (location.getLength() > 1) {
                        return null;
                    }

                    if (location.getLength() == 1) {
                        attributes = location.item(0).getAttributes();
                        item.setAlertDays(Integer.parseInt(((Attr) attributes.getNamedItem("Value")).getValue()));
                        item.setAlertDaysType(Integer.parseInt(((Attr) attributes.getNamedItem("Type")).getValue()));
                    }
                }

                data.add(item);
            }
            return data;
        } catch (Exception ignored) {
            return null;
        }
    }

    //recalculates alert service records
    private void recalculateAlerts() {
        // For each volume type, clears both alert flags and sets them again on only the newest
        // row, ordered by createdAt, then odometer, then id, all descending. A flag is set only
        // when that row has a positive distance alert or days value, so at most one row per type
        // carries each flag.
        SQLiteDatabase database = getWritableDb();

        Cursor serviceCursor = database.rawQuery("SELECT DISTINCT volume_type_id FROM services", null);
        if (serviceCursor.moveToFirst()) {
            do {
                int typeId = serviceCursor.getInt(0);

                // Clearing first is what stops older rows of a type from keeping a flag after a
                // newer row is added or the newest one is removed.
                database.execSQL("UPDATE services SET alert = 0 WHERE alert != 0 AND volume_type_id = " + typeId);
                database.execSQL("UPDATE services SET alert_by_date = 0 WHERE alert_by_date != 0 AND volume_type_id = " + typeId);

                Cursor innerCursor = database.rawQuery("SELECT id FROM services WHERE volume_type_id = " + typeId + " ORDER BY  createdAt DESC, odometer DESC, id DESC", null);
                if (innerCursor.moveToFirst()) {
                    int id = innerCursor.getInt(0);
                    database.execSQL("UPDATE services SET alert = 1 WHERE odonometer_alert > 0 AND id = " + id);
                    database.execSQL("UPDATE services SET alert_by_date = 1 WHERE alert_days > 0 AND id = " + id);
                }
                innerCursor.close();
            } while (serviceCursor.moveToNext());
        }
        serviceCursor.close();

        database.close();

        broadcastAction(2);
    }

    /**
     * Inserts through EntityDao, then recalculates alerts so the new row takes over the flags if
     * it is the newest of its type; returns the id from the base insert.
     */
    public long insertService(ServiceRecord record) {
        long id = super.insert(record);
        recalculateAlerts();
        return id;
    }

    /**
     * Returns rows of the given types, or all rows when no types are given, with flagged alerts
     * first and the nearest due next. The sort key is the smaller of the remaining distance in
     * thousands and the remaining days, with 999999 for an inactive part. For example, at odometer
     * 50000 a row at 45000 with a 10000 alert scores 5.0, which ranks ahead of a date alert 12
     * days away. Ties fall back to odometer descending.
     */
    public List getAlertsSorted(int odometer, int... volumeTypes) {
        List data = new ArrayList();

        String where = "";
        // Types are joined with OR, so types 2 and 5 give WHERE volume_type_id = 2 or
        // volume_type_id = 5.
        if(volumeTypes != null) {
            for (int type : volumeTypes) {
                if (TextUtils.isEmpty(where))
                    where = " WHERE volume_type_id = " + type;
                else
                    where += " or volume_type_id = " + type;
            }
        }
        // The date part adds the period to createdAt as a SQLite date modifier, multiplying by 7
        // for type 2 so weeks become days; type 2 with 3 gives '+21 day', and type 3 with 6 gives
        // '+6 months'.
        String sql = "SELECT * FROM services " + where + " ORDER BY " +
                "CASE WHEN alert = 1 AND odonometer_alert > 0 OR alert_by_date = 1 AND alert_days > 0 AND alert_days_type > 0 THEN 1 ELSE 2 END ASC, " +
                "MIN(" +
                "CASE WHEN alert = 1 AND odonometer_alert > 0 THEN ((odometer + odonometer_alert) - " + odometer + ") / CAST(1000 as float) ELSE 999999 END, " +
                "CASE WHEN alert_by_date = 1 AND alert_days > 0 THEN julianday(date(createdAt, ('+' || (CASE WHEN alert_days_type = 2 THEN 7 ELSE 1 END * alert_days) || (CASE alert_days_type WHEN 1 THEN ' day' WHEN 2 THEN ' day' WHEN 3 THEN ' months' WHEN 4 THEN ' years' END)))) - julianday('now') ELSE 999999 END" +
                "), odometer DESC";
        Cursor cursor = getReadableDb().rawQuery(sql, null);

        if (cursor.moveToFirst()) {
            do {
                data.add(readRecord(cursor));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return data;
    }

    /**
     * Returns flagged rows of the given types that are due now, meaning under 1000 from the
     * distance alert point or fewer than 5 days from the alert date, per ServiceRecord's checks.
     * The query is capped at 50 rows before this filter runs, so a due row ranked beyond the first
     * 50 is not returned.
     */
    public List getActiveAlerts(int... typeCodes) {
        StringBuffer typesStringBuffer = null;
        // Codes are joined into a comma list for IN; with no codes typesStringBuffer stays null
        // and no type filter is added.
        for(int code : typeCodes) {
            if(typesStringBuffer == null) {
                typesStringBuffer = new StringBuffer();
            } else {
                typesStringBuffer.append(",");
            }
            typesStringBuffer.append(String.format("%s", code));
        }

        List data = new ArrayList();
        int odometer = SensorPreferenceFragment.getLastOdometer(getContext());

        String whereTypes = typesStringBuffer == null ? "" : " and volume_type_id in (" + typesStringBuffer.toString() + ") ";
        // The parentheses keep the OR inside the flag test, so the type filter applies to both
        // alert kinds.
        String whereDateAndDistance = " WHERE (" +
                "alert = 1 AND odonometer_alert > 0 " +
                "OR alert_by_date = 1 AND alert_days > 0 AND alert_days_type > 0" +
                ")" + whereTypes;
        String sql = "SELECT * FROM services" + whereDateAndDistance + " ORDER BY " +
                "CASE WHEN alert = 1 AND odonometer_alert > 0 OR alert_by_date = 1 AND alert_days > 0 AND alert_days_type > 0 THEN 1 ELSE 2 END ASC, " +
                "MIN(" +
                "CASE WHEN alert = 1 AND odonometer_alert > 0 THEN ((odometer + odonometer_alert) - " + odometer + ") / CAST(1000 as float) ELSE 999999 END, " +
                "CASE WHEN alert_by_date = 1 AND alert_days > 0 THEN julianday(date(createdAt, ('+' || (CASE WHEN alert_days_type = 2 THEN 7 ELSE 1 END * alert_days) || (CASE alert_days_type WHEN 1 THEN ' day' WHEN 2 THEN ' day' WHEN 3 THEN ' months' WHEN 4 THEN ' years' END)))) - julianday('now') ELSE 999999 END" +
                ") LIMIT 50";

        Cursor cursor = getReadableDb().rawQuery(sql, null);

        // The odometer is read again here for the due checks in Java; the SQL above uses it only
        // for ordering.
        odometer = SensorPreferenceFragment.getLastOdometer(getContext());
        if (cursor.moveToFirst()) {
            do {
                ServiceRecord record = readRecord(cursor);
                if(record.isDistanceAlertDue(odometer) || record.isDateAlertDue())
                    data.add(record);

            } while (cursor.moveToNext());
        }
        cursor.close();
        return data;
    }

    @Override
    public List queryAll(String... sort) {
        // With no sort terms, rows come newest first by the same keys recalculateAlerts uses to
        // pick a type's newest row.
        if (sort == null || sort.length == 0) {
            return super.queryAll("createdAt DESC", "odometer DESC", "id DESC");
        }
        return super.queryAll(sort);
    }

    /**
     * Picks the row of this type whose odometer plus distance alert is largest, counting a null
     * alert as 0; returns null when the type has no rows.
     */
    public ServiceRecord findByVolumeType(int type) {
        Cursor cursor = getReadableDb().rawQuery("SELECT * FROM services WHERE volume_type_id = " + type + " ORDER BY odometer + (case when odonometer_alert is null then 0 else odonometer_alert end) DESC LIMIT 1", null);
        ServiceRecord record = null;
        if (cursor != null && cursor.moveToFirst())
            record = readRecord(cursor);
        if (cursor != null)
            cursor.close();
        return record;
    }

    /**
     * Fills a ServiceRecord from the current cursor row by column name, mapping the value column
     * to volume and odonometer_alert to distanceAlert. An exception on any column stops the reads
     * and leaves the remaining fields at constructor defaults. The partly filled record is still
     * returned.
     */
    public ServiceRecord readRecord(Cursor cursor) {
        ServiceRecord record = new ServiceRecord();
        try {
            record.setVolumeTypeId(cursor.getInt(cursor.getColumnIndex("volume_type_id")));
            record.setLastSyncDate(cursor.getString(cursor.getColumnIndex("last_sync_date")));
            record.setAlert(cursor.getInt(cursor.getColumnIndex("alert")) == 1);
            record.setAlertByDate(cursor.getInt(cursor.getColumnIndex("alert_by_date")) == 1);
            record.setAlertDays(cursor.getInt(cursor.getColumnIndex("alert_days")));
            record.setAlertDaysType(cursor.getInt(cursor.getColumnIndex("alert_days_type")));
            record.setRowId(cursor.getInt(cursor.getColumnIndex("id")));
            record.setLon(cursor.getDouble(cursor.getColumnIndex("lon")));
            record.setLat(cursor.getDouble(cursor.getColumnIndex("lat")));
            record.setVolume(cursor.getDouble(cursor.getColumnIndex("value")));
            record.setTotalValue(cursor.getDouble(cursor.getColumnIndex("total_value")));
            record.setOdometer(cursor.getInt(cursor.getColumnIndex("odometer")));

            record.setDistanceAlert(cursor.getInt(cursor.getColumnIndex("odonometer_alert")));
            record.setDateText(cursor.getString(cursor.getColumnIndex("createdAt")));
            record.setComment(cursor.getString(cursor.getColumnIndex("comment")));
        } catch (Exception ignored) {
        }
        return record;
    }

    @Override
    public void deleteById(long rowId) {
        // The row is looked up before deleting so alerts are recalculated only when a row actually
        // existed.
        Record serviceRecord = findById(rowId);
        super.deleteById(rowId);
        if (serviceRecord != null)
            recalculateAlerts();
    }

    @Override
    public void update(Record record) {
        updateService((ServiceRecord) record);
    }

    @Override
    public ContentValues toContentValues(Record value) {
        return toContentValues((ServiceRecord) value);
    }

    /**
     * The id, alert and alert_by_date columns are not written here; the flags are set only by
     * recalculateAlerts after each insert or update.
     */
    public ContentValues toContentValues(ServiceRecord serviceRecord) {
        ContentValues values = new ContentValues();
        values.put("alert_days", serviceRecord.getAlertDays());
        values.put("alert_days_type", serviceRecord.getAlertDaysType());
        values.put("volume_type_id", serviceRecord.getVolumeTypeId());
        values.put("last_sync_date", serviceRecord.getLastSyncDate());
        values.put("createdAt", serviceRecord.getDateText());
        values.put("lon", serviceRecord.getLon());
        values.put("lat", serviceRecord.getLat());
        values.put("value", serviceRecord.getVolume());
        values.put("total_value", serviceRecord.getTotalValue());
        values.put("odometer", serviceRecord.getOdometer());
        values.put("odonometer_alert", serviceRecord.getDistanceAlert());
        values.put("comment", serviceRecord.getComment());
        return values;
    }

    @Override
    public Record fromCursor(Cursor cursor) {
        return readRecord(cursor);
    }

    @Override
    public long insert(Record record) {
        return insertService((ServiceRecord) record);
    }

    public void updateService(ServiceRecord serviceRecord) {
        super.update(serviceRecord);
        recalculateAlerts();
    }

    public void close() {
        getDbHelper().close();
    }
}
