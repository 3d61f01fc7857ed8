/*
 * Sets up a RICHTUNG sensor in degrees at 0.1 per raw step, so raw 0 to 3600 shows as 0.0 to
 * 360.0.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

public class RichtungsSensor extends Sensor
{
	public RichtungsSensor(int id) {
		super(MultiplexSensor.Type.RICHTUNG, id);
		unit = "\u00b0";
		resolution = 0.1f;
		minValue = 0;
		maxValue = 3600;
	}
}
