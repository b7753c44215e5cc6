/*
 * Dialog handler that clears trip A or B. On the positive button it copies the page's climate
 * settings, marks the chosen trip for reset and sends the status. It then refreshes the page's
 * trip data and replays it through onCanData under that trip's CAN id. Other buttons do nothing.
 */
package tdg.ru.canbus.lancia.trip;

import android.content.DialogInterface;
import android.widget.Toast;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.ClimateSettingsSender;
import tdg.ru.canbus.lancia.climate.TripComputer;
import tdg.ru.canbus.lancia.climate.TripComputerVariant;

class TripClearListener implements DialogInterface.OnClickListener {
	final TripSlot trip;

	final SavedTripPage owner;

	TripClearListener(SavedTripPage page, TripSlot trip) {
		this.owner = page;
		this.trip = trip;
	}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
            {
                ClimateSettingsSender sender = ClimateSettingsSender.copyFrom(owner.climateSettings);
                if (trip == TripSlot.TRIP_A) sender.markResetTripA();
                else sender.markResetTripB();

                sender.sendStatus(owner.context);

                owner.tripData.update();

                if (trip == TripSlot.TRIP_A) {
                    // The cast must match the slot: trip A expects tripData to be a TripComputer
                    // and trip B a TripComputerVariant, otherwise a ClassCastException follows.
                    owner.onCanData(0x643, (TripComputer)owner.tripData);
                } else {
                    owner.onCanData(0x663, (TripComputerVariant)owner.tripData);
                }

                Toast.makeText(owner.context, owner.context.getString(R.string.cleared), Toast.LENGTH_LONG).show();
                owner.clearButton.setEnabled(false);
                break;
            }
        }
    }
}
