/*
 * Offers static helpers for text fields and the soft keyboard, for focus and selection, and for
 * reading the app's version name. Most helpers post their work to the view's message queue after a
 * short delay instead of acting at once, and every helper that needs the input method service
 * skips its work when that service is null.
 */
package com.welsaza.actreceiver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public final class Utils {
	
	public static void showSoftKeyboard(Context context, final EditText editText) {
		final Object service = context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (service != null) {
			// Shows the keyboard after 50 ms, via the field's message queue, rather than at once.
			editText.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager inputMethodManager = (InputMethodManager) service;
					inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 50);
		}
	}
	
	public static void hideSoftKeyboard(Context context, EditText editText) {
		Object service = context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (service != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) service;
			inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}
	
	public static void requestFocusDelayed(final View view, int delayInMilliseconds) {
		if (view != null) {
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					view.requestFocus();
				}
			}, delayInMilliseconds);
		}
	}

	public static void selectAll(final EditText editText) {
		if (editText != null) {
			editText.postDelayed(new Runnable() {
				@Override
				public void run() {
					CharSequence seq = editText.getText();
					if ((seq != null) && (seq.length() > 0)) {
						// Selects the whole text, for example indices 0 to 5 for "hello"; an empty
						// field is left as it is.
						editText.setSelection(0, seq.length());
					}
				}
			}, 50);
		}
	}

	public static void selectNothing(EditText editText) {
		if (editText != null) {
			CharSequence seq = editText.getText();
			if ((seq != null) && (seq.length() > 0)) {
				// Puts the cursor after the last character, which removes any selection without
				// changing the text.
				editText.setSelection(seq.length(), seq.length());
			}
		}
	}
	
	public static boolean isKeyboardActive(Context context) {
		boolean active = false;
		
		Object service = context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (service != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) service;
			active = inputMethodManager.isActive();
		}
		
		return active;
	}

	public static String getVersionInfo(Context context) {
		String version = "";
		try {
			// Returns the version name from the manifest; if the package lookup fails, the empty
			// string is kept.
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0 ).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
}
