package com.welsaza.actreceiver.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import com.welsaza.actreceiver.R;
import com.welsaza.actreceiver.ServoSignalActivity;
import com.welsaza.actreceiver.SplashActivity;
import com.welsaza.actreceiver.WithReceiver;
import com.welsaza.actreceiver.activities.afterflight.AfterFlightActivity;
import com.welsaza.actreceiver.activities.sensors.SensorListActivity;
import com.welsaza.actreceiver.comm.CommandAdapter;
import com.welsaza.stubs.Phone;
import com.welsaza.stubs.ReceiverStandIn;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ConnectionTest extends WithReceiver {

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private boolean connected() {
		return ActReceiverConnection.instance().isConnected();
	}

	@Test
	public void connectsInConfigurationMode() throws Exception {
		pair(ReceiverStandIn.Mode.CONFIGURATION);
		launch();
		// Holding the socket's connect keeps the first phase open, so the progress message naming
		// the device can be read; unblockConnect then lets it go on.
		shadowOf(receiver.socket()).blockConnect();
		pickReceiver();
		final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("Connecting to RX stand-in", shadowOf(progress).getMessage().toString());
		shadowOf(receiver.socket()).unblockConnect();
		// Once the socket is open, the dialog switches to the check phase before the splash screen
		// shows the connected buttons.
		until(5000, () -> "Checking connection…".equals(shadowOf(progress).getMessage().toString()));
		until(5000, () -> splash.findViewById(R.id.splashscreen_connect).getVisibility() == View.GONE);
		assertFalse(progress.isShowing());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.splashscreen_startmixer).getVisibility());
		assertEquals("Connected to  RX stand-in", ShadowToast.getTextOfLatestToast());

		// In configuration mode the mixer and after-flight screens open.
		assertTrue(open(splash, R.id.splashscreen_startmixer) instanceof ServoSignalActivity);
		assertTrue(open(splash, R.id.splashscreen_startAfterflight) instanceof AfterFlightActivity);
		// Clears the screens started above, so the null check further down sees only what the
		// telemetry tap started.
		shadowOf(splash).clearNextStartedActivities();
		Phone.tap(splash, R.id.splashcreen_telemetrie);
		// Telemetry is refused with a dialog instead of starting the sensor list.
		assertEquals(splash.getString(R.string.requires_telemetry_mode), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void connectsInTelemetryMode() throws Exception {
		connect(ReceiverStandIn.Mode.TELEMETRY);
		assertTrue(open(splash, R.id.splashcreen_telemetrie) instanceof SensorListActivity);
		shadowOf(splash).clearNextStartedActivities();
		Phone.tap(splash, R.id.splashscreen_startmixer);
		assertEquals(splash.getString(R.string.requires_configuration_mode), message(ShadowAlertDialog.getLatestAlertDialog()));
		// Without this reset, a tap that showed no dialog would still find the previous dialog and
		// pass.
		ShadowDialog.reset();
		Phone.tap(splash, R.id.splashscreen_startAfterflight);
		assertEquals(splash.getString(R.string.requires_configuration_mode), message(ShadowAlertDialog.getLatestAlertDialog()));
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
	}

	@Test
	public void aDeviceThatIsNoReceiverIsDroppedAfterTheCheck() throws Exception {
		pair(ReceiverStandIn.Mode.CONFIGURATION).silent = true;
		launch();
		// An earlier test's check still spins out its window on AsyncTask's serial executor; this
		// check would queue behind it, so wait for it first.
		CountDownLatch earlierChecks = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(earlierChecks::countDown);
		// The latch counts down only when the executor reaches this task, after every task queued
		// earlier; the 30 s bound fails the test instead of letting it hang.
		assertTrue(earlierChecks.await(30, TimeUnit.SECONDS));
		pickReceiver();
		until(30000, () -> splash.getString(R.string.requires_valid_device).equals(
				message(ShadowAlertDialog.getLatestAlertDialog())));
		// After the failed check the device is dropped: the connect button returns and nothing is
		// connected.
		until(2000, () -> splash.findViewById(R.id.splashscreen_connect).getVisibility() == View.VISIBLE);
		assertFalse(connected());
		assertEquals(View.GONE, splash.findViewById(R.id.splashscreen_startmixer).getVisibility());
	}

	@Test
	public void aSocketThatCannotBeOpenedLeavesTheAppDisconnected() throws Exception {
		pair(ReceiverStandIn.Mode.CONFIGURATION);
		launch();
		// the device refuses: its socket is closed
		shadowOf(receiver.socket()).setConnectException(new IOException("refused"));
		receiver.socket().close();
		pickReceiver();
		until(5000, () -> !connected());
		Phone.idle();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.splashscreen_connect).getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.splashcreen_telemetrie).getVisibility());
	}

	@Test
	public void disconnectsAndConnectsFromTheOptionsMenu() throws Exception {
		connect(ReceiverStandIn.Mode.CONFIGURATION);
		// Menu item 0 disconnects while connected; while disconnected it opens the device list.
		shadowOf(splash).clickMenuItem(0);
		Phone.idle();
		assertFalse(connected());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.splashscreen_connect).getVisibility());
		assertEquals(View.GONE, splash.findViewById(R.id.splashscreen_startmixer).getVisibility());

		receiver.close();
		receiver.start();
		shadowOf(splash).clickMenuItem(0);
		Phone.pick(splash, ReceiverStandIn.NAME);
		assertTrue(Phone.waitFor(splash, R.id.splashscreen_connect, View.GONE, 15000));
		assertTrue(connected());
	}

	@Test
	public void aDisconnectReportsOnce() throws Exception {
		connect(ReceiverStandIn.Mode.CONFIGURATION);
		final List<String> reports = new ArrayList<String>();
		// Replaces the connection's private callback with one that records every disconnect
		// report.
		ReflectionHelpers.setField(ActReceiverConnection.instance(), "callback", new ConnectionCallback() {
			public void connectingTo(String deviceName) {}
			public void connectedTo(String deviceName) {}
			public void disconnectedFrom(String deviceName) { reports.add(deviceName); }
		});
		ActReceiverConnection.instance().disconnect();
		// Lets any report posted later arrive before counting, so a second report would show up.
		Phone.idle();
		assertEquals(1, reports.size());
		assertEquals(ReceiverStandIn.NAME, reports.get(0));
	}

	@Test
	public void aLostLinkReturnsToTheSplashScreen() throws Exception {
		connect(ReceiverStandIn.Mode.CONFIGURATION);
		Activity servos = open(splash, R.id.splashscreen_startmixer);
		// dropLink breaks the link from the device side.
		receiver.dropLink();
		until(10000, () -> splash.getString(R.string.connection_aborted).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(connected());
		Intent back = shadowOf(servos).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), back.getComponent().getClassName());
		// CLEAR_TOP returns to the existing splash screen and removes the mixer screen above it.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void bluetoothOffIsSwitchedOnBeforeTheDeviceList() throws Exception {
		pair(ReceiverStandIn.Mode.CONFIGURATION);
		// With the adapter off, connect asks to enable Bluetooth before any device list is shown.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		launch();
		Phone.tap(splash, R.id.splashscreen_connect);
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
				shadowOf(splash).getNextStartedActivityForResult().intent.getAction());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The state-change broadcast, sent once the adapter is on, makes the splash screen go on
		// to the device list.
		splash.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
		Phone.idle();
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(splash).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void withoutBluetoothConnectSaysSo() throws Exception {
		// Without Bluetooth support, connect shows a toast and starts nothing for a result.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		launch();
		Phone.tap(splash, R.id.splashscreen_connect);
		assertEquals(splash.getString(R.string.error_BT_not_supported), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(splash).getNextStartedActivityForResult());
	}

	@Test
	public void theDummyConnectionNeedsNoBluetooth() throws Exception {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActReceiverConnection before = connection();
		// Nulling the shared instance lets DummyReceiverConnection.instance() create its own;
		// finally puts the saved instance back.
		ReflectionHelpers.setStaticField(ActReceiverConnection.class, "instance", null);
		try {
			final List<String> events = new ArrayList<String>();
			ActReceiverConnection dummy = DummyReceiverConnection.instance();
			// The dummy needs no device, so null is passed; it reports connect and disconnect to
			// the callback under its own name.
			dummy.connectTo(null, new ConnectionCallback() {
				public void connectingTo(String deviceName) {}
				public void connectedTo(String deviceName) { events.add("connected " + deviceName); }
				public void disconnectedFrom(String deviceName) { events.add("disconnected " + deviceName); }
			});
			assertTrue(dummy.isConnected());
			dummy.addCommandListener(new CommandAdapter() {});
			// Commands sent through the dummy must not throw, even with only an empty listener
			// added.
			dummy.getCommandSender().genRxStatusReply();
			dummy.disconnect();
			assertFalse(dummy.isConnected());
			assertEquals("[connected Dummy Device, disconnected Dummy Device]", events.toString());
		} finally {
			ReflectionHelpers.setStaticField(ActReceiverConnection.class, "instance", before);
		}
	}
}
