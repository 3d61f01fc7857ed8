/*
 * Shows a pick list of Bluetooth devices and returns the chosen one's address. onCreate fills the
 * paired list once. The scan button starts discovery, and the broadcast receiver appends each
 * unpaired device it finds, then marks the end of the scan. Both lists share one click listener
 * that takes the address out of the row text, so the format written by rowOf and the parsing in
 * the listener must change together. onCreate registers the receiver and onDestroy unregisters it,
 * after cancelling any scan still running.
 */
package com.welsaza.actreceiver.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.actreceiver.R;

import java.util.Set;

/**
 * Lists the paired devices and, after a scan, the devices found nearby. The picked device's
 * address goes back to the caller in {@link #EXTRA_DEVICE_ADDRESS} with RESULT_OK; backing out
 * gives RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	/** A row reads "name\naddress"; rows without a line break are notes such as none_paired. */
	private static final String SEPARATOR = "\n";

	private BluetoothAdapter btAdapter;
	/**
	 * Kept as a field because the broadcast receiver keeps adding to it after onCreate has
	 * returned.
	 */
	private ArrayAdapter<String> newDevices;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// paired devices are listed already
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					newDevices.add(rowOf(device));
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.select_device);
				// An empty list after the scan gets a note row; that row has no line break, so
				// tapping it picks nothing.
				if (newDevices.getCount() == 0) {
					newDevices.add(getString(R.string.none_found));
				}
			}
		}
	};

	private final AdapterView.OnItemClickListener deviceClicked = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			String row = ((TextView) view).getText().toString();
			// Note rows such as none_paired or none_found hold no line break and are ignored here.
			if (!row.contains(SEPARATOR)) {
				return;
			}
			// Stops a running scan before the activity closes, since the caller may connect right
			// after.
			btAdapter.cancelDiscovery();
			Intent result = new Intent();
			// The text after the last break is the address, so even a device name that holds a
			// line break still yields the right value.
			result.putExtra(EXTRA_DEVICE_ADDRESS, row.substring(row.lastIndexOf(SEPARATOR) + 1));
			setResult(RESULT_OK, result);
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set before anything else, so any exit other than a pick returns RESULT_CANCELED with no
		// address.
		setResult(RESULT_CANCELED);

		btAdapter = BluetoothAdapter.getDefaultAdapter();

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// The button is hidden after its first tap, so it starts at most one scan;
				// doDiscovery itself restarts a scan that is already running.
				v.setVisibility(View.GONE);
			}
		});

		ArrayAdapter<String> pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		newDevices = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView pairedList = (ListView) findViewById(R.id.paired_devices);
		pairedList.setAdapter(pairedDevices);
		pairedList.setOnItemClickListener(deviceClicked);

		ListView newList = (ListView) findViewById(R.id.new_devices);
		newList.setAdapter(newDevices);
		newList.setOnItemClickListener(deviceClicked);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(receiver, filter);

		Set<BluetoothDevice> bonded = btAdapter.getBondedDevices();
		// With no bonded devices the paired list gets a single note row and its title stays as the
		// layout sets it.
		if (bonded.isEmpty()) {
			pairedDevices.add(getString(R.string.none_paired));
		} else {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : bonded) {
				pairedDevices.add(rowOf(device));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		btAdapter.cancelDiscovery();
		unregisterReceiver(receiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		if (btAdapter.isDiscovering()) {
			btAdapter.cancelDiscovery();
		}
		btAdapter.startDiscovery();
	}

	private static String rowOf(BluetoothDevice device) {
		return device.getName() + SEPARATOR + device.getAddress();
	}
}
