/*
 * Turns sensor reports from a command listener into a shared, sorted list of sensors. It raises
 * and clears a looping alarm sound as values cross stored limits, and it updates the master
 * battery and RSSI indicators. Each data report either creates the sensor through the factory and
 * queues its insertion on the UI thread, or updates the sensor already listed; subclasses then
 * hear of it through the notifyNewSensorData and notifyNewSensorAdded hooks. The sensor list, the
 * set of sensors in alarm and the beeper are static, so every activity built on this class sees
 * the same state. onCreate must run before reports arrive, because limit checks read sensorConfig.
 */
package com.welsaza.actreceiver.activities.sensors;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.welsaza.actreceiver.AbstractMainActivity;
import com.welsaza.actreceiver.R;
import com.welsaza.actreceiver.activities.sensors.types.Sensor;
import com.welsaza.actreceiver.activities.sensors.types.SensorFactory;
import com.welsaza.actreceiver.comm.CommandAdapter;
import com.welsaza.actreceiver.comm.CommandListener;
import com.welsaza.actreceiver.comm.MultiplexSensor;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public abstract class AbstractSensorActivity extends AbstractMainActivity {

	private static final int MAX_SENSOR_COUNT = 20;

	/**
	 * A Vector, so its own methods lock on the list, which is the same lock the lookups below
	 * hold; inserts keep it sorted by Sensor's ordering.
	 */
	protected static final List<Sensor> sensors = new Vector<Sensor>();
	/**
	 * Holds the sensors whose current value has reached a configured limit; membership drives the
	 * beeper and the red value display.
	 */
	protected static final Set<Sensor> criticalSensors = new HashSet<Sensor>();

	protected SensorConfiguration sensorConfig;
	protected String[] sensorTypeStr;
	/**
	 * Read from a string resource in onCreate; when true, only ids 0 and 1 keep their reported
	 * values.
	 */
	private boolean isLightVersion;

	private final CommandListener commandListener = new CommandAdapter() {

		@Override
		public void showSensorData(int sensorAddress, int sensorId, MultiplexSensor.Type type,
				int value, boolean alarm) {
			if (type != MultiplexSensor.Type.KEINE_DATEN) {
				// Until the queued insert runs, a later report for the same id finds nothing here
				// and builds another object; the UI-thread insert then drops that duplicate.
				Sensor sensor = getSensorWithId(sensorId);
				if (sensor == null) {
					sensor = SensorFactory.getSensorByType(type, sensorId);
					if (sensor != null) {
						sensor.setAddress(sensorAddress);
						addSensorOnUiThread(sensor);
					} else {// unexpected
						// The factory has no sensor for this type, so the report is ignored.
						return;
					}
				}
				// the light version only shows the master battery and RSSI values
				if(!isLightVersion || sensorId==0 || sensorId==1){
					sensor.setValue(value);

				}else{
					sensor.setValue(MultiplexSensor.INVALID_SENSOR_VALUE);
				}
				notifyNewSensorData(sensorId);

				// Id 0 is the master battery and id 1 the master RSSI; besides their list entries,
				// both feed the header indicators.
				final boolean masterBat = sensorId == 0;
				if (masterBat) {
					updateMasterBat(sensor);
				}
				final boolean masterRssi = sensorId == 1;
				if (masterRssi) {
					updateMasterRSSI(sensor);
				}
				// Alarm state reacts only to a transition: entering the critical set logs and
				// starts the beeper, and leaving it logs and stops the beeper once the set is
				// empty. A sensor that stays critical triggers nothing again.
				boolean threseholdExceeded = checkThreseholdValues(sensor);
				if (threseholdExceeded
						&& !criticalSensors.contains(sensor)) {
					criticalSensors.add(sensor);
					sensorReachedCriticalValue(sensor);
					updateBeeper(getApplicationContext());
				} else if (!threseholdExceeded
						&& criticalSensors.contains(sensor)) {
					criticalSensors.remove(sensor);
					sensorNormalized(sensor);
					updateBeeper(getApplicationContext());
				}
				// Stops the player even when this report changed nothing, so no beeper outlives an
				// empty critical set.
				if (criticalSensors.isEmpty() && beeper != null) {
					beeper.stop();
					beeper.release();
					beeper = null;
				}

			} else {
				// With no data, the sensor is found by address instead of id and its value is
				// marked invalid; limits are not re-checked, so its place in the critical set
				// stays as it was.
				Sensor sensor = getSensorWithAddress(sensorAddress);
				if (sensor != null) {
					sensor.setValue(MultiplexSensor.INVALID_SENSOR_VALUE);
					
					notifyNewSensorData(sensorId);
					// In this branch the master indicators are chosen by address, 48 for battery
					// and 49 for RSSI, not by id.
					boolean master = sensorAddress == 48;
					if (master) {
						updateMasterBat(sensor);
					}
					master = sensorAddress == 49;
					if (master) {
						updateMasterRSSI(sensor);
					}
				}
			}
		}
	};

	/**
	 * True when either configured limit is reached; an unset limit never counts. Limits are
	 * inclusive, so with a minimum of 10 a value of 10 is already critical.
	 */
	private boolean checkThreseholdValues(Sensor sensor) {
		return belowMinThresehold(sensor) || exceededMaxThresehold(sensor);
	}

	private boolean belowMinThresehold(Sensor sensor) {
		return sensorConfig.hasMinimumThresehold(sensor) ? sensor.getValue() <= sensorConfig
				.getMinimumThresehold(sensor) : false;
	}

	private boolean exceededMaxThresehold(Sensor sensor) {
		return sensorConfig.hasMaximumThresehold(sensor) ? sensor.getValue() >= sensorConfig
				.getMaximumThresehold(sensor) : false;
	}

	private void addSensorOnUiThread(final Sensor sensor) {
		// Past 20 sensors a new one is dropped, so it is created again on each report. The list is
		// changed only on the UI thread and re-sorted after each insert, so positions follow
		// Sensor ordering and can shift. A sensor that an earlier report has added meanwhile is
		// not added twice.
		if (getSensorCount() < MAX_SENSOR_COUNT) {
			runOnUiThread(new Runnable() {
				public void run() {
					if (getSensorWithId(sensor.getId()) != null) {
						return;
					}
					sensors.add(sensor);
					Collections.sort(sensors);
					notifyNewSensorAdded(sensor.getId());
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState, ViewGroup contentpane) {
		// Loads the type names used as default labels, the limit store and the light-version flag;
		// the listener needs sensorConfig for every data report.
		sensorTypeStr = getResources().getStringArray(R.array.SensorTypes);
		sensorConfig = new SensorConfiguration(this);
		isLightVersion = Boolean.parseBoolean(this.getString(R.string.lightVersion));
	}

	// VIEW

	protected List<Sensor> listSensors() {
		return sensors;
	}

	/**
	 * The listener's thread searches the list while the UI thread changes it, so a search holds the
	 * list's lock, which the Vector's own changes take too.
	 */
	protected Sensor getSensorWithId(int sensorId) {
		Sensor sensor = null;
		synchronized (sensors) {
			for (Sensor s : sensors) {
				if (s.getId() == sensorId) {
					sensor = s;
					break;
				}
			}
		}
		return sensor;
	}

	protected Sensor getSensorWithAddress(int sensorAddress) {
		Sensor sensor = null;
		synchronized (sensors) {
			for (Sensor s : sensors) {
				if (s.getAddress() == sensorAddress) {
					sensor = s;
					break;
				}
			}
		}
		return sensor;
	}

	protected Sensor getSensorAtPosition(int position) {
		return sensors.get(position);
	}

	protected int getSensorCount() {
		return sensors.size();
	}

	@Override
	protected final CommandListener getCommandListener() {
		return commandListener;
	}

	protected void notifyNewSensorData(int sensorId) {
		// default does nothing...
	}

	protected void notifyNewSensorAdded(int sensorId) {
		// default does nothing...
	}

	// BEEP

	protected static MediaPlayer beeper;

	/**
	 * Starts a looping beep when the critical set has members and nothing is playing, and stops
	 * and releases the player when the set is empty. Otherwise it leaves the player as it is, so
	 * repeated calls never stack sounds.
	 */
	private static void updateBeeper(Context context) {
		if (beeper != null && criticalSensors.isEmpty()) {
			beeper.stop();
			beeper.release();
			beeper = null;
		} else if (beeper == null && !criticalSensors.isEmpty()) {
			beeper = MediaPlayer.create(context, R.raw.beep);
			beeper.setVolume(1, 1);
			beeper.setLooping(true);
			beeper.start();
		}
	}

	protected void sensorReachedCriticalValue(Sensor sensor) {
		Log.w("Sensorik", "Sensor kritisch: " + sensor);
	}

	protected void sensorNormalized(Sensor sensor) {
		Log.w("Sensorik", "Sensor wieder unkritisch: " + sensor);
	}

	// MASTER STATUS

	protected void updateMasterBat(final Sensor sensor) {
		// Posted to the UI thread because the listener calls this from its own thread.
		runOnUiThread(new Runnable() {
			public void run() {
				txtBat.setText(sensor.format());
				int value = sensor.getValue();
				imgBat.setImageDrawable(getBatDrawable(value));
			}
		});
	}

	/**
	 * Subtracts 40 and then buckets the result: above 100 or at most 0 gives status0, 1–3 gives
	 * status1, 4–6 status2, 7–9 status3, 10–12 status4, and 13–100 falls through to status5. For
	 * example, 50 gives 10 and so status4.
	 */
	private Drawable getBatDrawable(int bat) {
		int id;
		if (bat - 40 > 100) {
			id = R.drawable.battery_status0;
		} else if (bat - 40 <= 0) {
			id = R.drawable.battery_status0;
		} else if (bat - 40 <= 12 && bat - 40 > 9) {
			id = R.drawable.battery_status4;
		} else if (bat - 40 <= 9 && bat - 40 > 6) {
			id = R.drawable.battery_status3;
		} else if (bat - 40 <= 6 && bat - 40 > 3) {
			id = R.drawable.battery_status2;
		} else if (bat - 40 <= 3) {
			id = R.drawable.battery_status1;
		} else {
			id = R.drawable.battery_status5;
		}
		return getResources().getDrawable(id);
	}

	protected void updateMasterRSSI(final Sensor sensor) {
		runOnUiThread(new Runnable() {
			public void run() {
				txtRSSI.setText(sensor.format());
				int value = sensor.getValue();
				imgRSSI.setImageDrawable(getRSSIDrawable(value));
			}
		});
	}

	/**
	 * The invalid marker or 0 shows status0. Any other value of at most 20 shows status1, 21–40
	 * status2, 41–60 status3, 61–80 status4, and anything above 80 status5.
	 */
	private Drawable getRSSIDrawable(int rssi) {
		int id;
		if (rssi == MultiplexSensor.INVALID_SENSOR_VALUE) {
			id = R.drawable.connection_status0;
		} else if (rssi == 0) {
			id = R.drawable.connection_status0;
		} else if (rssi <= 80 && rssi > 60) {
			id = R.drawable.connection_status4;
		} else if (rssi <= 60 && rssi > 40) {
			id = R.drawable.connection_status3;
		} else if (rssi <= 40 && rssi > 20) {
			id = R.drawable.connection_status2;
		} else if (rssi <= 20) {
			id = R.drawable.connection_status1;
		} else {
			id = R.drawable.connection_status5;
		}
		return getResources().getDrawable(id);
	}
}
