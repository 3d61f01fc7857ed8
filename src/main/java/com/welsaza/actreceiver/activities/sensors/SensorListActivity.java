/*
 * Shows the sensors that the base activity exposes through getSensorCount and getSensorAtPosition
 * in a ListView. Each row has the sensor's label, its formatted current value and its range, and
 * the row is drawn in red while the sensor is in criticalSensors. Tapping a row, or choosing the
 * first context item, opens SensorDetailsActivity with the row position as the index. The second
 * context item opens a dialog that stores a new label through sensorConfig. The base class's
 * new-data and new-sensor hooks refresh the list by posting one shared runnable to the ListView.
 */
package com.welsaza.actreceiver.activities.sensors;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.actreceiver.R;
import com.welsaza.actreceiver.Utils;
import com.welsaza.actreceiver.activities.sensors.types.Sensor;

public class SensorListActivity extends AbstractSensorActivity implements AdapterView.OnItemClickListener
{
	private SensorListAdapter adapter;
	private ListView list;

	/**
	 * Kept as a single instance so that every post reuses it. It only tells the adapter to re-read
	 * the base activity's sensors, so it depends on adapter being set.
	 */
	private final Runnable updateRunnable = new Runnable() {
		public void run() { adapter.notifyDataSetChanged(); }
	};

	/**
	 * Builds the list inside the content pane passed in by the base activity.
	 * updateListAdapterOnUiThread and updateRunnable dereference list and adapter, so both must be
	 * assigned here before any sensor notification arrives.
	 */
	@Override protected void onCreate(Bundle savedInstanceState, ViewGroup contentpane) {
		super.onCreate(savedInstanceState, contentpane);

		list = new ListView(this);
		adapter = new SensorListAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		contentpane.addView(list);
		// Once the list is registered, a long press calls onCreateContextMenu, and the chosen item
		// carries an AdapterContextMenuInfo with the row position.
		registerForContextMenu(list);
	}

	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.sensor);
		// Item ids 0 and 1 are the values that onContextItemSelected switches on, so changing them
		// here means changing those cases as well.
		menu.add(0, 0, 0, R.string.showSensor);
		menu.add(0, 1, 0, R.string.setLabel);
	}

	@Override public boolean onContextItemSelected(MenuItem item) {
		boolean done = true;
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case 0: // showSensor
				// Reuses the click handler, which reads only position, so the null parent and view
				// are never touched.
				onItemClick(null,null,menuInfo.position,0);
				break;

			case 1: // setLabel
				Sensor s = getSensorAtPosition(menuInfo.position);
				showSetLabelDialog(s);
				break;

			// Returning false for any other id tells the framework that this item was not handled
			// here.
			default: done = false; break;
		}
		return done;
	}

	/**
	 * Clears the shared sensors and criticalSensors collections, then stops and releases beeper.
	 * Setting beeper to null makes the null check skip a second release.
	 */
	@Override protected void onDestroy() {
		super.onDestroy();
		sensors.clear();
		criticalSensors.clear();
		if (beeper != null) {
			beeper.stop();
			beeper.release();
			beeper = null;
		}
	}

	@Override protected void onResume() {
		super.onResume();
		// Redraws the rows when the activity returns to the foreground, so changes made while it
		// was away are shown.
		adapter.notifyDataSetChanged();
	}

	@Override protected void notifyNewSensorData(int sensorId) {
		updateListAdapterOnUiThread();
	}

	@Override protected void notifyNewSensorAdded(int sensorId) {
		updateListAdapterOnUiThread();
	}

	private void updateListAdapterOnUiThread() {
		// View.post queues the runnable on the UI thread, so the adapter is notified there
		// whichever thread calls the two hooks above.
		list.post(updateRunnable);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, SensorDetailsActivity.class);
		// Passes the row position, not the sensor id from getItemId, as the index.
		intent.putExtra(SensorDetailsActivity.EXTRA_SENSOR_INDEX, position);
		startActivity(intent);
	}

	private void showSetLabelDialog(final Sensor sensor) {
		final EditText textView = new EditText(this);
		// Prefills the field with the current label. The second argument is the per-type string
		// from sensorTypeStr at the type's ordinal, the same one getView uses.
		final String origLabel = sensorConfig.getSensorLabel(sensor, sensorTypeStr[sensor.getType().ordinal()]);
		textView.setText(origLabel);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String newLabel = textView.getText().toString();
				// Empty or whitespace-only input is ignored and the old label stays. Accepted text
				// is stored untrimmed.
				if (newLabel.trim().length() > 0) {
					sensorConfig.setSensorLabel(sensor, newLabel);
					adapter.notifyDataSetChanged();
				}
			}
		};
		Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.setLabel)
			.setView(textView)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, listener)
			.create();
		dialog.show();
		// Runs after show(). The whole prefilled label is selected, so typing replaces it.
		Utils.showSoftKeyboard(this, textView);
		Utils.selectAll(textView);
	}

	/**
	 * Keeps no copy of the sensors and reads the base activity on every call, so
	 * notifyDataSetChanged is enough to show any change.
	 */
	private class SensorListAdapter extends BaseAdapter {
		private LayoutInflater layoutInflater = LayoutInflater.from(SensorListActivity.this);

		public int getCount() { return getSensorCount(); }
		public Object getItem(int index) { return getSensorAtPosition(index); }
		/**
		 * The row id is the sensor's own id, not its position.
		 */
		public long getItemId(int position) { return getSensorAtPosition(position).getId(); }

		public View getView(int position, View convertedView, ViewGroup parent) {
			View view; ViewHolder holder;
			// Rows are inflated once and then recycled. The ViewHolder stored in the tag caches
			// the three TextViews, so recycled rows skip findViewById.
			if (convertedView == null) {
				view = layoutInflater.inflate(R.layout.sensor_list_item, null);
				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.label);
				holder.desc = (TextView) view.findViewById(R.id.descr);
				holder.value = (TextView) view.findViewById(R.id.value);
				view.setTag(holder);
			} else {
				view = convertedView;
				holder = (ViewHolder) view.getTag();
			}
			Sensor sensor = (Sensor) getItem(position);
			int sensorTypeIndex = sensor.getType().ordinal();
			String defStr = sensorTypeStr[sensorTypeIndex];
			String sensorName = sensorConfig.getSensorLabel(sensor, defStr);
			holder.name.setText(sensorName);
			holder.value.setText(sensor.format(sensor.getValue()));
			holder.desc.setText(sensor.getDescription(defStr));
			// Both branches set every colour, because a recycled row may still carry red from the
			// sensor it showed before.
			if (criticalSensors.contains(sensor)) {
				holder.name.setTextColor(Color.RED);
				holder.value.setTextColor(Color.RED);
				holder.desc.setTextColor(Color.RED);
			} else {
				holder.name.setTextColor(Color.WHITE);
				holder.value.setTextColor(Color.WHITE);
				holder.desc.setTextColor(getResources().getColor(R.color.gray));
			}
			return view;
		}

		class ViewHolder {
			TextView name, desc, value;
		}
	}
}
