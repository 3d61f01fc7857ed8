/*
 * Sets up a DREHZAHL sensor shown in 1/min with no fraction digits, each raw step worth 100, so
 * its range shows as 0 to 50000.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

public class DrehzahlSensor extends Sensor
{
	public DrehzahlSensor(int id) {
		super(MultiplexSensor.Type.DREHZAHL, id);
		unit = "1/min";
		resolution = 100;
		minValue = 0;
		maxValue = 500;
		numberFormat.setMaximumFractionDigits(0);
		numberFormat.setMinimumFractionDigits(0);
	}
}
