/*
 * Shows one sensor at a time in a ViewFlipper and lets the user swipe or press buttons to move
 * through the shared sensor list, wrapping at both ends. It also edits the shown sensor's minimum
 * and maximum alarm limits in a dialog with a slider. The shown sensor is tracked by position for
 * list access and by id, so that sorted inserts and incoming data can be matched to it. Data hooks
 * from the base class repaint the shown page on the UI thread when the reported id matches. Each
 * move inflates a fresh page, animates to it and removes the old one, so the flipper holds one
 * child between moves.
 */
package com.welsaza.actreceiver.activities.sensors;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.welsaza.actreceiver.R;
import com.welsaza.actreceiver.activities.sensors.types.Sensor;

public class SensorDetailsActivity extends AbstractSensorActivity {

	/**
	 * Intent extra giving the list position to open at; when it is missing, position 0 is used.
	 */
	public static String EXTRA_SENSOR_INDEX = "extra.sensor.index";

	private ViewFlipper viewFlipper;
	private Animation pushLeftIn;
	private Animation pushLeftOut;
	private Animation pushRightIn;
	private Animation pushRightOut;

	/**
	 * Position in the shared list; it is derived again from currentSensorId whenever a sensor is
	 * inserted.
	 */
	private int currentSensorIndex;
	private int currentSensorId;

	private LayoutInflater inflater;

