/*
 * Sets up the phone and the receiver for the app's Robolectric tests and connects the two the way
 * a user would. pair starts the receiver and switches the default adapter on, launch starts the
 * app past the trial notice, pickReceiver taps Connect and picks the device, and connect runs
 * these in that order. until is the one way the tests wait, idling the main looper between polls.
 * The @After hook ends the app's connection and closes the receiver, so no link outlives a test.
 */
package com.welsaza.actreceiver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;

import com.welsaza.actreceiver.bluetooth.ActReceiverConnection;
import com.welsaza.stubs.Phone;
import com.welsaza.stubs.ReceiverStandIn;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** Test helper: the phone with the receiver stand-in paired, connected the way a user does it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithReceiver {

	/**
	 * Null until pair runs, which is why disconnect checks it before closing.
	 */
	protected ReceiverStandIn receiver;
	protected Activity splash;

	/** Pairs a stand-in in the given mode, waiting for a connection, with Bluetooth on. */
	protected ReceiverStandIn pair(ReceiverStandIn.Mode mode) throws Exception {
		receiver = new ReceiverStandIn(mode);
		receiver.start();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return receiver;
	}

	/** Starts the app and passes the trial notice. */
	protected Activity launch() throws Exception {
		splash = Phone.launch().get();
		Phone.answerTrialNotice(DialogInterface.BUTTON_NEGATIVE);
		return splash;
	}

	/** Taps Connect and picks the stand-in, without waiting for the mode check. */
	protected void pickReceiver() {
		Phone.tap(splash, R.id.splashscreen_connect);
		Phone.pick(splash, ReceiverStandIn.NAME);
	}

	/** Pairs, launches and connects until the receiver's mode is recognised. */
	protected Activity connect(ReceiverStandIn.Mode mode) throws Exception {
		pair(mode);
		launch();
		pickReceiver();
		// The Connect button becomes GONE only after the mode check, so this wait covers the whole
		// connection.
		assertTrue("mode recognised", Phone.waitFor(splash, R.id.splashscreen_connect, View.GONE, 15000));
		return splash;
	}

	/** Taps a button of the activity and shows the activity it starts. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T open(Activity from, int button) {
		Phone.tap(from, button);
		// The cast is unchecked; a wrong type parameter fails only where the caller uses the
		// result.
		return (T) Phone.startedBy(shadowOf(from).getNextStartedActivity()).get();
	}

	/** Lets the main thread run until the condition holds, for up to the given time. */
	protected static void until(long millis, Callable<Boolean> condition) throws Exception {
		// For example until(3000, c) idles and checks c, then every 20 ms sleeps, idles and checks
		// again until 3 s of wall time have passed; the condition is checked before the deadline,
		// so one that turns true on the last poll still passes.
		long end = System.currentTimeMillis() + millis;
		Phone.idle();
		while (!condition.call()) {
			assertTrue("in time", System.currentTimeMillis() < end);
			Thread.sleep(20);
			Phone.idle();
		}
	}

	/** The app's connection, if it has made one yet. */
	protected static ActReceiverConnection connection() {
		// Reads the private static field named instance by reflection, so a rename of that field
		// breaks every test that uses it.
		return ReflectionHelpers.getStaticField(ActReceiverConnection.class, "instance");
	}

	@After
	public void disconnect() throws Exception {
		// Only a test that connected has a connection to end.
		if (connection() != null) {
			connection().disconnect();
		}
		if (receiver != null) {
			receiver.close();
		}
		Phone.idle();
	}
}
