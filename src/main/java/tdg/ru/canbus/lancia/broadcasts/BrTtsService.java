/*
 * Turns monitored CAN frames into spoken announcements through TtsSpeaker: doors opened or closed,
 * parking brake state, seat belts fastened, and the outside temperature and fuel range once the
 * parking brake is released. Frames 992 and 1539 only cache the temperature and fuel range for
 * that later announcement. Frame 896 updates the shared doorState, which the door, parking-brake
 * and belt logic all read. A gear change to any non-neutral position, or a brake release, calls
 * resetAlertState, which clears the belt and door flags and asks MonitorSender for frames 922 and
 * 896 again. The receiver is enabled only while the TTS preference is on.
 */
package tdg.ru.canbus.lancia.broadcasts;

import android.content.Context;

import tdg.ru.canbus.lancia.R;
import tdg.ru.canbus.lancia.climate.CabinSensors;
import tdg.ru.canbus.lancia.climate.GearSelector;
import tdg.ru.canbus.lancia.climate.Odometer;
import tdg.ru.canbus.lancia.climate.SeatBelts;
import tdg.ru.canbus.lancia.climate.VehicleStatus;
import tdg.ru.canbus.lancia.common.IMonitoringReceiver;
import tdg.ru.canbus.lancia.common.TtsSpeaker;
import tdg.ru.canbus.lancia.monitor.MonitorSender;
import tdg.ru.canbus.lancia.resources.ApplicationPreferenceFragment;

public class BrTtsService extends IMonitoringReceiver {
	
	
	public BrTtsService(){		
	    super(-1000);		 
	}
	
	/**
	 * Starts as the neutral constant, so the first frame with any other position counts as a
	 * change and resets the alerts.
	 */
	private int gearPosition = R.integer.CanStateGearBoxPositionNeutral;
	/**
	 * Float.MIN_VALUE means no frame has arrived yet. announceParkingBrake skips a value while it
	 * still holds this sentinel.
	 */
	private float fuelLeft = Float.MIN_VALUE;
	private float overboardValue = Float.MIN_VALUE;
	/**
	 * Shared state: handleSeatBelts reads its parking-brake flag, and resetAlertState clears its
	 * door flags.
	 */
	private VehicleStatus doorState = new VehicleStatus();
	private SeatBelts beltState = new SeatBelts();
	private GearSelector gearState = new GearSelector();
	
	@Override
	protected boolean isEnabled(Context applicationContext) {
		return ApplicationPreferenceFragment.isTtsUse(applicationContext);
	}

	@Override
	protected int[] getMonitoredIds() {
		// These are the ids the switch in onMonitoredValue handles; any other id passes through it
		// without effect.
		return new int[]{992, 651, 922, 896, 1539};
	}

	@Override
	protected void onMonitoredValue(Context cntxt, int canId, String[] value) {	
		switch(canId){		
		case 651:
			updateGear(cntxt, value);
			break;
		case 896:
			// Doors are announced from this frame's marks before announceParkingBrake, which may
			// reset doorState.
			doorState.updateFrame(value);
			announceDoors(cntxt);
			announceParkingBrake(cntxt);
			break;
		case 922:
			handleSeatBelts(cntxt, value);
			break;
		case 992:
			// A fresh parser is made for each frame, and only the outside temperature is kept from
			// it.
			CabinSensors cabinSensors = new CabinSensors();
			cabinSensors.updateFrame(value);
			overboardValue = cabinSensors.getOutsideTemp();
			break;
		case 1539:
			Odometer odo = new Odometer();
			odo.updateFrame(value);
			fuelLeft = odo.getFuelRange();
			break;
		}
	}	
	
	private void updateGear(Context cntxt, String[] value) {
		gearState.updateFrame(value);
		// Only a change of position acts; repeated frames with the same gear do nothing.
		if(gearState.getGearPosition() != gearPosition) {
			gearPosition = gearState.getGearPosition();
			// Shifting into neutral only records the position; any other position re-arms the
			// alerts.
			if(gearPosition != R.integer.CanStateGearBoxPositionNeutral) {
				resetAlertState(cntxt);
			}
		}
	}	
	
	/**
	 * Функция реагирует на изменение состояния ремней безопасности.
	 */
	private void handleSeatBelts(Context applicationContext, String[] value) {
		
		// Если ручник затянут, то не тревожим пассажиров
		if(doorState.getParkingBrake()) return;
		
		// While the brake is applied, this line is never reached, so beltState keeps its values
		// from before the brake was set.
		beltState.updateFrame(value);
		
		// Speaks only when the driver belt has changed to fastened; unfastening is silent.
		if(beltState.isMarkedChanged(R.integer.CanDriverSeatBelt)) {
			if(beltState.getDriverBelt()) {
				// A null name is replaced by an empty string in the formatted phrase.
				String nameToYou = ApplicationPreferenceFragment.getTtsYouName(applicationContext);
				TtsSpeaker.speakSafely(applicationContext, 
						String.format(applicationContext.getString(R.string.tts_driver_seat_belt), nameToYou==null?"":nameToYou));
			}
		}
		if(beltState.isMarkedChanged(R.integer.CanPassengerSeatBelt)) {
			if(beltState.getPassengerBelt()) {
				TtsSpeaker.speakSafely(applicationContext, applicationContext.getString(R.string.tts_passenger_seat_belt));
			}
		}
	}
	
