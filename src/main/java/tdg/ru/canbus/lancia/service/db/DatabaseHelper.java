/*
 * SQLite open helper that leaves table creation to subclasses through createTables, which
 * EntityDao.recreateTable calls on demand.
 */
package tdg.ru.canbus.lancia.service.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseHelper extends SQLiteOpenHelper {
    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public abstract void createTables();
}
