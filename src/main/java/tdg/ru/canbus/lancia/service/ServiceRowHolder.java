/*
 * Holds the looked-up views and the bound ServiceRecord for one service-list row, so the list code
 * can refill the row without calling findViewById again. It has no behaviour; every field is set
 * and read by the code that inflates and binds the row.
 */
package tdg.ru.canbus.lancia.service;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View lookup cache of one row_service row, stored as the tag of mainGroup.
 */
class ServiceRowHolder {
	ViewGroup refuelingVolumeGroup;
	ViewGroup serviceGroup;
	ViewGroup nextDistanceGroup;
	ViewGroup nextPeriodGroup;
	TextView refuelingVolumeText;
	TextView refuelingTotalText;
	TextView serviceNameText;
	TextView commentText;
	TextView maxDistanceText;
	TextView freeDistanceText;
	TextView maxPeriodText;
	TextView freePeriodText;
	TextView dateText;
	TextView odometerText;
	ImageView iconImage;
	ImageView alertIcon;
	ImageView geoIcon;
	View mainGroup;
	ServiceRecord record;
}
