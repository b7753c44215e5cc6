/*
 * File-dialog callback for export. When a directory path is confirmed, ServiceDao writes the
 * records to it as XML using the fragment's activity. A confirmed name is ignored.
 */
package tdg.ru.canbus.lancia.resources;

import tdg.ru.canbus.lancia.common.dialogs.SelectionCallback;
import tdg.ru.canbus.lancia.common.dialogs.SelectionResult;
import tdg.ru.canbus.lancia.service.ServiceDao;

class ServiceExportDialogListener implements SelectionCallback {

    final ServiceRefuelingPreferenceFragment fragment;

	ServiceExportDialogListener(ServiceRefuelingPreferenceFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onPathConfirmed(String path, SelectionResult res) {
		ServiceDao.exportToXml(fragment.getActivity(), path);
	}

	@Override
	public void onNameConfirmed(String name, SelectionResult res) {
	}
	
}
