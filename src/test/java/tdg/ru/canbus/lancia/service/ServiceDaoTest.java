/*
 * Robolectric tests of ServiceDao on the application's database, and of backup export and import
 * in ServiceRefuelingPreferenceFragment. The DAO tests check four things: every insert, update and
 * delete sends a change broadcast; alert flags follow the newest record of each type; the right
 * records count as due; and reads close their cursors. The backup test drives the preference's
 * file picker dialogs by tapping grid entries. It compares the database before and after through
 * rows(), which flattens each record into one string.
 */
package tdg.ru.canbus.lancia.service;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.resources.MainPreferenceActivity;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;
import tdg.ru.canbus.lancia.resources.ServiceRefuelingPreferenceFragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceDaoTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final ServiceDao dao = new ServiceDao(context);

	/**
	 * Builds a record without saving it. Date text may be null when a test sets the creation time
	 * instead.
	 */
	private ServiceRecord record(int type, String date, int odometer, int distance, int days, int daysType) {
		ServiceRecord r = new ServiceRecord(type);
		r.setDateText(date);
		r.setOdometer(odometer);
		r.setDistanceAlert(distance);
		r.setAlertDays(days);
		r.setAlertDaysType(daysType);
		return r;
	}

	private ServiceRecord find(long id) {
		return (ServiceRecord) dao.findById(id);
	}

	/**
	 * Counts every refueling change broadcast recorded since the test began, so callers compare
	 * counts taken before and after a write.
	 */
	private long changes() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "tdg.ru.canbus.lancia.refueling_change".equals(i.getAction())).count();
	}

	@Test
	public void everyWriteBroadcastsAndOnlyNewestRecordOfTypeHoldsFlags() {
		// Both type 5 records have a distance alert, and this older one also has a date alert.
		// Once the newer one is saved only it keeps flags, and since it has no date period its
		// date flag stays off.
		ServiceRecord older = record(5, "2024-01-01 10:00:00", 10000, 10000, 6, 3);
		long olderId = dao.insertService(older);
		long other = dao.insertService(record(7, "2024-02-01 10:00:00", 15000, 30000, 0, 0));
		long sent = changes();
		assertTrue(sent > 0);
		long newer = dao.insertService(record(5, "2024-06-01 10:00:00", 20000, 10000, 0, 0));
		assertTrue(changes() > sent);
		assertFalse(find(olderId).isDistanceAlertActive());
		assertFalse(find(olderId).isDateAlertActive());
		assertTrue(find(newer).isDistanceAlertActive());
		assertFalse(find(newer).isDateAlertActive());
		// The type 7 record is the only one of its type, so writes to type 5 leave its flag set.
		assertTrue(find(other).isDistanceAlertActive());

		sent = changes();
		// Moving the older record's date past the newer one's makes it the newest of type 5. After
		// the update it holds both flags and the other record loses its distance flag.
		older.setDateText("2024-12-01 10:00:00");
		dao.updateService(older);
		assertTrue(changes() > sent);
		assertTrue(find(olderId).isDistanceAlertActive());
		assertTrue(find(olderId).isDateAlertActive());
		assertFalse(find(newer).isDistanceAlertActive());

		sent = changes();
		// Deleting the flag holder passes the distance flag back to the remaining type 5 record.
		dao.deleteById(olderId);
		assertTrue(changes() > sent);
		assertTrue(find(newer).isDistanceAlertActive());
	}

	@Test
	public void dueMeansUnder1000KmOrUnder5DaysLeft() {
		SensorPreferenceFragment.setLastOdometer(context, 50000);
		dao.insertService(record(5, "2024-01-01 10:00:00", 41000, 10000, 0, 0));  // 1000 km left
		dao.insertService(record(6, "2024-01-01 10:00:00", 41001, 9000, 0, 0));   // 1 km left
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -3);
		ServiceRecord week = record(7, null, 0, 0, 1, 2);                        // 4 days left
		week.setCreatedAt(c);
		dao.insertService(week);
		c.add(Calendar.DATE, -1);
		ServiceRecord days = record(8, null, 0, 0, 10, 1);                       // 6 days left
		days.setCreatedAt(c);
		dao.insertService(days);

		// Type 5 has 41000 + 10000 - 50000 = 1000 km left, which is not under 1000, so it is not
		// due. Type 6 has 41001 + 9000 - 50000 = 1 km, so it is due. Type 7 has one type-2 period
		// from three days ago, leaving 4 days, so it is due. Type 8 has 10 days from four days
		// ago, leaving 6, so it is not.
		assertEquals(0, dao.getActiveAlerts(5).size());
		assertEquals(1, dao.getActiveAlerts(6).size());
		assertEquals(1, dao.getActiveAlerts(7).size());
		assertEquals(0, dao.getActiveAlerts(8).size());
		// Without a type, the call returns the due records of all types: here the type 6 and type
		// 7 ones.
		assertEquals(2, dao.getActiveAlerts().size());
	}

	@Test
	public void readsKeepFractionalVolumesAndCloseTheirCursors() {
		ServicesDatabaseHelper helper = new ServicesDatabaseHelper(context);
		final List<Cursor> cursors = new ArrayList<>();
		// Reaches the helper's private open-params builder and installs a cursor factory that
		// records each cursor the database opens; that helper is then handed to the DAO.
		ReflectionHelpers.<SQLiteDatabase.OpenParams.Builder>getField(helper, "mOpenParamsBuilder")
				.setCursorFactory((db, driver, table, query) -> {
					Cursor cursor = new SQLiteCursor(driver, table, query);
					cursors.add(cursor);
					return cursor;
				});
		ServiceDao tracked = new ServiceDao(context, helper);
		ServiceRecord fuel = record(1, "2024-03-15 08:30:00", 52000, 0, 0, 0);
		fuel.setVolume(41.5);
		fuel.setTotalValue(87.25);
		long id = tracked.insertService(fuel);
		cursors.clear();  // only the reads below are counted

		ServiceRecord read = (ServiceRecord) tracked.findById(id);
		// A delta of 0 asks for exact values. Both 41.5 and 87.25 are exact in binary, so reading
		// them back must keep the fraction unchanged.
		assertEquals(41.5, read.getVolume(), 0);
		assertEquals(87.25, read.getTotalValue(), 0);
		assertEquals(1, tracked.queryAll().size());
		// findById and queryAll open one cursor each, and both must be closed by the time they
		// return.
		assertEquals(2, cursors.size());
		for (Cursor cursor : cursors) assertTrue(cursor.isClosed());
	}

	/**
	 * Depth-first search of the dialog's view tree that returns the first GridView found, or null.
	 */
	private static GridView grid(View v) {
		if (v instanceof GridView) return (GridView) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GridView g = grid(((ViewGroup) v).getChildAt(i));
				if (g != null) return g;
			}
		}
		return null;
	}

	/** Opens the file picker of the preference and taps the entry with this name. */
	private android.app.AlertDialog pick(ServiceRefuelingPreferenceFragment f, int key, String... names) {
		// Clicking the preference opens the picker, and each name is then tapped in turn, a folder
		// name opening that folder. The looper is idled after each tap so the grid lists the new
		// folder before the next lookup.
		f.onPreferenceClick(f.findPreference(f.getString(key)));
		android.app.AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		for (String name : names) {
			GridView grid = grid(picker.getWindow().getDecorView());
			int position = 0;
			while (!((File) grid.getItemAtPosition(position)).getName().equals(name)) position++;
			grid.performItemClick(null, position, position);
			shadowOf(getMainLooper()).idle();
		}
		return picker;
	}

	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		for (Object o : dao.queryAll()) {
			ServiceRecord r = (ServiceRecord) o;
			// Joins every stored field, so comparing two lists of these strings compares the whole
			// table content in queryAll's order.
			rows.add(r.getVolumeTypeId() + "|" + r.getDateText() + "|" + r.getOdometer() + "|" + r.getComment()
					+ "|" + r.getVolume() + "|" + r.getTotalValue() + "|" + r.getLat() + "|" + r.getLon()
					+ "|" + r.getDistanceAlert() + "|" + r.getAlertDays() + "|" + r.getAlertDaysType());
		}
		return rows;
	}

	private void importAnswer(ServiceRefuelingPreferenceFragment f, String file, int button) {
		// After the file is picked, a second dialog asks how to import. It is a support-library
		// AlertDialog, unlike the picker, and the given button answers it.
		pick(f, R.string.pref_rs_import_key, "backup", file);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		choice.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void exportToChosenFolderThenImportReplacesAddsOrCancelsAndRefusesMalformedFile() throws IOException {
		ServiceRecord fuel = record(1, "2024-03-15 08:30:00", 52000, 0, 0, 0);
		fuel.setVolume(50);
		fuel.setTotalValue(80);
		fuel.setLat(45.25);
		fuel.setLon(9.5);
		fuel.setComment("Shell");
		dao.insertService(fuel);
		ServiceRecord oil = record(5, "2024-01-02 09:00:00", 40000, 10000, 1, 4);
		oil.setComment("5W30");
		dao.insertService(oil);
		List<String> original = rows();

		// mkdirs must create the folder, so it cannot exist before the test. The picker has to
		// list it under the name that pick taps.
		File backup = new File(Environment.getExternalStorageDirectory(), "tdg.ru.canbus.lancia/backup");
		assertTrue(backup.mkdirs());
		// Showing only this fragment, without headers, makes it the first fragment in the
		// activity's fragment manager.
		Intent intent = new Intent(context, MainPreferenceActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, ServiceRefuelingPreferenceFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		Activity settings = Robolectric.buildActivity(MainPreferenceActivity.class, intent).setup().get();
		ServiceRefuelingPreferenceFragment f =
				(ServiceRefuelingPreferenceFragment) settings.getFragmentManager().getFragments().get(0);

		// Export enters the backup folder and confirms with the positive button, and exactly one
		// .xml file must appear there.
		android.app.AlertDialog picker = pick(f, R.string.pref_rs_export_key, "backup");
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		File[] exported = backup.listFiles();
		assertEquals(1, exported.length);
		assertTrue(exported[0].getName().endsWith(".xml"));

		// Import starts from one unrelated type 7 record so each answer shows its effect. Replace
		// drops it and restores the two exported rows, Add appends the two again for four, and
		// Cancel leaves four.
		dao.deleteAll();
		dao.insertService(record(7, "2024-05-05 10:00:00", 1, 0, 0, 0));
		importAnswer(f, exported[0].getName(), DialogInterface.BUTTON_NEUTRAL);   // Replace
		assertEquals(original, rows());
		importAnswer(f, exported[0].getName(), DialogInterface.BUTTON_POSITIVE);  // Add
		assertEquals(4, rows().size());
		importAnswer(f, exported[0].getName(), DialogInterface.BUTTON_NEGATIVE);  // Cancel
		assertEquals(4, rows().size());

		// one good item and one without its Location: the whole file is refused
		String xml = new String(java.nio.file.Files.readAllBytes(exported[0].toPath()), "UTF-8");
		FileWriter bad = new FileWriter(new File(backup, "bad.xml"));
		// Removing the first self-closing Location element leaves one item without it, while the
		// rest of the file stays as exported.
		bad.write(xml.replaceFirst("<Location[^>]*/>", ""));
		bad.close();
		List<String> before = rows();
		picker = pick(f, R.string.pref_rs_import_key, "backup", "bad.xml");
		// A refused file shows the format error as a toast and leaves the picker open; the rows
		// stay as they were before.
		assertEquals(settings.getString(R.string.error_xml_format), ShadowToast.getTextOfLatestToast());
		assertTrue(picker.isShowing());
		assertEquals(before, rows());
	}
}
