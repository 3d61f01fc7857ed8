/*
 * Sets up a LINK_QUERY_INDICATOR sensor in percent with resolution 1, whole numbers and a range of
 * 0 to 100.
 */
package com.welsaza.actreceiver.activities.sensors.types;

import com.welsaza.actreceiver.comm.MultiplexSensor;

public class LinkQualityIndicator extends Sensor
{
	public LinkQualityIndicator(int id) {
		super(MultiplexSensor.Type.LINK_QUERY_INDICATOR, id);
		unit = "%";
		resolution = 1.0f;
		minValue = 0;
		maxValue = 100;
		numberFormat.setMaximumFractionDigits(0);
		numberFormat.setMinimumFractionDigits(0);
	}
}
