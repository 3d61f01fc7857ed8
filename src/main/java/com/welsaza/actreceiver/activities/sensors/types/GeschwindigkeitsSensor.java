/*
 * Sets up a GESCHWINDIGKEIT sensor in km/h at 0.1 per raw step, so raw 0 to 6000 shows as 0.0 to
 * 600.0.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

public class GeschwindigkeitsSensor extends Sensor
{
	public GeschwindigkeitsSensor(int id) {
		super(MultiplexSensor.Type.GESCHWINDIGKEIT, id);
		unit = "km/h";
		resolution = 0.1f;
		minValue = 0;
		maxValue = 6000;
	}
}
