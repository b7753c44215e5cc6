/*
 * Generic create, read, update and delete access to one table keyed by an "id" column, built on a
 * DatabaseHelper. Subclasses map records to and from rows through toContentValues and fromCursor.
 * Each write opens the writable database, runs one statement and closes it. Then, when an intent
 * action was given, it broadcasts the change with an "action" code: 0 delete, 1 insert, 2 update,
 * 3 delete all.
 */
package tdg.ru.canbus.lancia.service.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public abstract class EntityDao {
    /**
     * Concatenated directly into the SQL text by the queries below.
     */
    protected String tableName;

    private Context context;
    private DatabaseHelper dbHelper;
    /**
     * When null, no change broadcasts are sent.
     */
    private String intentAction;

    /**
     * @param dbHelper declares access to database.
     */
    protected EntityDao(Context context, DatabaseHelper dbHelper, String tableName, String intentAction) {
        this.intentAction = intentAction;
        this.context = context;
        this.dbHelper = dbHelper;
        this.tableName = tableName;
    }

    /**
     * The orderBy entries are pasted into the SQL as given, so they must be column expressions. A
     * null or empty array gives no ORDER BY.
     */
    public List queryAll(String... orderBy) {
        List result = new ArrayList();
        // With orderBy {"date DESC","id"} this builds "SELECT * FROM t ORDER BY  date DESC,  id";
        // SQLite accepts the extra spaces.
        String query = "SELECT * FROM " + tableName;
        if (null != orderBy && orderBy.length > 0) {
            query += " ORDER BY ";
            boolean first = true;
            for (String s : orderBy) {
                if (first) {
                    first = false;
                } else {
                    query += ", ";
                }
                query += " " + s;
            }
        }
        final SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery(query, null);
        // moveToFirst is false on an empty table, so an empty list is returned.
        if (cursor.moveToFirst()) {
            do {
                Record record = fromCursor(cursor);
                result.add(record);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return result;
    }

    public void deleteAll() {
        SQLiteDatabase sqLiteDatabase = getWritableDb();
        String sql = "delete from " + tableName;
        sqLiteDatabase.execSQL(sql);
        sqLiteDatabase.close();
        broadcast(3, null);
    }

    /**
     * putExtras runs before the action code is added. deleteAll and broadcastAction pass a null
     * record, so overrides must accept null.
     */
    protected void broadcast(int action, Record record) {
        if (null != intentAction) {
            final Intent changes = new Intent(intentAction);
            putExtras(record, changes);
            changes.putExtra("action", action);
            context.sendBroadcast(changes);
        }
    }

    public void deleteById(long rowId) {
        // Loaded before the delete so the broadcast can still carry the removed record's extras.
        Record record = findById(rowId);

        SQLiteDatabase db = getWritableDb();
        db.delete(tableName, "id" + " = ?", new String[]{String.valueOf(rowId)});
        db.close();
        broadcast(0, record);
    }

    public void update(Record record) {
        SQLiteDatabase db = getWritableDb();
        final ContentValues values = toContentValues(record);
        // Matches the row by record.getRowId(), so the record must have been inserted or loaded
        // first.
        db.update(tableName, values, "id" + " = ?", new String[]{String.valueOf(record.getRowId())});
        db.close();
        broadcast(2, record);
    }

    abstract public ContentValues toContentValues(Record record);

    /**
     * No extras by default; subclasses add record fields to the change intent.
     */
    protected void putExtras(Record record, Intent intent) {

    }

    public Record findById(long rowId) {
        SQLiteDatabase db = getReadableDb();
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " WHERE id = " + rowId, null);

        if (null != cursor)
            cursor.moveToFirst();
        Record record = fromCursor(cursor);
        if (null != cursor)
            cursor.close();
        return record;
    }

    abstract public Record fromCursor(Cursor cursor);

    public void recreateTable() {
        getDbHelper().createTables();
    }

    protected void broadcastAction(int action) {
        broadcast(action, null);
    }

    public long insert(Record record) {
        SQLiteDatabase db = getWritableDb();
        final ContentValues contentValues = toContentValues(record);
        // SQLiteDatabase.insert returns -1 on failure, and that value is then stored in the record
        // as its row id.
        final long rowId = db.insert(tableName, null, contentValues);
        record.setRowId(rowId);
        db.close();
        broadcast(1, record);
        return rowId;
    }

    protected Context getContext() {
        return context;
    }

    public DatabaseHelper getDbHelper() {
        return dbHelper;
    }

    public SQLiteDatabase getReadableDb() {
        return getDbHelper().getReadableDatabase();
    }

    public SQLiteDatabase getWritableDb() {
        return getDbHelper().getWritableDatabase();
    }
}
