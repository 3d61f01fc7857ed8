/*
 * Sets up a TEMPERATUR sensor in °C at 0.1 per raw step, so raw -250 to 7000 shows as -25.0 to
 * 700.0.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

class TemperatureSensor extends Sensor
{
	TemperatureSensor(int id) {
		super(MultiplexSensor.Type.TEMPERATUR, id);
		unit = "\u00b0C";
		resolution = 0.1f;
		minValue = -250;
		maxValue = 7000;
	}
}
