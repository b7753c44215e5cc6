package tdg.ru.canbus.lancia.common.dialogs;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.SnifferActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SnifferFolderAccessTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Root may read any real folder, so the folder here lies under a regular file: no one can
	// list or write it, and the picker's listing fails as it does for a folder without access.
	@Test
	public void folderWithoutAccessShowsNoAccessAndKeepsListing() throws Exception {
		SnifferActivity activity = Robolectric.buildActivity(SnifferActivity.class).setup().get();
		activity.findViewById(R.id.cc_write_log).performClick();
		GridView grid = (GridView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
		FileListAdapter adapter = (FileListAdapter) grid.getAdapter();
		int count = adapter.getCount();

		adapter.builder.currentPath = new File(tmp.newFile("plain"), "log").getPath();
		adapter.builder.loadFiles(adapter);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.no_access), ShadowToast.getTextOfLatestToast());
		assertEquals(count, adapter.getCount());
	}
}
