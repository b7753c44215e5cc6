package tdg.ru.canbus.lancia.broadcasts;

class SteeringWheelTask implements Runnable {
	
	final BrSteeringWheelControl brSteeringWheelControl;
	
	SteeringWheelTask(BrSteeringWheelControl brSteeringWheelControl) {
		this.brSteeringWheelControl = brSteeringWheelControl;
	}

	@Override
	public void run()  {
		// Marks the key as handled before reporting lastButton with action 2.
		this.brSteeringWheelControl.keyHandled = true;
		this.brSteeringWheelControl.handleButton(brSteeringWheelControl.lastButton, 2);
	}
}
