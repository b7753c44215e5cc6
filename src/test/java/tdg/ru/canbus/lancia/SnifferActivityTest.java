/*
 * Checks the CAN sniffer screen: its table of frames, its log writer, and the debug-only entry in
 * MainActivity that opens it. A MonitorSender, created before each test and destroyed after it,
 * publishes frames through frame, which idles the main looper so the screen has updated. open
 * builds the activity and idles once more. cell reads the table as rows of TextViews, with the id
 * in column 0 and the payload bytes in the columns after it.
 */
package tdg.ru.canbus.lancia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import tdg.ru.canbus.lancia.monitor.MonitorSender;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnifferActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private MonitorSender sender;

	@Before
	public void createSender() {
		sender = new MonitorSender(RuntimeEnvironment.getApplication());
	}

	@After
	public void destroySender() {
		// Destroyed after every test so that no sender outlives the test that created it.
		sender.destroy();
	}

	private void frame(int id, String value) {
		sender.publishValue(id, value);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SnifferActivity open() {
		SnifferActivity activity = Robolectric.buildActivity(SnifferActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static TextView cell(SnifferActivity activity, int row, int column) {
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.cm_test_items);
		return (TextView) ((ViewGroup) rows.getChildAt(row)).getChildAt(column);
	}

	@Test
	public void tableShowsRowPerIdMarksChangedBytesAndTapTogglesHighlight() {
		// A frame published before the screen opens still becomes the first row, ahead of 0x380,
		// which is published afterwards.
		frame(0x180, "180 00 12 34");
		SnifferActivity activity = open();
		frame(0x380, "380 AA");
		ViewGroup rows = (ViewGroup) activity.findViewById(R.id.cm_test_items);
		assertEquals(2, rows.getChildCount());
		assertEquals("180", cell(activity, 0, 0).getText().toString());
		// Column 2 holds the second payload byte, so for "180 00 12 34" it is 12.
		assertEquals("12", cell(activity, 0, 2).getText().toString());
		assertEquals("AA", cell(activity, 1, 1).getText().toString());

		// A monitoring_posts broadcast for another id leaves the table at two rows.
		activity.sendBroadcast(new Intent("tdg.ru.canbus.lancia.can.monitoring_posts").putExtra("can_id", 0x381));
		frame(0x180, "180 00 13 34");
		assertEquals(2, rows.getChildCount());
		assertEquals("13", cell(activity, 0, 2).getText().toString());
		// The byte that changed from 12 to 13 turns red, while the unchanged first byte stays
		// white.
		assertEquals(Color.RED, cell(activity, 0, 2).getCurrentTextColor());
		assertEquals(Color.WHITE, cell(activity, 0, 1).getCurrentTextColor());

		// Tapping the id cell turns the whole row black, and a later change in that row stays
		// black rather than red; a second tap brings back white.
		cell(activity, 0, 0).performClick();
		assertEquals(Color.BLACK, cell(activity, 0, 2).getCurrentTextColor());
		frame(0x180, "180 01 13 34");
		assertEquals(Color.BLACK, cell(activity, 0, 1).getCurrentTextColor());
		cell(activity, 0, 0).performClick();
		assertEquals(Color.WHITE, cell(activity, 0, 1).getCurrentTextColor());
	}

	@Test
	public void writeLogStoresChosenFolderAppendsFramesAndSecondPressStops() throws Exception {
		File folder = tmp.newFolder("log").getAbsoluteFile();
		SnifferActivity activity = open();
		activity.findViewById(R.id.cc_write_log).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		GridView grid = (GridView) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0);
		List<File> steps = new ArrayList<File>();
		// Builds the path from the top-level folder down to the target by inserting each parent at
		// the front; the filesystem root, which has no parent, is left out.
		for (File f = folder; f.getParentFile() != null; f = f.getParentFile()) steps.add(0, f);
		for (File step : steps) {
			int position = 0;
			while (!step.equals(grid.getAdapter().getItem(position))) position++;
			grid.performItemClick(null, position, position);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(folder.getPath(), PreferenceManager.getDefaultSharedPreferences(activity)
				.getString(activity.getString(R.string.pref_sniffer_directory_key), null));
		assertEquals("Sniffer ON, directory SET", ShadowToast.getTextOfLatestToast());

		// Two identical frames are logged once, and the file takes its name from the id in
		// decimal: 0x180 = 384.
		frame(0x180, "180 00 12");
		frame(0x180, "180 00 12");
		frame(0x180, "180 00 13");
		File log = new File(folder, "384");
		// Records are split on carriage returns; each must be a timestamp of at least ten digits,
		// a semicolon and the raw frame text.
		String[] lines = new String(Files.readAllBytes(log.toPath()), "UTF-8").split("\r");
		assertEquals(2, lines.length);
		assertTrue(lines[0], lines[0].matches("\\d{10,};180 00 12"));
		assertTrue(lines[1], lines[1].matches("\\d{10,};180 00 13"));

		// A second press clears the stored directory and stops writing, so the later frame adds no
		// line to the file.
		activity.findViewById(R.id.cc_write_log).performClick();
		assertEquals("", ApplicationPreferenceFragment.getSnifferDirectory(activity));
		assertEquals("Sniffer OFF, directory clear", ShadowToast.getTextOfLatestToast());
		frame(0x180, "180 00 14");
		assertEquals(2, new String(Files.readAllBytes(log.toPath()), "UTF-8").split("\r").length);
	}

	@Test
	public void snifferMenuItemShowsOnlyInDebugModeAndOpensSniffer() {
		// The default uncaught-exception handler is saved here and restored in finally, so a
		// handler installed while MainActivity starts does not carry into other tests.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		try {
			MainActivity plain = Robolectric.buildActivity(MainActivity.class).setup().get();
			assertEquals(View.GONE, plain.findViewById(R.id.main_mnu_can_sniffer).getVisibility());

			// Debug mode is read when MainActivity is built, so a second activity is built after
			// the flag is committed.
			PreferenceManager.getDefaultSharedPreferences(plain).edit()
					.putBoolean(plain.getString(R.string.pref_debug_mode_state_key), true).commit();
			MainActivity debug = Robolectric.buildActivity(MainActivity.class).setup().get();
			View item = debug.findViewById(R.id.main_mnu_can_sniffer);
			assertEquals(View.VISIBLE, item.getVisibility());
			item.performClick();
			assertEquals(SnifferActivity.class.getName(),
					shadowOf(debug).getNextStartedActivity().getComponent().getClassName());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
