/*
 * Sets up a STROM sensor in amperes at 0.1 per raw step, so raw -1000 to 1000 shows as -100.0 to
 * 100.0.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

public class StromSensor extends Sensor
{
	public StromSensor(int id) {
		super(MultiplexSensor.Type.STROM, id);
		unit = "A";
		resolution = 0.1f;
		minValue = -1000;
		maxValue = 1000;
	}
}
