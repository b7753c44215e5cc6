/*
 * Creates the SQLite table that holds service records and migrates older databases to schema
 * version 18.
 */
package tdg.ru.canbus.lancia.service;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import tdg.ru.canbus.lancia.service.db.DatabaseHelper;

public class ServicesDatabaseHelper extends DatabaseHelper {

	/**
	 * Version 18 decides which upgrade steps run when an older database file is opened.
	 */
	public ServicesDatabaseHelper(Context context) {
		super(context, "tdg.ru.canbus.travel", null, 18);		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE services(id INTEGER PRIMARY KEY,createdAt DATETIME,alert INTEGER,volume_type_id INTEGER,lon DOUBLE,lat DOUBLE,value DOUBLE,total_value DOUBLE,odometer INTEGER,odonometer_alert INTEGER,comment VARCHAR(100),last_sync_date DATETIME,alert_by_date INTEGER,alert_days INTEGER,alert_days_type INTEGER)");
	}

	/**
	 * From 11 upward the steps are cumulative: each block runs when oldVersion is below its
	 * number, so from 16 only the total_value and date-alert blocks run; below 11 all stored
	 * records are lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Versions before 11: drop the table and create it again
		if (oldVersion < 11) {
			db.execSQL("DROP TABLE IF EXISTS services");			
			onCreate(db);
		} else {
			
			// Adding odometer alert
			if (oldVersion < 12) {
				db.execSQL("ALTER TABLE services ADD COLUMN odonometer_alert INTEGER;");				
			}
			
			// Odometer alert defaults to -1
			if (oldVersion < 15) {
				// Overwrites every existing row with -1 when coming from below 15.
				db.execSQL("UPDATE services SET odonometer_alert = -1");
			}

			// Comments
			if (oldVersion < 16) {
				db.execSQL("ALTER TABLE services ADD COLUMN comment VARCHAR(100);");
			}
			
			// Total value
			if (oldVersion < 17) {
				db.execSQL("ALTER TABLE services ADD COLUMN total_value DOUBLE;");
				// Existing rows get 100 as their total value.
				db.execSQL("UPDATE services SET total_value = 100");
			}
			
			// Date alerts
			if (oldVersion < 18) {
				db.execSQL("ALTER TABLE services ADD COLUMN alert_by_date INTEGER;");
				db.execSQL("UPDATE services SET alert_by_date = 0");
				db.execSQL("ALTER TABLE services ADD COLUMN alert_days INTEGER;");
				db.execSQL("UPDATE services SET alert_days = 0");
				db.execSQL("ALTER TABLE services ADD COLUMN alert_days_type INTEGER;");
				db.execSQL("UPDATE services SET alert_days_type = 0");
			}
		}		
	}

	@Override
	public void createTables()
	{
		// Opens the database so that it exists with its schema, then closes the handle if it is
		// still open.
		SQLiteDatabase db = this.getReadableDatabase();

		if (db!=null && db.isOpen()) {
			db.close();
		}
	}
}
