/*
 * Robolectric tests of DeviceListActivity, which the splash screen starts for a result when
 * connect is tapped. openList keeps that IntentForResult in started, so a test can hand the list's
 * result back to the splash screen through Phone.returnResult. Paired devices are listed at once;
 * other devices arrive through discovery broadcasts during a scan. Picking a row finishes the
 * screen with RESULT_OK and the device address, while Back cancels it and nothing connects.
 */
package com.welsaza.actreceiver.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.welsaza.actreceiver.R;
import com.welsaza.actreceiver.WithReceiver;
import com.welsaza.stubs.Phone;
import com.welsaza.stubs.ReceiverStandIn;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;


public class DeviceListTest extends WithReceiver {

	private ShadowActivity.IntentForResult started;

	private ActivityController<? extends Activity> openList() throws Exception {
		launch();
		Phone.tap(splash, R.id.splashscreen_connect);
		started = shadowOf(splash).getNextStartedActivityForResult();
		return Phone.startedBy(started.intent);
	}

	private static void click(Activity list, int listId, int position) {
		ListView view = (ListView) list.findViewById(listId);
		// Builds a fresh row view and clicks it, with the position also as the row id, so the
		// click reaches the item listener as a user tap would.
		view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
	}

	@Test
	public void picksAPairedDevice() throws Exception {
		pair(ReceiverStandIn.Mode.CONFIGURATION);
		Activity list = openList().get();
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		assertEquals(1, paired.getCount());
		// Each row shows the device name and its address on two lines.
		assertEquals("RX stand-in\n" + ReceiverStandIn.ADDRESS, paired.getItemAtPosition(0));
		assertEquals(View.VISIBLE, list.findViewById(R.id.title_paired_devices).getVisibility());
		click(list, R.id.paired_devices, 0);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(ReceiverStandIn.ADDRESS,
				shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		Phone.returnResult(splash, started, list);
		assertEquals(ReceiverStandIn.NAME, connection().getConnectedDevice().getName());
		// no connection may still be opening when the test ends
		assertTrue(Phone.waitFor(splash, R.id.splashscreen_connect, View.GONE, 15000));
	}

	@Test
	public void scansForOtherDevices() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ActivityController<? extends Activity> controller = openList();
		Activity list = controller.get();
		ListView paired = (ListView) list.findViewById(R.id.paired_devices);
		// With no paired devices the list holds a note instead, and clicking that note must not
		// finish the screen.
		assertEquals(list.getString(R.string.none_paired), paired.getItemAtPosition(0));
		click(list, R.id.paired_devices, 0);
		assertFalse("the note is no device", list.isFinishing());

		Phone.tap(list, R.id.button_scan);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		assertTrue(adapter.isDiscovering());
		assertEquals(list.getString(R.string.scanning), list.getTitle());
		assertEquals(View.GONE, list.findViewById(R.id.button_scan).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.title_new_devices).getVisibility());

		// A discovered device with its own name; its ACTION_FOUND broadcast adds one row to the
		// new-devices list.
		BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(found).setName("Other RX");
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
		// The end of discovery restores the title.
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Phone.idle();
		assertEquals(list.getString(R.string.select_device), list.getTitle());
		ListView others = (ListView) list.findViewById(R.id.new_devices);
		assertEquals(1, others.getCount());
		click(list, R.id.new_devices, 0);
		assertEquals("66:77:88:99:AA:BB",
				shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
		// Destroying the screen stops discovery and unregisters the receivers declared in
		// DeviceListActivity; the check finds them by their enclosing class.
		controller.pause().stop().destroy();
		assertFalse(adapter.isDiscovering());
		assertTrue(shadowOf(list.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(w -> w.getBroadcastReceiver().getClass().getEnclosingClass() == DeviceListActivity.class));
	}

	@Test
	public void aScanThatFindsNothingSaysSo() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Activity list = openList().get();
		Phone.tap(list, R.id.button_scan);
		// A scan that ends without any ACTION_FOUND leaves a note in the first new-devices row.
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		Phone.idle();
		assertEquals(list.getString(R.string.none_found),
				((ListView) list.findViewById(R.id.new_devices)).getItemAtPosition(0));
	}

	@Test
	public void backingOutConnectsToNothing() throws Exception {
		pair(ReceiverStandIn.Mode.CONFIGURATION);
		ActivityController<? extends Activity> controller = openList();
		Activity list = controller.get();
		list.onBackPressed();
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
		Phone.returnResult(splash, started, list);
		// connection() may still be null here, since no connection was ever made.
		assertTrue(connection() == null || !connection().isConnected());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.splashscreen_connect).getVisibility());
		assertEquals("no connecting dialog", null, Phone.shownDialog());
	}
}
