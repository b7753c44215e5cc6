/*
 * Robolectric tests of RefuelingServicePage running over a real ServiceDao on the test activity's
 * database. setUp stores a last odometer of 50000 and inserts four records from different groups,
 * so each test starts from the same list. Rows are read back by asking the list's adapter for
 * their views. The first test checks row text, due marks, group badges and the group filter that
 * is kept between builds. The second checks the add dialog, the editor intents, and that a
 * database write reloads the list already on screen.
 */
package tdg.ru.canbus.lancia.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.ServiceItemEditorActivity;
import tdg.ru.canbus.lancia.common.drawitems.RSGroupButtonView;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;
import tdg.ru.canbus.lancia.trip.RefuelingServicePage;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The record list page sits behind the edition gate, so it is built directly, as TabPagerController
 * builds its pages.
 */
@RunWith(RobolectricTestRunner.class)
public class RefuelingServicePageTest {
	private Activity activity;
	private ServiceDao dao;
	private long oilId;

	/**
	 * Every record gets volume 50, whatever its type. The returned id is the one insertService
	 * assigns, and setUp keeps only the oil record's id.
	 */
	private long insert(int type, int odometer, int distance, int days, int daysType, String comment) {
		ServiceRecord r = new ServiceRecord(type);
		r.setOdometer(odometer);
		r.setDistanceAlert(distance);
		r.setAlertDays(days);
		r.setAlertDaysType(daysType);
		r.setVolume(50);
		r.setComment(comment);
		return dao.insertService(r);
	}

	@Before
	public void setUp() {
		// setup() runs the activity lifecycle, so its layout inflater and resources are ready for
		// createView.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		dao = new ServiceDao(activity);
		// Remaining distance is odometer plus distance alert minus this value. For oil that is
		// 40500 + 10000 - 50000 = 500, and for the filter 45000 + 20000 - 50000 = 15000.
		SensorPreferenceFragment.setLastOdometer(activity, 50000);
		oilId = insert(5, 40500, 10000, 0, 0, "oil");    // engine, 500 km left: due
		insert(6, 45000, 20000, 0, 0, "filter");         // filters, 15000 km left
		insert(28, 49000, 0, 1, 4, "insurance");         // other, a year left
		insert(1, 49500, 0, 0, 0, "fuel");               // refuelling, no alert
	}

	private View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a fresh row, so each call sees only the
		// state it sets itself.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsRecordsByUrgencyWithDueMarksAndGroupFilters() {
		RefuelingServicePage page = new RefuelingServicePage();
		View view = page.createView(activity.getLayoutInflater());
		ListView list = (ListView) view.findViewById(R.id.icr_refueling_list);

		// With no group filter all four records are listed, most urgent first, so the due oil
		// record is at position 0.
		assertEquals(4, list.getAdapter().getCount());
		View oil = row(list, 0);
		assertEquals("Engine oil", text(oil, R.id.rs_row_service_name));
		assertEquals("40500", text(oil, R.id.rs_row_odometer));
		assertEquals("oil", text(oil, R.id.rs_row_service_comment));
		assertEquals("10000", text(oil, R.id.rs_row_max_distance));
		assertEquals("500", text(oil, R.id.rs_row_free_distance));
		assertFalse(text(oil, R.id.rs_row_date).isEmpty());
		// Being due shows the alert icon and paints the remaining distance red; the filter row
		// below must undo both.
		assertEquals(View.VISIBLE, oil.findViewById(R.id.rs_row_alert_icon).getVisibility());
		assertEquals(Color.RED, ((TextView) oil.findViewById(R.id.rs_row_free_distance)).getCurrentTextColor());

