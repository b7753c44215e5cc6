/*
 * Settings screen for the service and refuelling records. It has export and import entries and
 * static accessors for the refuelling list filter and the auto-save option. Both entries open a
 * file dialog rooted in the tdg.ru.canbus.lancia folder on external storage. Export lets the user
 * pick a directory and hands it to ServiceExportDialogListener. Import lets the user pick an XML
 * file and hands it to ServiceImportDialogListener.
 */
package tdg.ru.canbus.lancia.resources;

import android.content.Context;
import android.os.Environment;
import android.preference.Preference;

import java.io.File;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.dialogs.FileDialogBuilder;
import tdg.ru.canbus.lancia.common.dialogs.FileFilterMode;

public class ServiceRefuelingPreferenceFragment extends CommonPreferenceFragment implements Preference.OnPreferenceClickListener {

	@Override
	public int getPreferencesResource() {
		return R.xml.service_refueling_preference;
	}

	@Override
	protected void initPreferences() {
        findPreference(getString(R.string.pref_rs_export_key)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_rs_import_key)).setOnPreferenceClickListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals(getString(R.string.pref_rs_export_key))) {
            // The folder is created if it is missing, so the dialog has a starting directory. The
            // result of mkdir is not checked.
            final File path = new File(Environment.getExternalStorageDirectory(), "tdg.ru.canbus.lancia");
            if (!path.exists()) {
                path.mkdir();
            }
            final FileDialogBuilder builder = new FileDialogBuilder(getActivity());
            builder.setInitialPath(path.getPath() + "/");
            builder.setDirectoryIcon(R.drawable.fm_folder);
            // Directory-only mode, since export needs a target folder, not a file.
            builder.setFilterMode(FileFilterMode.directory);
            builder.setErrorMessage(getString(R.string.no_access));
            builder.setCallback(new ServiceExportDialogListener(this));
            builder.show();
		} else if (key.equals(getString(R.string.pref_rs_import_key))) {
            final File path = new File(Environment.getExternalStorageDirectory(), "tdg.ru.canbus.lancia");
            if (!path.exists()) {
                path.mkdir();
            }
            final FileDialogBuilder builder = new FileDialogBuilder(getActivity());
            builder.setInitialPath(path.getPath() + "/");
            builder.setDirectoryIcon(R.drawable.fm_folder);
            builder.setFileIcon(R.drawable.fm_file);
            builder.setFilterMode(FileFilterMode.all);
            // This is a regular expression: one or more characters followed by "xml". For example,
            // "a.xml" matches and "xml" alone does not.
            builder.setFileNameFilter(".+xml");
            builder.setCallback(new ServiceImportDialogListener(this));
            builder.show();
		}
		// Returns true for every key, so the click counts as handled even when it matches neither
		// entry.
		return true;
	}

	public static void setLastRefuelingFilter(final Context context, int value) {
		// Writes only when the value differs from the stored one, which defaults to 0.
		int intern = getLastRefuelingFilter(context);
		if (intern != value)
			setIntPref(context, R.string.pref_last_refueling_service_filter_key, value);
	}
	
	public static int getLastRefuelingFilter(final Context context) {
		return getIntPref(context, R.string.pref_last_refueling_service_filter_key, 0);
	}

	public static boolean isAutoSaveRefueling(final Context context) {
		return getBooleanPref(context, R.string.pref_auto_save_refueling_key, false);
	}
	
}
