package tdg.ru.canbus.lancia.broadcasts;

import android.view.KeyEvent;

class SteeringWheelTask implements Runnable {
	
	final BrSteeringWheelControl brSteeringWheelControl;
	
	SteeringWheelTask(BrSteeringWheelControl brSteeringWheelControl) {
		this.brSteeringWheelControl = brSteeringWheelControl;
	}

	@Override
	public void run()  {
		// Marks the key as handled before reporting lastButton as held (ACTION_MULTIPLE).
		this.brSteeringWheelControl.keyHandled = true;
		this.brSteeringWheelControl.handleButton(brSteeringWheelControl.lastButton, KeyEvent.ACTION_MULTIPLE);
	}
}
