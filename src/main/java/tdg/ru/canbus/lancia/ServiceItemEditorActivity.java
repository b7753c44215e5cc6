/*
 * Editor for a single service record, opened either for an existing row or for a new record of a
 * given type. Type id 1 shows a fuel-volume field. Higher type ids show distance and period alert
 * fields whose defaults are kept per type in ServiceItemStore. The text fields are parsed on every
 * edit by afterTextChanged, which copies valid values into serviceItem and enables or disables
 * Save. Saving may first ask whether to store changed alert values as the type's defaults. The
 * record is then inserted or updated through ServiceDao and the activity finishes.
 */
package tdg.ru.canbus.lancia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

import tdg.ru.canbus.lancia.common.DateUtils;
import tdg.ru.canbus.lancia.common.PeriodType;
import tdg.ru.canbus.lancia.common.PeriodTypeAdapter;
import tdg.ru.canbus.lancia.common.ServiceType;
import tdg.ru.canbus.lancia.common.ServiceTypeAdapter;
import tdg.ru.canbus.lancia.common.dialogs.DatePickerFragment;
import tdg.ru.canbus.lancia.common.dialogs.TimePickerFragment;
import tdg.ru.canbus.lancia.resources.ColorSchemePreferenceFragment;
import tdg.ru.canbus.lancia.resources.SensorPreferenceFragment;
import tdg.ru.canbus.lancia.resources.ServiceItemStore;
import tdg.ru.canbus.lancia.service.ServiceDao;
import tdg.ru.canbus.lancia.service.ServiceRecord;