		// the list hands the due row's view back for another record
		View filter = list.getAdapter().getView(1, oil, list);
		// Passing the oil row as convertView checks that a recycled row loses the icon and red
		// colour it had, not just that a fresh row lacks them.
		assertEquals("15000", text(filter, R.id.rs_row_free_distance));
		assertEquals(View.GONE, filter.findViewById(R.id.rs_row_alert_icon).getVisibility());
		assertFalse(Color.RED == ((TextView) filter.findViewById(R.id.rs_row_free_distance)).getCurrentTextColor());
		View insurance = row(list, 2);
		// The insurance record has one period of type 4 and no distance alert, so its period reads
		// in years and the next-distance panel is INVISIBLE rather than GONE.
		assertEquals("1 years", text(insurance, R.id.rs_row_max_period));
		assertEquals(View.INVISIBLE, insurance.findViewById(R.id.rs_row_pnl_next_distance_information).getVisibility());
		View fuel = row(list, 3);
		// A type 1 record is named with the refueling string and shows its volume field instead of
		// a service period.
		assertEquals(activity.getString(R.string.refueling), text(fuel, R.id.rs_row_service_name));
		assertEquals("30.0", text(fuel, R.id.rs_ref_row_volume));

		// badges count only due records of the group
		assertTrue(((RSGroupButtonView) view.findViewById(R.id.rs_btn_grp_engine)).hasAlerts());
		// The filter record does have a distance alert, but with 15000 km left it is not due, so
		// its group badge stays off.
		assertFalse(((RSGroupButtonView) view.findViewById(R.id.rs_btn_grp_filters)).hasAlerts());
		assertFalse(((RSGroupButtonView) view.findViewById(R.id.rs_btn_grp_other)).hasAlerts());

		// Clicking a group button narrows the list to that group's records; the list is looked up
		// again after the click before its rows are counted.
		view.findViewById(R.id.rs_btn_grp_filters).performClick();
		list = (ListView) view.findViewById(R.id.icr_refueling_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("filter", text(row(list, 0), R.id.rs_row_service_comment));
		// the filter is kept for the next time the page is built
		list = (ListView) new RefuelingServicePage().createView(activity.getLayoutInflater())
				.findViewById(R.id.icr_refueling_list);
		assertEquals(1, list.getAdapter().getCount());
		// The clear button drops the group filter, and all four records come back.
		view.findViewById(R.id.rs_btn_grp_clear).performClick();
		assertEquals(4, ((ListView) view.findViewById(R.id.icr_refueling_list)).getAdapter().getCount());
	}

	@Test
	public void addOpensEditorForPickedTypeRowOpensItAndWritesReloadTheList() {
		RefuelingServicePage page = new RefuelingServicePage();
		View view = page.createView(activity.getLayoutInflater());
		// The page is hidden and then shown before the add button is used, as when its tab comes
		// on screen.
		page.setHidden(true);
		page.setHidden(false); // the page comes on screen

		view.findViewById(R.id.rs_btn_add_new).performClick();
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter adapter = types.getListView().getAdapter();
		// The dialog's item ids are type ids, so the test searches for the position whose id is 7
		// instead of assuming one.
		int position = 0;
		while (adapter.getItemId(position) != 7) position++;
		shadowOf(types).clickOnItem(position);
		Intent editor = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(ServiceItemEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(7, editor.getIntExtra(ServiceItemEditorActivity.EXTRA_TYPE_ID, 0));

		ListView list = (ListView) view.findViewById(R.id.icr_refueling_list);
		// Position 0 is the oil record, so tapping its main group must send oilId to the editor.
		row(list, 0).findViewById(R.id.rs_row_main_group).performClick();
		editor = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(oilId, editor.getLongExtra(ServiceItemEditorActivity.EXTRA_RFE_ID, -1));

		ServiceRecord r = new ServiceRecord(7);
		r.setOdometer(49900);
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DATE, -1);
		r.setCreatedAt(when);
		dao.insertService(r);
		// Idling the main looper lets the page react to an insert made straight through the DAO.
		// No call on the page reloads it, yet the list grows from 4 to 5.
		shadowOf(getMainLooper()).idle();
		assertEquals(5, ((ListView) view.findViewById(R.id.icr_refueling_list)).getAdapter().getCount());
	}
}
