/*
 * Static helpers that build dialogs on the given context. Errors go through the private
 * showDialog, which has a single OK button. Questions go through confirm, and success messages
 * through a toast.
 */
package com.pelvenia.mitgun.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * Dialogs and checks shared by the screens.
 */
public class DriverCompleteUtility {

	public static void showError(String message, Activity act) {
		showDialog("Error", message, act);
	}

	/**
	 * Falls back to toString when the message is null or blank, so the dialog names at least the
	 * exception class.
	 */
	public static void showError(Throwable t, Context ctx) {
		String message = t.getMessage();
		if (message == null || message.trim().length() == 0) {
			message = t.toString();
		}
		showDialog("Error", message, ctx);
	}

	/**
	 * Yes/No question; each button calls its listener.
	 */
	public static void confirm(String message, String title, Context ctx,
			DialogInterface.OnClickListener yesListener,
			DialogInterface.OnClickListener noListener) {
		// Not cancelable, so neither back nor a tap outside dismisses it; the user must press Yes
		// or No.
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setCancelable(false).setPositiveButton("Yes", yesListener)
				.setNegativeButton("No", noListener).show();
	}

	/**
	 * A toast, as the callers finish their screen right after.
	 */
	public static void showSuccess(String message, Activity act) {
		// Using the application context keeps the toast showing after the calling activity
		// finishes.
		Toast.makeText(act.getApplicationContext(), message, Toast.LENGTH_LONG)
				.show();
	}

	/**
	 * Whether the company wants a waybill number entered at pickup.
	 */
	public static boolean checkWaybillOnPickup(Activity act) {
		DriverCompletePreferences prefs = new PreferenceSerializer(act)
				.getApplicationPreferences();
		// Null preferences count as no waybill check.
		return prefs != null && prefs.isWaybillOnPickup();
	}

	private static void showDialog(String title, String message, Context ctx) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
				.setPositiveButton("OK", null).show();
	}
}
