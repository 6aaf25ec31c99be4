/*
 * Runs as a JUnit test so that Robolectric can host the app for a person at the console. It prints
 * the URL to enter, launches the first screen through StartTest.launch, then walks that screen's
 * view tree and prints every visible text. Last, it prints the latest dialog with its title,
 * message and two buttons if that dialog is still showing.
 */
package com.pelvenia.mitgun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import dispatch.DispatchServer;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command's host (README): Robolectric stands in for the device. It creates the
 * Application and the launcher screen as Android does and prints what that screen shows, after
 * starting the stand-in dispatch web service (stubs/) from its data file (-Dstub.data=FILE).
 * Not part of the test suite; run with -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		String data = System.getProperty("stub.data");
		// A stub.data property that is set replaces the default data file; the path is resolved
		// against the working directory.
		DispatchServer stub = DispatchServer.start(data == null ? DispatchServer.DEFAULT_DATA : Path.of(data));
		System.out.println("Dispatch web service stand-in: enter " + stub.url() + " as the web service URL");
		Activity screen = StartTest.launch();
		System.out.println("== " + screen.getTitle() + " (" + screen.getClass().getSimpleName() + ")");
		print(screen.getWindow().getDecorView());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog dismissed during launch is left out. The print assumes the dialog has both a
		// positive and a negative button, since getButton gives null for one that is missing.
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog: " + shadowOf(dialog).getTitle());
			System.out.println(shadowOf(dialog).getMessage());
			System.out.println("[" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
					+ dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
		}
	}

	/**
	 * Walks the tree depth first and skips a view that is not VISIBLE together with all its
	 * children. A text view prints only when it has text, except edit fields, which print even
	 * when empty so that their hint shows: an empty field prints its class name, a colon, nothing,
	 * then its hint in brackets.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && (((TextView) view).length() > 0 || view instanceof EditText)) {
			TextView text = (TextView) view;
			String hint = text.getHint() == null ? "" : " (" + text.getHint() + ")";
			System.out.println(view.getClass().getSimpleName() + ": " + text.getText() + hint);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				print(group.getChildAt(i));
		}
	}
}