	private GestureDetector gestureDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState, ViewGroup contentpane) {
		super.onCreate(savedInstanceState, contentpane);

		inflater = LayoutInflater.from(this);

		View content = inflater.inflate(R.layout.sensor_details, null);
		viewFlipper = (ViewFlipper) content.findViewById(R.id.viewFlipper1);
		View currentView = inflater.inflate(R.layout.sensor_view, null);
		viewFlipper.addView(currentView, 0);
		contentpane.addView(content);

		// The position must exist in the list, since the sensor is fetched from it right away.
		currentSensorIndex = getIntent().getIntExtra(
				EXTRA_SENSOR_INDEX, 0);
		
		currentSensorId = getSensorAtPosition(currentSensorIndex).getId();
		loadSensorValuesIntoUi(getSensorAtPosition(currentSensorIndex), currentView);
		viewFlipper.setDisplayedChild(0);
		
		pushLeftIn = AnimationUtils.loadAnimation(this,
				R.anim.push_left_in);
		pushLeftOut = AnimationUtils.loadAnimation(this,
				R.anim.push_left_out);
		pushRightIn = AnimationUtils.loadAnimation(this,
				R.anim.push_right_in);
		pushRightOut = AnimationUtils.loadAnimation(this,
				R.anim.push_right_out);
		
		// Touches reach the detector through onTouchEvent below; only horizontal flings are acted
		// on.
		gestureDetector = new GestureDetector(new SwipeGestures());
		
		updateThreseholdViews();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}
	
	private class SwipeGestures extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 120;
		private static final int SWIPE_MAX_OFF_PATH = 250;
		private static final int SWIPE_THRESHOLD_VELOCITY = 200;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// A fling counts when it covers more than 120 pixels sideways at more than 200 pixels
			// per second. Moving from x 400 to 250 is 150 to the left and shows the next sensor;
			// the reverse shows the previous one.
			boolean result = false;
			if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

				onNextPressed(null);
				result = true;
			} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
					&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

				onPreviousPressed(null);
				result = true;
			}
			return result;
		}
	}
	
	/**
	 * Refreshes the limit labels on the page now shown, printing "-" for a limit that is not set.
	 */
	private void updateThreseholdViews() {
		TextView min = (TextView) viewFlipper.getCurrentView()
				.findViewById(R.id.alarmMin);
		TextView max = (TextView) viewFlipper.getCurrentView()
				.findViewById(R.id.alarmMax);
		Sensor sensor = getSensorAtPosition(currentSensorIndex);
		
		if(sensorConfig.hasMinimumThresehold(sensor)){
			min.setText(sensor.format(sensorConfig.getMinimumThresehold(sensor)));
		}else{
			min.setText("-");
		}
		if(sensorConfig.hasMaximumThresehold(sensor)){
			max.setText(sensor.format(sensorConfig.getMaximumThresehold(sensor)));
		}else{
			max.setText("-");
		}
		
	}

	public void onPreviousPressed(View view) {
		// Wraps from the first position to the last: with five sensors, position 0 goes to 4.
		int prevIndex = currentSensorIndex - 1;
		if (prevIndex < 0) {
			prevIndex = getSensorCount() - 1;
		}
		Sensor prevSensor = getSensorAtPosition(prevIndex);
		
		View nextView = inflater.inflate(R.layout.sensor_view, null);
		loadSensorValuesIntoUi(prevSensor, nextView);
		viewFlipper.setInAnimation(pushRightIn);
		viewFlipper.setOutAnimation(pushRightOut);
		// Adds the new page, animates to it, then removes the old page at index 0, so the new page
		// becomes the only child and the next move repeats the same steps.
		viewFlipper.addView(nextView);
		viewFlipper.showNext();
		viewFlipper.removeViewAt(0);
		
		currentSensorIndex = prevIndex;
		currentSensorId = prevSensor.getId();
		updateThreseholdViews();
	}

	public void onNextPressed(View view) {
		// Wraps past the end: with five sensors, position 4 goes to 0.
		int nextIndex = currentSensorIndex + 1;
		if (nextIndex >= getSensorCount()) {
			nextIndex = 0;
		}
		Sensor nextSensor = getSensorAtPosition(nextIndex);
		
		View nextView = inflater.inflate(R.layout.sensor_view, null);
		loadSensorValuesIntoUi(nextSensor, nextView);
		viewFlipper.setInAnimation(pushLeftIn);
		viewFlipper.setOutAnimation(pushLeftOut);
		viewFlipper.addView(nextView);
		viewFlipper.showNext();
		viewFlipper.removeViewAt(0);
		
		currentSensorIndex = nextIndex;
		currentSensorId = nextSensor.getId();
		updateThreseholdViews();
	}

	/** A sorted insert can move the shown sensor, so its position is found again by its id. */
	@Override
	protected void notifyNewSensorAdded(int sensorId) {
		currentSensorIndex = listSensors().indexOf(getSensorWithId(currentSensorId));
	}

	@Override
	protected void notifyNewSensorData(final int sensorId) {
		// Posted to the flipper's queue because the listener calls this from its own thread. The
		// id is compared when the post runs, so a move in between skips the repaint of the old
		// sensor.
		viewFlipper.post(new Runnable() {
			@Override
			public void run() {
				Sensor sensor = getSensorWithId(sensorId);
				if (sensorId == currentSensorId) {
					loadSensorValuesIntoUi(sensor, viewFlipper.getCurrentView());
				}
			}
		});
	}

	private void loadSensorValuesIntoUi(Sensor sensor, View ui) {
		// The default label is the type name at the type's ordinal in the SensorTypes array. The
		// title is looked up on the activity, not on the page passed in.
		String defStr = sensorTypeStr[sensor.getType().ordinal()];
		String label = sensorConfig.getSensorLabel(sensor, defStr);
				((TextView) findViewById(R.id.SensorTitle))
				.setText(label);

		TextView sensorUnitView = (TextView) ui.findViewById(R.id.SensorUnit);
		sensorUnitView.setText(sensor.getUnit());
		
		TextView sensorValueView = (TextView) ui.findViewById(R.id.SensorValue);
		sensorValueView.setText(sensor.formatValue());
		
		// Red marks a sensor that the base class has put in the critical set.
		if (criticalSensors.contains(sensor)) {
			sensorValueView.setTextColor(Color.RED);
			sensorUnitView.setTextColor(Color.RED);
		} else {
			sensorValueView.setTextColor(Color.WHITE);
			sensorUnitView.setTextColor(Color.WHITE);
		}
	}

	public void setMinThresehold(View view){
		Sensor sensor = getSensorAtPosition(currentSensorIndex);
		showSetThreseholdDialog(sensor, false);
	}
	
	public void setMaxThresehold(View view){
		Sensor sensor = getSensorAtPosition(currentSensorIndex);
		showSetThreseholdDialog(sensor, true);
	}
	
	private void showSetThreseholdDialog(final Sensor sensor, final boolean maxThresehold) {
		View content = inflater.inflate(R.layout.thresehold_config, null);
		final CheckBox checkBox = (CheckBox) content.findViewById(R.id.checkBox1);
		final TextView min = (TextView) content.findViewById(R.id.min);
		final TextView max = (TextView) content.findViewById(R.id.max);
		final TextView cur = (TextView) content.findViewById(R.id.cur);
		final SeekBar slider = (SeekBar) content.findViewById(R.id.slider);
		final ImageButton prevButton = (ImageButton) content.findViewById(R.id.prv);
		final ImageButton nextButton = (ImageButton) content.findViewById(R.id.nxt);
		
		boolean hasThresehold = maxThresehold ?
								sensorConfig.hasMaximumThresehold(sensor) :
								sensorConfig.hasMinimumThresehold(sensor);
		
		// Without a stored limit, the slider starts at the sensor's lowest value.
		int currentSensorThresehold = sensor.getMinValue();
		if (hasThresehold) {
			currentSensorThresehold = maxThresehold ? 
							sensorConfig.getMaximumThresehold(sensor) :
							sensorConfig.getMinimumThresehold(sensor);
		} 
		
		// Ticking enables the slider and buttons and shows the slider's value; unticking shows
		// "n/a", and pressing OK then removes the limit.
		checkBox.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean checked = checkBox.isChecked();
				slider.setEnabled(checked);
				prevButton.setEnabled(checked);
				nextButton.setEnabled(checked);
				
				int value = getSensorValueFromSliderValue(sensor, slider);
				cur.setText(checked ? sensor.format(value) : "n/a");
			}
		});
		
		checkBox.setChecked(hasThresehold);
		min.setText(sensor.format(sensor.getMinValue()));
		max.setText(sensor.format(sensor.getMaxValue()));
		if (hasThresehold) {
			cur.setText(sensor.format(currentSensorThresehold));
		} else { 
			cur.setText("-");
		}
		
		// Slider positions run from 0 to the sensor's max minus min. With a range of -20 to 100,
		// the slider spans 0 to 120 and a limit of 30 sits at 50.
		slider.setMax(sensor.getMaxValue()-sensor.getMinValue());
		slider.setEnabled(hasThresehold);
		slider.setProgress(getSliderValueFor(sensor, currentSensorThresehold));
		
		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) { }
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				cur.setText(sensor.format(getSensorValueFromSliderValue(sensor, seekBar)));
			}
		});

		prevButton.setEnabled(hasThresehold);
		nextButton.setEnabled(hasThresehold);
		
		// Steps the slider by one sensor unit, clamped to 0 and the range, so the arrow buttons
		// cannot move past either end.
		View.OnClickListener buttonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int progress = slider.getProgress();
				int range = sensor.getMaxValue()-sensor.getMinValue();
				if (v==prevButton) {
					progress--;
				} else {
					progress++;
				}
				progress = Math.max(0, Math.min(range, progress));
				slider.setProgress(progress);
				
				sensor.format(getSensorValueFromSliderValue(sensor, slider));
			}
		};
		nextButton.setOnClickListener(buttonListener);
		prevButton.setOnClickListener(buttonListener);
		
	
		DialogInterface.OnClickListener onPositiveActionListener =
			new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// When unticked, the limit is deleted; when ticked, the slider's value is
				// converted back to sensor units and stored.
				if (!checkBox.isChecked()) {
					if (maxThresehold) {
						sensorConfig.removeMaximumThresehold(sensor);
					} else {
						sensorConfig.removeMinimumThresehold(sensor);
					}
				} else {
					int newThresehold = getSensorValueFromSliderValue(sensor, slider);
					if (maxThresehold) {
						sensorConfig.setMaximumThresehold(sensor, newThresehold);
					} else {
						sensorConfig.setMinimumThresehold(sensor, newThresehold);
					}
				}
				updateThreseholdViews();
			}
		};
		new AlertDialog.Builder(this).
				setTitle(maxThresehold ?
						R.string.maxThresehold : 
						R.string.minThresehold).
				setView(content).
				setNegativeButton(android.R.string.cancel, null).
				setPositiveButton(android.R.string.ok, onPositiveActionListener).
				create().
				show();
	}

	/**
	 * Converts between sensor units and slider progress by the sensor's minimum, so progress 0 is
	 * the lowest value. getSensorValueFromSliderValue below adds it back, mapping progress 50 with
	 * a minimum of -20 to 30.
	 */
	private static int getSliderValueFor(Sensor sensor, int sensorValue) {
		return sensorValue - sensor.getMinValue();
	}

	private static int getSensorValueFromSliderValue(final Sensor sensor, final SeekBar slider) {
		return slider.getProgress() + sensor.getMinValue();
	}
	
}