	private void resetAlertState(Context applicationContext) {
		// Forces belts and doors to unfastened and closed before fresh frames 922 and 896 are
		// requested.
		beltState.setDriverBelt(false);
		beltState.setPassengerBelt(false);
		// Сбрасываем флаги открытия дверей
		doorState.setBackDoor(false);
		doorState.setLeftBackDoor(false);
		doorState.setLeftFrontDoor(false);
		doorState.setRightBackDoor(false);
		doorState.setRightFrontDoor(false);
		doorState.reset();
	
		// Asks for frames 922 and 896 again, so the current belt and door state arrives against
		// the cleared flags.
		MonitorSender.requestMonitoring(applicationContext, new int[]{922,896});
	}
	
	/**
	 * Функция выводит сообщения об открытии или закрытии дверей.
	 */
	private void announceDoors(Context applicationContext) {
		
			// Changed side doors are split into two lists, so all openings are spoken as one
			// phrase and all closings as another. For example, if the left front door opens and
			// the right back door closes, one phrase names the left front door and the other names
			// the right back door. Each name is preceded by a space.
			StringBuilder bldClosed = new StringBuilder(), bldOpened = new StringBuilder();
			
			if(doorState.isMarkedChanged(R.integer.CanLeftFrontDoor)) {
				if(doorState.getLeftFrontDoor())
					bldOpened.append(" ").append(applicationContext.getString(R.string.tts_left_front_door));
				else
					bldClosed.append(" ").append(applicationContext.getString(R.string.tts_left_front_door));
			}
			if(doorState.isMarkedChanged(R.integer.CanRightFrontDoor)) {
				if(doorState.getRightFrontDoor())
					bldOpened.append(" ").append(applicationContext.getString(R.string.tts_right_front_door));
				else
					bldClosed.append(" ").append(applicationContext.getString(R.string.tts_right_front_door));
			}
			if(doorState.isMarkedChanged(R.integer.CanLeftBackDoor)) {
				if(doorState.getLeftBackDoor())
					bldOpened.append(" ").append(applicationContext.getString(R.string.tts_left_back_door));
				else
					bldClosed.append(" ").append(applicationContext.getString(R.string.tts_left_back_door));
			}
			if(doorState.isMarkedChanged(R.integer.CanRightBackDoor)) {
				if(doorState.getRightBackDoor())
					bldOpened.append(" ").append(applicationContext.getString(R.string.tts_right_back_door));
				else
					bldClosed.append(" ").append(applicationContext.getString(R.string.tts_right_back_door));
			}
			
			if(bldOpened.length() > 0) {
				TtsSpeaker.speakSafely(applicationContext, applicationContext.getString(R.string.tts_opened_door, bldOpened.toString()));
			}
			
			if(bldClosed.length() > 0) {
				TtsSpeaker.speakSafely(applicationContext, applicationContext.getString(R.string.tts_closed_door, bldClosed.toString()));
			}
			
			// The back door is announced separately, with its own phrases, after the side doors.
			if(doorState.isMarkedChanged(R.integer.CanBackDoor)) {
				if(doorState.getBackDoor()) {
					TtsSpeaker.speakSafely(applicationContext, applicationContext.getString(R.string.tts_back_door_opened));
				} else {
					TtsSpeaker.speakSafely(applicationContext, applicationContext.getString(R.string.tts_back_door_closed));	
				}
			}
	}
	
	private void announceParkingBrake(Context applicationContext) {
		// Nothing is said while the ignition is off.
		if(doorState.getIgnitionState() != R.integer.CanStatePositionIgnitionKeyOff) {
			if(doorState.isMarkedChanged(R.integer.CanParkingBrake)) {
				// The mark is cleared right after it is read, so this brake change is handled
				// once.
				doorState.clearMark(R.integer.CanParkingBrake);
				// The brake label is spoken first, then its state.
				TtsSpeaker.speak(applicationContext, applicationContext.getString(R.string.tts_parking_brake));
				if(doorState.getParkingBrake()) {
					TtsSpeaker.speakSafely(applicationContext, applicationContext.getString(R.string.tts_is_active));
				} else {
					TtsSpeaker.speakSafely(applicationContext, applicationContext.getString(R.string.tts_is_inactive));
					// Разрешить в дальнейшем оповещение об открытии дверей
					resetAlertState(applicationContext);
					// Если дополнительно включено оповещение о запасе хода, то
					// включаем оповещение по запасу хода, а именно расход топлива и
					// забортную температуру
					if(ApplicationPreferenceFragment.isTtsOther(applicationContext)) {
						// Each value is spoken only after its frame has arrived, and it is
						// truncated to an int; for example, -3.7 becomes -3.
						if(overboardValue != Float.MIN_VALUE) {
							TtsSpeaker.speakSafely(applicationContext, applicationContext.getString(R.string.tts_overboard, (int)overboardValue));
						}
						if(fuelLeft != Float.MIN_VALUE) {
							TtsSpeaker.speakSafely(applicationContext, applicationContext.getString(R.string.tts_fuel_is_left, (int)fuelLeft));
						}
					}
				}
			}
		}
	}

}
