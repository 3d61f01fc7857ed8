/*
 * Runs Robolectric tests for the servo signal screen and the servo mixer, with the app connected
 * to a ReceiverStandIn that counts messages by number and keeps a mix array for each servo.
 * Helpers open the signal screen, tap a servo's bar to open its mixer, answer the latest dialog
 * and wait for a running total of 232 messages. Each test acts through taps, menu items and
 * dialogs, then checks the receiver's arrays, toasts and views. The received(...) counts add up
 * from the moment of connecting, so the waits on them mark when a send has been handled.
 */
package com.welsaza.actreceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.welsaza.actreceiver.activities.mixer.Configuration;
import com.welsaza.actreceiver.activities.mixer.ServoConfiguration;
import com.welsaza.actreceiver.activities.mixer.ServoMixerActivity;
import com.welsaza.actreceiver.io.PersistUtil;
import com.welsaza.stubs.Phone;
import com.welsaza.stubs.ReceiverStandIn;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.Serializable;

public class ServoTest extends WithReceiver {

	/** What ServoConfiguration.getDefaultConfiguration gives, in the 231 layout. */
	private static int[] defaults(int servo) {
		// Holds 22 entries; entries 5, 9, 13 and 17 carry the zero-based servo number, so servo 3
		// gives 2 in each of them.
		return new int[] { 95, 10, 34, 143, 1, servo - 1, 127, 127, 0, servo - 1, 127, 127,
				0, servo - 1, 127, 127, 0, servo - 1, 127, 127, 0, 0 };
	}

	private Activity signals() throws Exception {
		// The activity opened by the splash screen's mixer button is the servo signal screen that
		// the other helpers work on.
		connect(ReceiverStandIn.Mode.CONFIGURATION);
		return open(splash, R.id.splashscreen_startmixer);
	}

	private static SeekBar bar(Activity signals, int servo) {
		// Assumes the ids from R.id.Servo1 onward are consecutive, so servo n's row has the id
		// Servo1 + n - 1.
		return (SeekBar) signals.findViewById(R.id.Servo1 + servo - 1).findViewById(R.id.ServoStatus);
	}