public class ServiceItemEditorActivity extends Activity implements
		TextWatcher, View.OnClickListener {

	/**
	 * Extra naming the long row id of a record to edit; checked before EXTRA_TYPE_ID in onCreate.
	 */
	public static String EXTRA_RFE_ID = "rfeid";
	/**
	 * Extra naming the int type id for a new record.
	 */
	public static String EXTRA_TYPE_ID = "typeid";

	ServiceRecord serviceItem;
	TextView itemTypeView;
	TextView periodTypeView;

	EditText periodStepEdit;
	EditText distanceAlertEdit;

	PeriodTypeAdapter periodTypes;
    /**
     * Read from the "isNightMode" extra and used only to pick the background colour.
     */
    private boolean nightMode;

	/**
	 * Ids of 0 or below give -1 ("no default"), as does resolvePeriodStep.
	 * resolvePeriodType gives 0 instead.
	 */
	final int resolveDistanceStep(int id) {
		return (id > 0) ? ServiceItemStore.getServiceDistance(this, id) : -1;
	}

	final int resolvePeriodStep(int id) {
		return (id > 0) ? ServiceItemStore.getServicePeriodValue(this, id) : -1;
	}

	private void confirmDelete() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// "Yes" hands off to DeleteConfirmListener; "No" has no listener, so the dialog just
		// closes.
		builder.setMessage(R.string.you_are_sure)
				.setPositiveButton("Yes", new DeleteConfirmListener(this))
				.setNegativeButton("No", null).show();
	}

	final int resolvePeriodType(int id) {
		return (id > 0) ? ServiceItemStore.getServicePeriodType(this, id) : 0;
	}

	private EditText latEdit;
	private EditText lonEdit;
	private EditText commentEdit;
	private EditText odometerEdit;
	private EditText volumeEdit;

	private ServiceTypeAdapter itemTypes;

	/**
	 * Writes the record into the edit fields. It runs in onCreate before the text watchers are
	 * attached, and again after the geo button, when each setText fires afterTextChanged.
	 */
	private void fillFields() {
		try {
			commentEdit.setText(serviceItem.getComment());
			odometerEdit.setText(String.format("%s", serviceItem.getOdometer()));
			// Volume is stored as a percentage of the tank volume
			volumeEdit.setText(String.format(Locale.getDefault(), "%.2f",
					serviceItem.getVolume()
							* SensorPreferenceFragment.getMaxTankVolume(this) / 100.0)
					.replace(',', '.'));
			lonEdit.setText(String.format(Locale.getDefault(), "%.6f",
					serviceItem.getLon()).replace(',', '.'));
			latEdit.setText(String.format(Locale.getDefault(), "%.6f",
					serviceItem.getLat()).replace(',', '.'));

			// Only type ids above 1 carry alert settings. Saved rows (rowId > 0) use their own
			// values, and new ones take the stored per-type defaults into the record too.
			if (serviceItem.getVolumeTypeId() > 1) {
				ServiceType serviceType = itemTypes.findById(serviceItem
						.getVolumeTypeId());
				if (null != serviceType) {
					itemTypeView.setText(serviceType.getName());
				}

				int step = resolveDistanceStep(serviceItem.getVolumeTypeId());
				if (serviceItem.getRowId() > 0) {
					step = serviceItem.getDistanceAlert();
				}
				distanceAlertEdit.setText(String.valueOf(step));
				serviceItem.setDistanceAlert(step);

				int pstep = resolvePeriodStep(serviceItem.getVolumeTypeId());
				if (serviceItem.getRowId() > 0) {
					pstep = serviceItem.getAlertDays();
				}
				periodStepEdit.setText(String.valueOf(pstep));
				serviceItem.setAlertDays(pstep);

				int ptype = resolvePeriodType(serviceItem.getVolumeTypeId());
				if (serviceItem.getRowId() > 0) {
					ptype = serviceItem.getAlertDaysType();
				}

				// A type of 0 leaves the record's period type as onCreate set it; for a new record
				// that is 1.
				if (ptype > 0) {
					PeriodType period = periodTypes.findById(ptype);
					periodTypeView.setText(period.getName());
					serviceItem.setAlertDaysType(ptype);
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Date and time shown in the pickers; month is zero-based as in Calendar. updateDateTimeViews
	 * copies them into the record.
	 */
	int year;
	int month;
	int day;

	int hour;
	int minute;

	/**
	 * If any alert value differs from the stored default for this type, the save waits for
	 * confirmation. "Yes" stores the values as the type's defaults and saves, "No" saves the
	 * record only.
	 */
	private void confirmSave() {
		// Type ids of 0 or below skip the comparison and save directly. For example, a type whose
		// stored distance default is 10000 while the record holds 15000 opens the dialog.
		if (serviceItem.getVolumeTypeId() > 0) {
			if (
			(resolveDistanceStep(serviceItem.getVolumeTypeId()) != serviceItem
					.getDistanceAlert())
					|| (resolvePeriodStep(serviceItem.getVolumeTypeId()) != serviceItem
							.getAlertDays())
					|| (resolvePeriodType(serviceItem.getVolumeTypeId()) != serviceItem
							.getAlertDaysType())) {

				DialogInterface.OnClickListener dialogClickListener = new ServiceDialogClickListener(this);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.confirm_update_step)
						.setPositiveButton(android.R.string.yes,
								dialogClickListener)
						.setNegativeButton(android.R.string.no,
								dialogClickListener).show();

				// The save is then left to the dialog listener; nothing is saved on this path
				// until a button is pressed.
				return;
			}
		}
		saveItem();
	}

	final void saveItem() {
		ServiceDao rfeDao = new ServiceDao(this);
		// Rows with an id of 0 or below have never been stored, so they are inserted; any other
		// row is updated.
		if (serviceItem.getRowId() <= 0) {
			rfeDao.insertService(serviceItem);
		} else {
			rfeDao.updateService(serviceItem);
		}
		rfeDao.recreateTable();
		finish();
	}

	final void saveDistanceAlert() {
		// Stores the record's alert distance as the default for its type, which
		// resolveDistanceStep reads back.
		ServiceItemStore.setServiceDistance(this,
				serviceItem.getVolumeTypeId(), serviceItem.getDistanceAlert());
	}

	final void saveStepAlerts() {
		// Stores both the period value and the period type as the type's defaults, read back by
		// resolvePeriodStep and resolvePeriodType.
		ServiceItemStore.setServicePeriodValue(this,
				serviceItem.getVolumeTypeId(), serviceItem.getAlertDays());
		ServiceItemStore.setServicePeriodType(this,
				serviceItem.getVolumeTypeId(), serviceItem.getAlertDaysType());
	}

	private void refreshGeoFromSensor() {
		serviceItem.setLon(SensorPreferenceFragment.getLongitude(this));
		// The null checks matter because onCreate calls this for new records before the edit
		// fields are looked up.
		if (null != lonEdit) {
			lonEdit.setText(String.format(Locale.getDefault(), "%.6f",
					serviceItem.getLon()).replace(',', '.'));
		}

		serviceItem.setLat(SensorPreferenceFragment.getLatitude(this));
		if (null != latEdit) {
			latEdit.setText(String.format(Locale.getDefault(), "%.6f",
					serviceItem.getLat()).replace(',', '.'));
		}
	}

	private TimePickerDialog.OnTimeSetListener timeListener = new ServiceTimeSetListener(this);

	private DatePickerDialog.OnDateSetListener dateListener = new ServiceDateSetListener(
            ServiceItemEditorActivity.this);

	public void updateDateTimeViews() {
		Calendar cal = Calendar.getInstance();
		// Only year to minute are set, so seconds and milliseconds keep the current time from
		// getInstance.
		cal.set(year, month, day, hour, minute);
		((TextView) findViewById(R.id.ref_edt_btn_date)).setText(DateUtils
				.formatDate(this, cal.getTime()));
		((TextView) findViewById(R.id.ref_edt_btn_time)).setText(DateUtils
				.formatWith(cal.getTime(), "HH:mm"));

		// The shown date also becomes the record's creation time.
		serviceItem.setCreatedAt(cal);
	}

	@Override
	public void afterTextChanged(Editable s) {
		double lat, lon, volume;
		int odometer, distanceStep, periodStep;
		// Every numeric field must parse. An empty field gives NumberFormatException, and a null
		// text reaches parseDouble or parseInt as null, which also throws. Either way Save is
		// disabled and the record keeps its previous values.
		try {
			Editable latText = latEdit.getText();
			lat = Double.parseDouble(latText == null ? null : latText.toString());
			Editable lonText = lonEdit.getText();
			lon = Double.parseDouble(lonText == null ? null : lonText.toString());

			Editable volumeText = volumeEdit.getText();
			volume = Double.parseDouble(volumeText == null ? null : volumeText
					.toString());

			Editable odometerText = odometerEdit.getText();
			odometer = Integer.parseInt(odometerText == null ? null
					: odometerText.toString());

			distanceStep = 0;
			periodStep = 0;
			// Only types above 1 read the alert fields; for other types both alerts are written as
			// 0.
			if (serviceItem.getVolumeTypeId() > 1) {
				Editable distanceText = distanceAlertEdit.getText();
				distanceStep = Integer
						.parseInt(TextUtils.isEmpty(distanceText) ? null
								: distanceText.toString());

				Editable periodText = periodStepEdit.getText();
				periodStep = Integer
						.parseInt(TextUtils.isEmpty(periodText) ? null : periodText
								.toString());
			}

			saveButton.setEnabled(true);
		} catch (Exception ex) {
			saveButton.setEnabled(false);
			return;
		}

		serviceItem.setComment(commentEdit.getText());
		serviceItem.setOdometer(odometer);
		serviceItem.setDistanceAlert(distanceStep);
		serviceItem.setAlertDays(periodStep);
		serviceItem.setLat(lat);
		serviceItem.setLon(lon);
		// Converts litres back to a truncated percentage: 31 litres of a 60-litre tank is 3100/60
		// = 51.67, stored as 51.
		serviceItem.setVolume((int) ((100 * volume) / SensorPreferenceFragment
				.getMaxTankVolume(this)));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ref_edt_cancel_button:
			finish();
			break;

		case R.id.ref_edt_btn_show_map:
			if (null != serviceItem) {
				// Locale.ENGLISH keeps a decimal point in the geo URI whatever the device locale.
				String geoUri = String.format(Locale.ENGLISH, "geo:%f,%f",
						serviceItem.getLat(), serviceItem.getLon());

				startActivity(new Intent(android.content.Intent.ACTION_VIEW,
						Uri.parse(geoUri)));
			}
			break;

		case R.id.ref_edt_btn_save:
			confirmSave();
			break;

		case R.id.ref_edt_btn_delete:
			confirmDelete();
			break;

		case R.id.ref_edt_item_type:
			AlertDialog.Builder ad = new AlertDialog.Builder(this);
			ad.setTitle(R.string.add);
			ad.setAdapter(itemTypes, new ServiceItemSelectListener(this));
			ad.show();
			break;

		case R.id.ref_edt_btn_date:
			Bundle date_args = new Bundle();
			date_args.putInt("year", year);
			date_args.putInt("month", month);
			date_args.putInt("day", day);
			DatePickerFragment date_dialog = new DatePickerFragment();
			date_dialog.setArguments(date_args);
			date_dialog.setDateSetListener(dateListener);
			date_dialog.show(getFragmentManager(), getString(R.string.date));
			break;

		case R.id.ref_edt_btn_time:
			Bundle time_args = new Bundle();
			time_args.putInt("hour", hour);
			time_args.putInt("minute", minute);
			TimePickerFragment time_dialog = new TimePickerFragment();
			time_dialog.setArguments(time_args);
			time_dialog.setTimeSetListener(this.timeListener);
			time_dialog.show(getFragmentManager(), getString(R.string.time));
			break;

		case R.id.ref_edt_period_type:
			ad = new AlertDialog.Builder(this);
			ad.setTitle(R.string.period_type);
			ad.setAdapter(periodTypes, new ServiceListSelectListener(this));
			ad.show();
			break;

		case R.id.ref_edt_btn_get_geo:
			// For a new record, fillFields also resets the alert fields to the type's stored
			// defaults.
			refreshGeoFromSensor();
			fillFields();
			break;

		}
	}

	private View saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        nightMode=getIntent().getBooleanExtra("isNightMode",false);

		// Asks for a location broadcast before the sensor position is read for a new record.
		sendBroadcast(new Intent(
				"tdg.ru.canbus.lancia.gps.location.get"));

		itemTypes = ServiceTypeAdapter
				.createServiceAdapter(this, false);

		periodTypes = PeriodTypeAdapter
				.createPeriodAdapter(this);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_editor_service_item);

        findViewById(R.id.edit_dialog_background_style).setBackgroundColor(ColorSchemePreferenceFragment.getBackgroundColor(this,nightMode));

		findViewById(R.id.ref_edt_cancel_button).setOnClickListener(this);

		Bundle extra = getIntent().getExtras();
		if (extra == null) {
			// An intent with no extras, or with neither recognised key, closes the editor at once.
			finish();
		} else {
			int typeId = 0;
			// New records start at period type 1 until fillFields applies the type's stored default.
			// Existing rows take theirs from the record.
			int ptype=1;
			if (extra.containsKey(EXTRA_RFE_ID)) {
				long rfeId = extra.getLong(EXTRA_RFE_ID);
				ServiceDao rfeDao = new ServiceDao(this);
				serviceItem = (ServiceRecord) rfeDao.findById(rfeId);
				// recreateTable follows each ServiceDao use here, as it does in saveItem.
				rfeDao.recreateTable();
				if (serviceItem == null) {
					finish();
					return;
				}
				typeId = serviceItem.getVolumeTypeId();
                ptype=serviceItem.getAlertDaysType();
			} else if (extra.containsKey(EXTRA_TYPE_ID)) {
				typeId = extra.getInt(EXTRA_TYPE_ID);
				serviceItem = new ServiceRecord(typeId);
				serviceItem.setOdometer(SensorPreferenceFragment
						.getLastOdometer(this));
				refreshGeoFromSensor();
				// A record that has not been saved yet cannot be deleted.
				findViewById(R.id.ref_edt_btn_delete).setVisibility(View.GONE);
			} else {
				finish();
				return;
			}

			findViewById(R.id.ref_pnl_period_step).setVisibility(View.INVISIBLE);
			findViewById(R.id.ref_pnl_distance_step).setVisibility(
					View.INVISIBLE);
			findViewById(R.id.ref_pnl_item_type).setVisibility(View.GONE);

			findViewById(R.id.ref_pnl_fuel_volume).setVisibility(View.GONE);

			// Type 1 shows only the fuel volume; types above 1 show the alert and item-type
			// panels. Type 0 or below leaves all of them hidden.
			if (typeId == 1) {
				findViewById(R.id.ref_pnl_fuel_volume).setVisibility(
						View.VISIBLE);
			} else if (typeId > 1) {
				findViewById(R.id.ref_pnl_period_step).setVisibility(
						View.VISIBLE);

				findViewById(R.id.ref_pnl_distance_step).setVisibility(
						View.VISIBLE);

				findViewById(R.id.ref_pnl_item_type).setVisibility(
						View.VISIBLE);

				serviceItem.setVolumeTypeId(typeId);
                serviceItem.setAlertDaysType(ptype);
			}

			Calendar cal = Calendar.getInstance();
			cal.setTime(serviceItem.getCreatedAt());
			year = cal.get(Calendar.YEAR);
			month = cal.get(Calendar.MONTH);
			day = cal.get(Calendar.DAY_OF_MONTH);
			hour = cal.get(Calendar.HOUR_OF_DAY);
			minute = cal.get(Calendar.MINUTE);

			updateDateTimeViews();

			itemTypeView = (TextView) findViewById(R.id.ref_edt_item_type);
			itemTypeView.setOnClickListener(this);

			periodTypeView = (TextView) findViewById(R.id.ref_edt_period_type);
			periodTypeView.setOnClickListener(this);

			periodStepEdit = (EditText) findViewById(R.id.ref_edt_period_step);
			latEdit = (EditText) findViewById(R.id.ref_edt_lat);
			lonEdit = (EditText) findViewById(R.id.ref_edt_lon);
			odometerEdit = (EditText) findViewById(R.id.ref_edt_odometer);
			commentEdit = (EditText) findViewById(R.id.ref_edt_comment);
			volumeEdit = (EditText) findViewById(R.id.ref_edt_volume);
			distanceAlertEdit = (EditText) findViewById(R.id.ref_edt_distance_alert_value);

			// Looked up before the watchers are attached, since afterTextChanged enables and
			// disables it.
			saveButton = findViewById(R.id.ref_edt_btn_save);

			// Fields are filled before the watchers are attached, so this first fill does not run
			// afterTextChanged.
			fillFields();

			periodStepEdit.addTextChangedListener(this);
			commentEdit.addTextChangedListener(this);
			odometerEdit.addTextChangedListener(this);
			volumeEdit.addTextChangedListener(this);
			latEdit.addTextChangedListener(this);
			lonEdit.addTextChangedListener(this);
			distanceAlertEdit.addTextChangedListener(this);

			findViewById(R.id.ref_edt_btn_date).setOnClickListener(this);
			findViewById(R.id.ref_edt_btn_time).setOnClickListener(this);
			findViewById(R.id.ref_edt_btn_get_geo).setOnClickListener(this);
			findViewById(R.id.ref_edt_btn_delete).setOnClickListener(this);
			findViewById(R.id.ref_edt_btn_show_map).setOnClickListener(this);
			saveButton.setOnClickListener(this);
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
}
