/*
 * Stand-in for the document-scanning library's screen, an outside library that is not had here.
 * It does not scan: it returns at once, as the library does when a document is scanned, the Uri of
 * an image under "scannedResult"; the image is a plain placeholder, a solid grey page.
 */
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ScanActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The starting intent's extras are never read, while the library's screen reads them to
		// open the camera or the gallery.
		Bitmap page = Bitmap.createBitmap(210, 297, Bitmap.Config.ARGB_8888);
		page.eraseColor(Color.LTGRAY);
		File file = new File(getCacheDir(), "scanned.jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			page.compress(Bitmap.CompressFormat.JPEG, 90, out);
			setResult(RESULT_OK, new Intent().putExtra("scannedResult", Uri.fromFile(file)));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
