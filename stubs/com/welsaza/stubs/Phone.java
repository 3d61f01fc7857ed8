/*
 * The start command's launcher (not a test): runs the app in Robolectric as a phone would, with
 * the receiver stand-in paired, and prints the splash screen's visible texts once the receiver's
 * mode is recognised. Its steps are the user's, so the tests take them too.
 */
package com.welsaza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welsaza.actreceiver.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Phone {

	/** Starts the app: mvn -q test-compile exec:exec [-Dmode=telemetry]. */
	public static void main(String[] args) {
		System.setProperty("receiver.mode", args.length > 0 ? args[0] : "config");
		Result result = new JUnitCore().run(Phone.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		ReceiverStandIn.Mode mode = System.getProperty("receiver.mode", "config").startsWith("tele")
				? ReceiverStandIn.Mode.TELEMETRY : ReceiverStandIn.Mode.CONFIGURATION;
		ReceiverStandIn receiver = new ReceiverStandIn(mode);
		receiver.start();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Activity splash = launch().get();
		answerTrialNotice(DialogInterface.BUTTON_NEGATIVE);
		tap(splash, R.id.splashscreen_connect);
		pick(splash, ReceiverStandIn.NAME);
		if (!waitFor(splash, R.id.splashscreen_connect, View.GONE, 15000)) {
			throw new AssertionError("the receiver's mode was not recognised");
		}
		System.out.println("Receiver stand-in in " + mode + " mode; the splash screen shows:");
		for (String text : visibleTexts(splash.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
		System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		receiver.close();
	}

	/** Starts the manifest's launcher activity. */
	public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(context.getPackageName());
		String launcher = context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return startedBy(intent.setClassName(context, launcher));
	}

	/** Presses a button of the trial notice, which opens over the splash screen. */
	public static void answerTrialNotice(int which) {
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		notice.getButton(which).performClick();
		idle();
	}

	public static void tap(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	/**
	 * Picks the named device in the device list that the activity has just started for a result,
	 * and hands the list's result back to it.
	 */
	public static void pick(Activity activity, String deviceName) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		ActivityController<? extends Activity> list = startedBy(started.intent);
		ListView paired = (ListView) list.get().findViewById(R.id.paired_devices);
		for (int i = 0; i < paired.getCount(); i++) {
			if (paired.getItemAtPosition(i).toString().startsWith(deviceName + "\n")) {
				paired.performItemClick(paired.getAdapter().getView(i, null, paired), i, i);
			}
		}
		returnResult(activity, started, list.get());
		list.pause().stop().destroy();
	}

	/** Builds and shows the activity that an intent starts. */
	public static ActivityController<? extends Activity> startedBy(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			idle();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Hands a finished activity's result to the activity that started it for one. */
	public static void returnResult(Activity caller, ShadowActivity.IntentForResult started, Activity finished) {
		shadowOf(caller).receiveResult(started.intent, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		idle();
	}

	/** Runs what is due on the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main thread run until the view has the visibility, or the time is up. */
	public static boolean waitFor(Activity activity, int id, int visibility, long millis)
			throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (activity.findViewById(id).getVisibility() != visibility) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
			idle();
		}
		return true;
	}

	public static List<String> visibleTexts(View view) {
		List<String> texts = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The dialog shown last, if it is still showing. */
	public static Dialog shownDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}
}