	/** Taps a servo's row and shows the mixer it opens, once the receiver's values are in. */
	private ServoMixerActivity mixer(Activity signals, int servo) throws Exception {
		SeekBar bar = bar(signals, servo);
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms and 2 pixels apart make a tap on the bar; the assertion then
		// checks that it started the mixer with the zero-based channel servo - 1.
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 5, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 52, 5, 0));
		Intent intent = shadowOf(signals).getNextStartedActivity();
		assertEquals(servo - 1, intent.getIntExtra(ServoMixerActivity.KEY_SERVO_CHANNEL, -1));
		final ServoMixerActivity mixer = (ServoMixerActivity) Phone.startedBy(intent).get();
		// The first mixer's rate button stays empty until the receiver's values are shown, so
		// non-empty text means they have arrived.
		until(3000, () -> rate(mixer, 1).length() > 0);
		return mixer;
	}

	private static View item(Activity mixer, int number, int id) {
		// Mixer numbers 1 to 4 pick one of the four included rows; any other number throws
		// ArrayIndexOutOfBoundsException.
		return mixer.findViewById(new int[] { R.id.mixer1, R.id.mixer2, R.id.mixer3, R.id.mixer4 }[number - 1]).findViewById(id);
	}

	private static String rate(Activity mixer, int number) {
		return ((Button) item(mixer, number, R.id.servomixeritemUpDownRate)).getText().toString();
	}

	private static AlertDialog answer(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Idling the main looper lets the click's work run before the caller makes its checks.
		dialog.getButton(which).performClick();
		Phone.idle();
		return dialog;
	}

	private void until232(int count) throws Exception {
		// The count is the running total since connecting, so callers pass 1, 2, 3 and so on as
		// their sends add up; the short sleep and idle let the app handle the reply before
		// assertions.
		until(5000, () -> receiver.received(232) >= count);
		Thread.sleep(100);
		Phone.idle();
	}

	@Test
	public void barsFollowTheServoSignals() throws Exception {
		connect(ReceiverStandIn.Mode.CONFIGURATION);
		receiver.servos[0] = 11102;
		receiver.servos[1] = 22076;
		// Read before the screen opens, so the later wait proves the screen itself sent five more
		// 224 messages and keeps asking.
		final int asked = receiver.received(224);
		final Activity signals = open(splash, R.id.splashscreen_startmixer);
		// Servo 2 at 22076 drives its bar to 199, servo 1 at 11102 shows 0, and servo 3, left
		// unset, shows 100.
		until(3000, () -> bar(signals, 2).getProgress() >= 199);
		assertEquals(0, bar(signals, 1).getProgress());
		assertEquals(100, bar(signals, 3).getProgress());
		assertEquals("Servo 10", ((TextView) signals.findViewById(R.id.Servo10).findViewById(R.id.ServoLabel)).getText().toString());
		until(3000, () -> receiver.received(224) >= asked + 5);
		mixer(signals, 3);
	}

	@Test
	public void resetAllSendsTheDefaultsToEveryServo() throws Exception {
		Activity signals = signals();
		// Menu item 1 on the signal screen is reset-all, and the positive answer confirms it.
		shadowOf(signals).clickMenuItem(1);
		answer(DialogInterface.BUTTON_POSITIVE);
		until(10000, () -> signals.getString(R.string.allResetted).equals(ShadowToast.getTextOfLatestToast()));
		for (int servo = 1; servo <= 10; servo++) {
			assertArrayEquals(defaults(servo), receiver.mix(servo));
		}
		ServoConfiguration defaults = ServoConfiguration.getDefaultConfiguration(1);
		// Changing mix2 must leave mix3 and mix4 at 0, which shows that the default configuration
		// gives each mixer its own array.
		defaults.mix2[0] = 1;
		assertEquals("each mixer its own", 0, defaults.mix3[0] + defaults.mix4[0]);
	}

	@Test
	public void theMixerWaitsForTheServosValuesBeforeItSends() throws Exception {
		Activity signals = signals();
		// With the receiver silent the mixer never gets this servo's values, so it has nothing to
		// base a send on.
		receiver.silent = true;
		ServoMixerActivity mixer = (ServoMixerActivity) Phone.startedBy(new Intent(signals, ServoMixerActivity.class)).get();
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(mixer).clickMenuItem(1);
		// Menu item 1 opens no dialog without values: the latest dialog is still the same object
		// as before.
		assertTrue("no limits to show yet", before == ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(mixer).clickMenuItem(2);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(mixer.getString(R.string.mixer_changes_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, receiver.received(232));
	}

	@Test
	public void theMixerShowsSwitchesAndTogglesTheReceiversMixers() throws Exception {
		Activity signals = signals();
		int[] held = receiver.mix(2);
		// Changing index 9 of the stored array checks that the mixer shows the receiver's own
		// values for servo 2.
		held[9] = 12;
		receiver.setMix(2, held);
		final ServoMixerActivity mixer = mixer(signals, 2);
		// A rate row shows two percentages when set both ways and one followed by padding when set
		// one way.
		assertEquals("78%          78%", rate(mixer, 1));
		assertEquals("78%          ", rate(mixer, 2));
		assertEquals(1, ((Spinner) item(mixer, 1, R.id.servomixeritemEnable)).getSelectedItemPosition());
		assertEquals(View.VISIBLE, item(mixer, 1, R.id.expandableContent).getVisibility());
		assertEquals(View.GONE, item(mixer, 2, R.id.expandableContent).getVisibility());
		assertEquals("Mixer 2", ((TextView) item(mixer, 2, R.id.expandableTitle)).getText().toString());

		// Previous goes from servo 2 to 1 and then wraps to 10; next wraps from 10 back to 1.
		Phone.tap(mixer, R.id.mixerPrevious);
		settlesOn(mixer, 1);
		Phone.tap(mixer, R.id.mixerPrevious);
		settlesOn(mixer, 10);
		Phone.tap(mixer, R.id.mixerNext);
		settlesOn(mixer, 1);
		((Spinner) mixer.findViewById(R.id.servomixerSource)).setSelection(3);
		settlesOn(mixer, 4);
		until(3000, () -> "TX 4".equals(((Spinner) item(mixer, 1, R.id.servomixeritemSource)).getSelectedItem().toString()));

		int sent = receiver.received(232);
		// Tapping the closed second mixer's title sends one 232 message that sets index 8 of servo
		// 4's array to 1; then it shows the content, a toast and a 25 ms vibration.
		item(mixer, 2, R.id.expandableTitle).performClick();
		until232(sent + 1);
		assertEquals(1, receiver.mix(4)[8]);
		until(3000, () -> mixer.getString(R.string.mixer_changes_applied).equals(ShadowToast.getTextOfLatestToast()));
		until(3000, () -> item(mixer, 2, R.id.expandableContent).getVisibility() == View.VISIBLE);
		assertEquals(25, shadowOf((android.os.Vibrator) mixer.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
	}

	/** Waits until the mixer shows the servo and has no request left unanswered. */
	private void settlesOn(final Activity mixer, final int servo) throws Exception {
		final Spinner source = (Spinner) mixer.findViewById(R.id.servomixerSource);
		// A one-element array lets the lambda keep the previous count between polls.
		final int[] asked = { -1 };
		until(5000, () -> {
			int now = receiver.received(230);
			// Quiet means the 230 count has not changed since the poll 200 ms before; the first
			// poll is never quiet because asked starts at -1.
			boolean quiet = now == asked[0];
			asked[0] = now;
			Thread.sleep(200);
			Phone.idle();
			return quiet && source.getSelectedItemPosition() == servo - 1;
		});
	}

	private static View slider(AlertDialog dialog, int number, int id) {
		// Number 1 gives the first slider and every other number the second.
		return shadowOf(dialog).getView().findViewById(number == 1 ? R.id.extendedSlider1 : R.id.extendedSlider2).findViewById(id);
	}

	@Test
	public void theRateLimitAndDelayDialogsSendOnlyOnOk() throws Exception {
		ServoMixerActivity mixer = mixer(signals(), 1);
		item(mixer, 1, R.id.servomixeritemUpDownRate).performClick();
		AlertDialog rates = ShadowAlertDialog.getLatestAlertDialog();
		// The rate dialog opens at 228, labelled 78%; one add step and OK then store 101 at index
		// 6 of servo 1's array.
		assertEquals(228, ((SeekBar) slider(rates, 1, R.id.extendedSliderProgress)).getProgress());
		assertEquals("78%", ((TextView) slider(rates, 1, R.id.extendedSliderProgressLabel)).getText().toString());
		slider(rates, 1, R.id.extendedSliderAdd).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		until232(1);
		assertEquals(101, receiver.mix(1)[6]);

		item(mixer, 1, R.id.servomixeritemUpDownRate).performClick();
		// The dialog's special action, once confirmed, stores 154 and 155 at indexes 6 and 7.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.SpecialAction).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		until232(2);
		assertEquals(154, receiver.mix(1)[6]);
		assertEquals(155, receiver.mix(1)[7]);

		shadowOf(mixer).clickMenuItem(1);
		AlertDialog limits = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2200 msec", ((TextView) slider(limits, 1, R.id.extendedSliderProgressLabel)).getText().toString());
		slider(limits, 1, R.id.extendedSliderSub).performClick();
		SeekBar low = (SeekBar) slider(limits, 2, R.id.extendedSliderProgress);
		low.setProgress(low.getMax());
		// Pushed to its maximum, the second limit slider stops at 15472 rather than its max, as
		// the assertion message puts it.
		assertEquals("high is never below low", 15472, low.getProgress());
		assertEquals("800 msec", ((TextView) slider(limits, 2, R.id.extendedSliderMinLabel)).getText().toString());
		answer(DialogInterface.BUTTON_POSITIVE);
		until232(3);
		// Only the first four entries are compared, as they are the ones the limits dialog sets.
		assertArrayEquals(new int[] { 0x5E, 0xFF, 0x5E, 0xFF }, java.util.Arrays.copyOf(receiver.mix(1), 4));

		shadowOf(mixer).clickMenuItem(2);
		AlertDialog delay = ShadowAlertDialog.getLatestAlertDialog();
		slider(delay, 1, R.id.extendedSliderAdd).performClick();
		assertEquals("216ms", ((TextView) slider(delay, 1, R.id.extendedSliderProgressLabel)).getText().toString());
		// Cancel sends nothing: the total stays at 4 after the next confirmed change, so only the
		// confirmed delay change went out.
		answer(DialogInterface.BUTTON_NEGATIVE);
		shadowOf(mixer).clickMenuItem(2);
		slider(ShadowAlertDialog.getLatestAlertDialog(), 2, R.id.extendedSliderSub).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		until232(4);
		assertEquals(4, receiver.received(232));
		assertEquals(10, receiver.mix(1)[20]);
		assertEquals(9, receiver.mix(1)[21]);

		// Menu item 0, once confirmed, puts servo 1 back to the default array.
		shadowOf(mixer).clickMenuItem(0);
		answer(DialogInterface.BUTTON_POSITIVE);
		until232(5);
		assertArrayEquals(defaults(1), receiver.mix(1));
	}

	private static String exportAs(String name) {
		// The export dialog's view is the EditText itself; the toast read after OK reports the
		// result.
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(name);
		answer(DialogInterface.BUTTON_POSITIVE);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void exportsAndImportsAllServosBehindTheLightCheck() throws Exception {
		final Activity signals = signals();
		RoboMenu menu = new RoboMenu(signals);
		signals.onCreateOptionsMenu(menu);
		// Export (2) and import (3) show as disabled in the light edition's menu, yet calling
		// onOptionsItemSelected still runs them, subject to the storage check.
		assertFalse(menu.findItem(2).isEnabled());
		assertFalse(menu.findItem(3).isEnabled());

		signals.onOptionsItemSelected(new RoboMenuItem(2));
		assertEquals(signals.getString(R.string.DataExport_Not_Available), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		signals.onOptionsItemSelected(new RoboMenuItem(2));
		// A name of only spaces is refused with Filename_Invalid.
		assertEquals(signals.getString(R.string.Filename_Invalid), exportAs("  "));
		signals.onOptionsItemSelected(new RoboMenuItem(2));
		exportAs("all servos");
		until(8000, () -> signals.getString(R.string.export_Successfull).equals(ShadowToast.getTextOfLatestToast()));
		// Exporting all servos writes a .cfgx file, while one servo's export writes .cfg.
		assertTrue(new File(PersistUtil.CONFIG_DESTINATION, "all servos.cfgx").isFile());

		// Resetting servo 5 puts 127 at index 6, so reading 100 there afterwards shows that the
		// file's values were sent back; the import sends one 232 message per servo, ten in all.
		receiver.setMix(5, defaults(5));
		signals.onOptionsItemSelected(new RoboMenuItem(3));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("all servos", shadowOf(list).getItems()[0].toString());
		shadowOf(list).clickOnItem(0);
		until(8000, () -> signals.getString(R.string.importAllDone).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(100, receiver.mix(5)[6]);
		assertEquals(10, receiver.received(232));

		// with the link lost, both say that they failed
		receiver.dropLink();
		signals.onOptionsItemSelected(new RoboMenuItem(3));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		until(8000, () -> ShadowToast.showedToast(signals.getString(R.string.import_Failed)));
		signals.onOptionsItemSelected(new RoboMenuItem(2));
		exportAs("lost");
		until(8000, () -> ShadowToast.showedToast(signals.getString(R.string.export_Failed)));
	}

	@Test
	public void exportsAndImportsOneServoBehindTheLightCheck() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServoMixerActivity mixer = mixer(signals(), 7);
		RoboMenu menu = new RoboMenu(mixer);
		mixer.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(3).isEnabled());
		assertFalse(menu.findItem(4).isEnabled());

		mixer.onOptionsItemSelected(new RoboMenuItem(3));
		assertEquals(mixer.getString(R.string.export_Successfull), exportAs("servo seven"));
		assertTrue(new File(PersistUtil.CONFIG_DESTINATION, "servo seven.cfg").isFile());

		receiver.setMix(7, defaults(7));
		mixer.onOptionsItemSelected(new RoboMenuItem(4));
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		// The position is looked up by name instead of assumed to be the first entry.
		int position = java.util.Arrays.asList(shadowOf(list).getItems()).indexOf("servo seven");
		shadowOf(list).clickOnItem(position);
		until232(1);
		assertEquals(100, receiver.mix(7)[6]);
		assertEquals(10, receiver.mix(7)[20]);

		// a file that holds anything but a configuration's own classes is not read
		PersistUtil.storeConfiguration(new Foreign(), "foreign", PersistUtil.ConfigType.Servo);
		assertEquals(null, PersistUtil.getConfiguration("foreign", PersistUtil.ConfigType.Servo));
	}

	/**
	 * A serializable Configuration that is not one of the app's own classes, used only to write a
	 * file that getConfiguration must return as null.
	 */
	static class Foreign implements Configuration, Serializable {
		private static final long serialVersionUID = 1L;
	}
}
