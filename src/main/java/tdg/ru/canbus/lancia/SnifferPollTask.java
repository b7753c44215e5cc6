package tdg.ru.canbus.lancia;

import tdg.ru.canbus.lancia.monitor.CommandBus;

class SnifferPollTask implements Runnable
{
	final SnifferActivity activity;

	SnifferPollTask(SnifferActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		// Sends command 1349 with the log path, then schedules pollTask on the activity's
		// handler 250 ms later.
		CommandBus.sendCommand(activity.getBaseContext(), 1349, activity.logPath);
		activity.handler.postDelayed(activity.pollTask, 250L);
	}
}
