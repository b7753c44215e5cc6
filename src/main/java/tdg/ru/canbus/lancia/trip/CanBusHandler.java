/*
 * Handler that turns a queued frame message into a parsed object. It reads the id and text, picks
 * the parser class for that id, parses the text and passes the result to the listener. The frame
 * is dropped silently for ids without a parser, empty text, no listener, or any exception.
 */
package tdg.ru.canbus.lancia.trip;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import tdg.ru.canbus.lancia.climate.BodyLights;
import tdg.ru.canbus.lancia.climate.CabinSensors;
import tdg.ru.canbus.lancia.climate.CanFrameParser;
import tdg.ru.canbus.lancia.climate.ClimateControl;
import tdg.ru.canbus.lancia.climate.ClimateSettings;
import tdg.ru.canbus.lancia.climate.EngineData;
import tdg.ru.canbus.lancia.climate.GearSelector;
import tdg.ru.canbus.lancia.climate.HandBrake;
import tdg.ru.canbus.lancia.climate.LightSensor;
import tdg.ru.canbus.lancia.climate.Odometer;
import tdg.ru.canbus.lancia.climate.SeatBelts;
import tdg.ru.canbus.lancia.climate.SpeedSensor;
import tdg.ru.canbus.lancia.climate.SteeringButtons;
import tdg.ru.canbus.lancia.climate.TripComputer;
import tdg.ru.canbus.lancia.climate.TripComputerVariant;
import tdg.ru.canbus.lancia.climate.VehicleStatus;
import tdg.ru.canbus.lancia.climate.WarningLamp;
import tdg.ru.canbus.lancia.climate.WheelSpeeds;

public class CanBusHandler extends Handler {

	/**
	 * This field is public and is also set through setListener; while it is null, every message is
	 * ignored.
	 */
	public CanDataListener listener;	
	
	public void setListener(CanDataListener listener) {
		this.listener = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {		
	
		if(listener != null) {
			
			CanFrameParser parser;
			
			try {			
		
				// The keys "canid" and "canbus" must match those written by sendCanBusData.
				int canId = msg.getData().getInt("canid");
				String canBusData = msg.getData().getString("canbus");		
				
				// Null or empty text is dropped before any parser is created.
				if(!TextUtils.isEmpty(canBusData)) {
					switch(canId) {
					case 641:
						parser = new EngineData();
						break;
					case 896:
						parser = new VehicleStatus();
						break;
					case 922:
						parser = new SeatBelts();
						break;
					case 673:
						parser = new WheelSpeeds();
						break;
					case 672:
						parser = new SpeedSensor();
						break;
					case 928:
						parser = new SteeringButtons();
						break;
					case 651:
						parser = new GearSelector();
						break;
					case 960:
						parser = new HandBrake();
						break;
					case 1539:
						parser = new Odometer();
						break;
					case 1635:
						parser = new TripComputerVariant();
						break;
					case 1603:
						parser = new TripComputer();
						break;
					case 992:
						parser = new CabinSensors();
						break;
					case 1763:
						parser = new ClimateSettings();
						break;
					case 384:
						parser = new BodyLights();
						break;					
					case 646:
						parser = new WarningLamp();
						break;					
					case 1379:
						parser = new LightSensor();
						break;
					case 984:
						parser = new ClimateControl();
						break;
					// Unknown ids return without calling the listener.
					default:
						return;
					}			
			
					// Exceptions from parsing and from the listener are both caught below and
					// discarded.
					parser.parseText(canBusData);
					listener.onCanData(canId, parser);
				}
			}
			catch(Exception e) {			
			}
		}
	}	
}
