/*
 * Dialog button handler that passes the imported service records to ServiceDao.replaceAll with the
 * flag set to true. It uses the activity of the import listener's fragment.
 */
package tdg.ru.canbus.lancia.resources;

import android.content.DialogInterface;

import java.util.List;

import tdg.ru.canbus.lancia.service.ServiceDao;

class AddRecordsClickListener implements DialogInterface.OnClickListener {
	
	final ServiceImportDialogListener parent;
	final List items;
	
	AddRecordsClickListener(ServiceImportDialogListener parent, List items) {
		this.parent = parent;
		this.items = items;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		ServiceDao.replaceAll(parent.fragment.getActivity(), items, true);
	}
	
}
