/*
 * Runs Robolectric tests for the splash screen: the trial notice at first start, the options menu
 * before and after connecting, the back button's exit question and the battery and RSSI readings
 * on the servo screen's status bar. They use the WithReceiver helpers to launch and connect, then
 * read dialogs, menus and drawables through Robolectric shadows. The exit test swaps in a security
 * manager for a while, so it can observe System.exit without the test run ending.
 */
package com.welsaza.actreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.welsaza.stubs.Phone;
import com.welsaza.stubs.ReceiverStandIn;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;

public class SplashTest extends WithReceiver {

	@Test
	public void startsWithConnectAloneUnderTheTrialNotice() throws Exception {
		splash = Phone.launch().get();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice.isShowing());
		assertEquals(splash.getString(R.string.notification), shadowOf(notice).getTitle().toString());
		String html = shadowOf((WebView) shadowOf(notice).getView()).getLastLoadData().data;
		// The notice's HTML must hold the light-edition heading and no "%a" left in it.
		assertTrue(html, html.contains("<h3>Light edition</h3>") && !html.contains("%a"));
		assertEquals(View.VISIBLE, splash.findViewById(R.id.splashscreen_connect).getVisibility());
		// Before any connection, Connect is the only one of the four buttons shown.
		for (int id : new int[] { R.id.splashscreen_startmixer, R.id.splashscreen_startAfterflight, R.id.splashcreen_telemetrie }) {
			assertEquals(View.GONE, splash.findViewById(id).getVisibility());
		}
		// The negative answer closes the notice but leaves the splash screen running.
		Phone.answerTrialNotice(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(notice.isShowing());
		assertFalse(splash.isFinishing());
	}

	@Test
	public void buyOpensTheMarketAndClosesTheSplashScreen() throws Exception {
		splash = Phone.launch().get();
		// The positive answer opens the market page with ACTION_VIEW and finishes the splash
		// screen.
		Phone.answerTrialNotice(DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(splash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.welsaza.actreceiver", market.getDataString());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void theOptionsMenuFollowsTheConnectionAndOpensAbout() throws Exception {
		launch();
		RoboMenu menu = new RoboMenu(splash);
		splash.onPrepareOptionsMenu(menu);
		// Menu item 0 reads connect before a connection and disconnect after it.
		assertEquals(splash.getString(R.string.connect), menu.findItem(0).getTitle().toString());
		shadowOf(splash).clickMenuItem(1);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.about), shadowOf(about).getTitle().toString());
		assertTrue(Phone.visibleTexts(shadowOf(about).getView()).contains(splash.getString(R.string.app_description)));
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertFalse(about.isShowing());

		pair(ReceiverStandIn.Mode.CONFIGURATION);
		pickReceiver();
		// The Connect button goes away only once the receiver's mode has been recognised, which
		// can take up to 15 s.
		assertTrue(Phone.waitFor(splash, R.id.splashscreen_connect, View.GONE, 15000));
		menu = new RoboMenu(splash);
		splash.onPrepareOptionsMenu(menu);
		assertEquals(splash.getString(R.string.disconnect), menu.findItem(0).getTitle().toString());
	}

	@Test
	public void backAsksBeforeItDisconnectsAndEnds() throws Exception {
		connect(ReceiverStandIn.Mode.CONFIGURATION);
		splash.onBackPressed();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(splash.getString(R.string.doExitMessage), shadowOf(exit).getMessage().toString());
		// Answering no keeps both the app and the link.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(splash.isFinishing());
		assertTrue(connection().isConnected());

		splash.onBackPressed();
		SecurityManager before = System.getSecurityManager();
		// Lets every check pass except exit, which becomes a SecurityException that carries the
		// status, so exit(0) can be seen without the JVM stopping.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission perm) {}
			@Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
		});
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Phone.idle();
			// Reached only when the positive answer did not call exit.
			throw new AssertionError("the app did not end");
		} catch (RuntimeException e) {
			Throwable cause = e;
			// The SecurityException reaches the test wrapped by the click or looper handling, so
			// the cause chain is walked until it is found.
			while (!(cause instanceof SecurityException)) {
				cause = cause.getCause();
			}
			assertEquals("exit 0", cause.getMessage());
		} finally {
			// Restored in finally so that later tests run under the previous manager, whatever
			// happens here.
			System.setSecurityManager(before);
		}
		assertTrue(splash.isFinishing());
		assertFalse(connection().isConnected());
	}

	private static int drawableOf(ImageView view) {
		// Gives the resource id the drawable was loaded from, so the assertions can name the
		// status icon.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theStatusBarShowsEachReadingAsItComes() throws Exception {
		connect(ReceiverStandIn.Mode.CONFIGURATION);
		// A raw 255 battery and 204 RSSI show as 6.00V and 79%; later, 0 and 51 show as 3.00V and
		// 19%, each with its own icon.
		receiver.battery = 255;
		receiver.rssi = 204;
		final Activity servos = open(splash, R.id.splashscreen_startmixer);
		final TextView battery = (TextView) servos.findViewById(R.id.main_bat_txt);
		final TextView rssi = (TextView) servos.findViewById(R.id.main_RSSI_txt);
		until(3000, () -> "6.00V".equals(battery.getText().toString()));
		assertEquals("79%", rssi.getText().toString());
		assertEquals(R.drawable.battery_status5, drawableOf((ImageView) servos.findViewById(R.id.main_bat)));
		assertEquals(R.drawable.connection_status4, drawableOf((ImageView) servos.findViewById(R.id.main_RSSI)));

		receiver.battery = 0;
		receiver.rssi = 51;
		until(3000, () -> "3.00V".equals(battery.getText().toString()));
		until(3000, () -> "19%".equals(rssi.getText().toString()));
		assertEquals(R.drawable.battery_status0, drawableOf((ImageView) servos.findViewById(R.id.main_bat)));
		assertEquals(R.drawable.connection_status1, drawableOf((ImageView) servos.findViewById(R.id.main_RSSI)));

		// A servo screen opened afterwards shows the last readings straight away, without waiting
		// for new ones.
		Activity again = open(splash, R.id.splashscreen_startmixer);
		assertEquals("3.00V", ((TextView) again.findViewById(R.id.main_bat_txt)).getText().toString());
		assertEquals("19%", ((TextView) again.findViewById(R.id.main_RSSI_txt)).getText().toString());
	}
}
