/*
 * Exercises the service-record editor end to end: it fills fields and pickers, answers the
 * editor's confirmation dialogs, then checks what ServiceDao, ServiceItemStore and the refuelling
 * trip page hold. Each test starts the editor through open, with either a record-type extra for a
 * new record or a row-id extra for a stored one. click and answer idle the main looper after each
 * tap, so dialogs and saves complete before the next step. question reads the message of the
 * newest alert dialog, and only insists that the table holds exactly one record.
 */
package tdg.ru.canbus.lancia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tdg.ru.canbus.lancia.common.PeriodType;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;
import tdg.ru.canbus.lancia.resources.ServiceItemStore;
import tdg.ru.canbus.lancia.service.ServiceDao;
import tdg.ru.canbus.lancia.service.ServiceRecord;
import tdg.ru.canbus.lancia.trip.RefuelingTripPage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The editor sits behind the edition gate, so it is started directly with the extras the list
 * page puts.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceItemEditorActivityTest {
	private Context context;
	private ServiceDao dao;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// A new ServiceDao for each test over the application context; the tests read back through
		// it whatever the editor wrote.
		dao = new ServiceDao(context);
	}

	private static ServiceItemEditorActivity open(String key, Number value) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ServiceItemEditorActivity.class);
		// The extra's Java type follows the argument: the row id from insertService arrives as a
		// long and the type ids as int literals, and putExtra keeps each as that type.
		if (value instanceof Long) intent.putExtra(key, value.longValue());
		else intent.putExtra(key, value.intValue());
		return Robolectric.buildActivity(ServiceItemEditorActivity.class, intent).setup().get();
	}

	private static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static void answer(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private String question() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private ServiceRecord only() {
		List all = dao.queryAll();
		assertEquals(1, all.size());
		return (ServiceRecord) all.get(0);
	}

	@Test
	public void addRefuelingWithPickersGeoAndVolumeThenTripPageShowsIt() {
		// The editor prefills a new record's odometer from this stored value, as the next
		// assertion shows.
		SensorPreferenceFragment.setLastOdometer(context, 52000);
		ServiceItemEditorActivity a = open(ServiceItemEditorActivity.EXTRA_TYPE_ID, 1);
		assertEquals("52000", text(a, R.id.ref_edt_odometer));

		click(a, R.id.ref_edt_btn_date);
		DatePickerDialog date = (DatePickerDialog) ((DialogFragment) a.getFragmentManager()
				.findFragmentByTag(a.getString(R.string.date))).getDialog();
		// DatePicker months are zero-based, so month 2 appears as 03 in the saved date text.
		date.updateDate(2024, 2, 15);
		answer(date, DialogInterface.BUTTON_POSITIVE);
		click(a, R.id.ref_edt_btn_time);
		TimePickerDialog time = (TimePickerDialog) ((DialogFragment) a.getFragmentManager()
				.findFragmentByTag(a.getString(R.string.time))).getDialog();
		time.updateTime(8, 30);
		answer(time, DialogInterface.BUTTON_POSITIVE);

		SensorPreferenceFragment.setLatitude(context, 45.25f);
		SensorPreferenceFragment.setLongitude(context, 9.5f);
		// The geo button copies the coordinates just stored in SensorPreferenceFragment, and the
		// saved record carries them.
		click(a, R.id.ref_edt_btn_get_geo);
		type(a, R.id.ref_edt_volume, "30");
		type(a, R.id.ref_edt_comment, "Shell");
		click(a, R.id.ref_edt_btn_save);
		// no steps are stored for refuelling yet, so the question comes; "No" saves the record only
		assertEquals(a.getString(R.string.confirm_update_step), question());
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());

		// The stored volume is a share of the tank: 30 / 60 * 100 = 50.
		ServiceRecord r = only();
		assertEquals(1, r.getVolumeTypeId());
		assertEquals(50.0, r.getVolume(), 0);  // 30 l of a 60 l tank
		assertEquals(52000, r.getOdometer());
		assertEquals(45.25, r.getLat(), 1e-6);
		assertEquals(9.5, r.getLon(), 1e-6);
		assertEquals("Shell", r.getComment());
		assertTrue(r.getDateText(), r.getDateText().startsWith("2024-03-15 08:30"));
		// Saving a refuelling also sends a refueling_change broadcast; the check scans every
		// broadcast that the shadow application recorded.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "tdg.ru.canbus.lancia.refueling_change".equals(i.getAction())));

		// Moving the stored odometer to 52150 puts it 150 km past the refuelling at 52000, which
		// gives the trip page a distance to show.
		SensorPreferenceFragment.setLastOdometer(context, 52150);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		RefuelingTripPage trip = new RefuelingTripPage();
		trip.createView(host.getLayoutInflater());
		// The page needs a size before drawing; 2000 x 1200 matches the bitmap below.
		trip.onLayoutSized(2000, 1200, 0, 0);
		final List<String> drawn = new ArrayList<>();
		// The anonymous Canvas overrides both drawText overloads, so every string the page draws
		// is collected whichever overload it uses.
		trip.draw(host, new Canvas(Bitmap.createBitmap(2000, 1200, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}

			@Override
			public void drawText(String text, int start, int end, float x, float y, Paint paint) {
				drawn.add(text.substring(start, end));
			}
		}, new Paint());
		// Passes if any drawn string begins with the 150 km distance followed by a space.
		assertTrue(drawn.toString(), drawn.stream().anyMatch(s -> s.startsWith("150 ")));
	}

	@Test
	public void openedRecordSavesAsUpdateCancelKeepsItDeleteAsksFirst() {
		// Stores a type-5 record directly, so the editor can open an existing row by its id.
		ServiceRecord stored = new ServiceRecord(5);
		stored.setOdometer(40000);
		stored.setDistanceAlert(10000);
		long id = dao.insertService(stored);

		ServiceItemEditorActivity a = open(ServiceItemEditorActivity.EXTRA_RFE_ID, id);
		assertEquals("10000", text(a, R.id.ref_edt_distance_alert_value));
		type(a, R.id.ref_edt_comment, "not saved");
		// Cancel finishes without writing, so the typed comment never reaches the table and the
		// stored comment stays empty.
		click(a, R.id.ref_edt_cancel_button);
		assertTrue(a.isFinishing());
		assertEquals("", only().getComment());

		a = open(ServiceItemEditorActivity.EXTRA_RFE_ID, id);
		type(a, R.id.ref_edt_odometer, "41000");
		click(a, R.id.ref_edt_btn_save);
		// Answering No declines the step update but still saves the record in place: the row id is
		// unchanged and only one row exists.
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(id, only().getRowId());
		assertEquals(41000, only().getOdometer());

		a = open(ServiceItemEditorActivity.EXTRA_RFE_ID, id);
		click(a, R.id.ref_edt_btn_delete);
		assertEquals(a.getString(R.string.you_are_sure), question());
		// Declining the delete question leaves the activity open and the row in place; the second
		// attempt, answered Yes, removes the row and finishes.
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		assertEquals(id, only().getRowId());
		click(a, R.id.ref_edt_btn_delete);
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertTrue(dao.queryAll().isEmpty());
	}

	@Test
	public void yesStoresTypeStepsAndNextNewRecordStartsFromThem() {
		ServiceItemEditorActivity a = open(ServiceItemEditorActivity.EXTRA_TYPE_ID, 5);
		type(a, R.id.ref_edt_distance_alert_value, "15000");
		type(a, R.id.ref_edt_period_step, "6");
		click(a, R.id.ref_edt_period_type);
		// The period type is picked from a list dialog of PeriodType items; the loop looks up the
		// position of id 3 instead of assuming the list's order.
		AlertDialog periods = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter adapter = periods.getListView().getAdapter();
		int position = 0;
		while (((PeriodType) adapter.getItem(position)).getId() != 3) position++;
		shadowOf(periods).clickOnItem(position);
		click(a, R.id.ref_edt_btn_save);
		assertEquals(a.getString(R.string.confirm_update_step), question());
		// Yes stores the distance, the step and the period type as the defaults for service type
		// 5.
		answer(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals(15000, ServiceItemStore.getServiceDistance(context, 5));
		assertEquals(6, ServiceItemStore.getServicePeriodValue(context, 5));
		assertEquals(3, ServiceItemStore.getServicePeriodType(context, 5));

		// Keeps the newest dialog so a later check can show that the next save opened none.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		a = open(ServiceItemEditorActivity.EXTRA_TYPE_ID, 5);
		assertEquals("15000", text(a, R.id.ref_edt_distance_alert_value));
		assertEquals("6", text(a, R.id.ref_edt_period_step));
		// Period type 3 is shown with the label months.
		assertEquals("months", text(a, R.id.ref_edt_period_type));
		click(a, R.id.ref_edt_btn_save);
		// saved straight away, with the type's steps
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(a.isFinishing());
		// Both records, the one saved after Yes and the one saved straight away, carry the same
		// distance, step and period type.
		List all = dao.queryAll();
		assertEquals(2, all.size());
		for (Object o : all) {
			ServiceRecord r = (ServiceRecord) o;
			assertEquals(15000, r.getDistanceAlert());
			assertEquals(6, r.getAlertDays());
			assertEquals(3, r.getAlertDaysType());
		}
	}
}
