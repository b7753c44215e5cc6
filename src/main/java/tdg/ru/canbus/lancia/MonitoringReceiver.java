/*
 * Dispatches CAN monitoring broadcasts to the main activity. The integer can_id picks which parser
 * on the activity receives the text value. Each parser is created on first use and kept on the
 * activity. The temperature panel, if present, is then updated from that parser. Every frame,
 * matched by a case or not, is forwarded afterwards to the tab pager. Any exception is logged and
 * swallowed, so one bad frame is not rethrown out of onReceive.
 */
package tdg.ru.canbus.lancia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tdg.ru.canbus.lancia.climate.CabinSensors;
import tdg.ru.canbus.lancia.climate.ClimateSettings;
import tdg.ru.canbus.lancia.climate.Odometer;
import tdg.ru.canbus.lancia.climate.values.ScaledFrameParser;

class MonitoringReceiver extends BroadcastReceiver
{
	final MainActivity activity;

	MonitoringReceiver(MainActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// A missing id becomes -1. It matches no case but still reaches notifyPages.
			int canId = intent.getIntExtra("can_id", -1);
			String canValue = intent.getStringExtra("can_value");
			switch (canId)
			{
				// Case ids are decimal: 4100 is 0x1004, 992 is 0x3E0, 1539 is 0x603 and 1763 is
				// 0x6E3.
				case 4100:
				{
					if (this.activity.scaledFrameParser == null)
					{
						this.activity.scaledFrameParser = new ScaledFrameParser();
					}
					// The parser is updated even while the panel is null, so the activity keeps
					// the latest parsed state.
					this.activity.scaledFrameParser.parseText(canValue);
					if (this.activity.temperaturePanel != null)
					{
						this.activity.temperaturePanel.setInsideTemp(this.activity.scaledFrameParser);
					}
				}
				break;
				case 992:
				{
					if (this.activity.cabinSensors == null)
					{
						this.activity.cabinSensors = new CabinSensors();
					}
					this.activity.cabinSensors.parseText(canValue);
					if (this.activity.temperaturePanel != null)
					{
						this.activity.temperaturePanel.setOutsideTemp(this.activity.cabinSensors);
					}
				}
				break;
				case 1539:
				{
					if (this.activity.odometer == null)
					{
						this.activity.odometer = new Odometer();
					}
					this.activity.odometer.parseText(canValue);
					if (this.activity.temperaturePanel != null)
					{
						this.activity.temperaturePanel.setOdometer(this.activity.odometer);
					}
				}
				break;
				case 1763:
				{
					if (this.activity.climateSettings == null)
					{
						this.activity.climateSettings = new ClimateSettings();
					}
					this.activity.climateSettings.parseText(canValue);
					if (this.activity.temperaturePanel != null)
					{
						this.activity.temperaturePanel.setUnit(this.activity.climateSettings);
					}
				}
				break;
			}
			// Runs for every id, including ids with no parser case above.
			if (this.activity.tabPagerController != null)
			{
				this.activity.tabPagerController.notifyPages(canId, canValue);
			}
		}
		catch (Exception ex)
		{
			tdg.ru.canbus.lancia.common.FileLogger.logException(this.getClass(), "monitoringReceiver", ex);
		}
	}
}
