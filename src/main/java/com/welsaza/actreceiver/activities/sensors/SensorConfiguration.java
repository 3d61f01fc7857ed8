/*
 * Stores per-sensor minimum and maximum alarm limits and display labels in the private
 * "sensor.config" preferences, each under a prefix plus the sensor id. A sensor with id 3 uses
 * "min.thresehold.3", "max.thresehold.3" and "sensor.label.3", and every setter commits at once.
 */
package com.welsaza.actreceiver.activities.sensors;

import android.content.Context;
import android.content.SharedPreferences;

import com.welsaza.actreceiver.activities.sensors.types.Sensor;

class SensorConfiguration {
	
	private static final String MIN_THRESEHOLD = "min.thresehold.";
	private static final String MAX_THRESEHOLD = "max.thresehold.";
	private final Context context;
	private final SharedPreferences prefs;
	private static final String SENSOR_LABEL = "sensor.label.";

	SensorConfiguration(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("sensor.config", Context.MODE_PRIVATE);
		assertDefaultNameAreSet();
	}

	/**
	 * Seeds labels for ids 0 and 1 only when none is stored, so labels the user changed survive
	 * each construction.
	 */
	private void assertDefaultNameAreSet() {
		String keyMasterBatLabel = SENSOR_LABEL+0;
		if(!prefs.contains(keyMasterBatLabel)){
			put(keyMasterBatLabel, "E-Akku");
		}
		String keyMasterRssiLabel = SENSOR_LABEL+1;
		if(!prefs.contains(keyMasterRssiLabel)){
			put(keyMasterRssiLabel, "E-RSSI");
		}
	}

	void setMinimumThresehold(Sensor sensor, int value){
		String key = MIN_THRESEHOLD+sensor.getId();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, value);
		edit.commit();
	}
	
	/**
	 * An unset minimum reads as Integer.MIN_VALUE, which hasMinimumThresehold treats as absent; a
	 * stored limit of exactly that value therefore also reads as no limit.
	 */
	int getMinimumThresehold(Sensor sensor){
		String key = MIN_THRESEHOLD+sensor.getId();
		return prefs.getInt(key, Integer.MIN_VALUE);
	}
	
	boolean hasMinimumThresehold(Sensor sensor){
		return getMinimumThresehold(sensor)!=Integer.MIN_VALUE;
	}

	void removeMinimumThresehold(Sensor sensor) {
		String key = MIN_THRESEHOLD+sensor.getId();
		SharedPreferences.Editor edit = prefs.edit();
		edit.remove(key);
		edit.commit();
	}

	void setMaximumThresehold(Sensor sensor, int value) {
		String key = MAX_THRESEHOLD+sensor.getId();
		SharedPreferences.Editor edit = prefs.edit();
		edit.putInt(key, value);
		edit.commit();
	}

	boolean hasMaximumThresehold(Sensor sensor) {
		return getMaximumThresehold(sensor)!=Integer.MAX_VALUE;
	}

	/**
	 * Uses the same scheme as the minimum, with Integer.MAX_VALUE as the absent marker.
	 */
	int getMaximumThresehold(Sensor sensor) {
		String key = MAX_THRESEHOLD+sensor.getId();
		return prefs.getInt(key, Integer.MAX_VALUE);
	}
	
	void removeMaximumThresehold(Sensor sensor) {
		String key = MAX_THRESEHOLD+sensor.getId();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.commit();
	}

	/**
	 * Falls back to the caller's default, such as the type name, when no label is stored.
	 */
	String getSensorLabel(Sensor sensor, String defaultsValue){
		String key = SENSOR_LABEL+sensor.getId();
		return prefs.getString(key, defaultsValue);
	}
	
	void setSensorLabel(Sensor sensor, String label){
		String key = SENSOR_LABEL+sensor.getId();
		put(key, label);
	}

	private void put(String key, String value) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(key, value);
		edit.commit();
	}
}
