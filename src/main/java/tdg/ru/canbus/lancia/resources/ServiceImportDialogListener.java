/*
 * File-dialog callback for import. It reacts only to a confirmed file name. It reads records from
 * that XML file and then asks whether to replace or add them. The chosen button's listener does
 * the actual write, using the list read here.
 */
package tdg.ru.canbus.lancia.resources;

import android.support.v7.app.AlertDialog;

import java.util.List;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.common.dialogs.SelectionCallback;
import tdg.ru.canbus.lancia.common.dialogs.SelectionResult;
import tdg.ru.canbus.lancia.service.ServiceDao;

class ServiceImportDialogListener implements SelectionCallback {

    final ServiceRefuelingPreferenceFragment fragment;

	ServiceImportDialogListener(ServiceRefuelingPreferenceFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPathConfirmed(String path, SelectionResult res) {
	}

	@Override
	public void onNameConfirmed(String name, SelectionResult res) {
		final List items = ServiceDao.importFromXml(name);
		// If nothing was read or the list is empty, the format error text is passed back through
		// res and no confirmation dialog opens.
		if (items == null || items.size() == 0) {
			res.setResult(true, fragment.getString(R.string.error_xml_format));
		} else {
            // Both action buttons share the same item list. Replace passes false and Add passes
            // true to ServiceDao.replaceAll. Cancel has no listener, so the dialog simply closes.
            new AlertDialog.Builder(fragment.getActivity())
            	 .setMessage(R.string.confirm_update_records)
                 .setNeutralButton(R.string.replace, new ReplaceRecordsClickListener(this, items))
                 .setPositiveButton(R.string.add, new AddRecordsClickListener(this, items))
                 .setNegativeButton(android.R.string.cancel, null)
                 .show();
		}
	}
	
}
