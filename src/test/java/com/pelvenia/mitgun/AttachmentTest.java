/*
 * Tests the add-attachment screen for order 5001 as driver 101. The helpers open it with camera
 * permission and wait for its three categories, and upload saves and waits for the attachment
 * record. One test takes a photo through the camera intent and checks the preview and the uploaded
 * bytes; the other sends the third category through the document scanner activity.
 */
package com.pelvenia.mitgun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Add attachment, joined from another version: categories, camera or scanner, upload. */
public class AttachmentTest extends StubTest {

	private Activity attachmentScreen() throws Exception {
		login("101");
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Activity screen = Robolectric.buildActivity(AddAttachmentActivity.class,
				new Intent().putExtra("com.pelvenia.mitgun.order", "5001")).setup().get();
		Spinner categories = (Spinner) screen.findViewById(R.id.addAttachmentCategorySpinner);
		// The categories load asynchronously, so the test polls for all three before making any
		// selection.
		Screens.waitFor(() -> categories.getCount() == 3);
		return screen;
	}

	private Map<String, String> upload(Activity screen) throws InterruptedException {
		Screens.click(screen, R.id.addAttachmentSaveButton);
		// The screen finishes at once on save; the test then polls for the record, because the
		// upload completes later.
		assertTrue(screen.isFinishing());
		Screens.waitFor(() -> stub.find("attachment", "order", "5001") != null);
		return stub.find("attachment", "order", "5001");
	}

	private static void assertPreviewShown(Activity screen) {
		ImageView preview = (ImageView) screen.findViewById(R.id.addAttachmentPreview);
		assertEquals(View.VISIBLE, preview.getVisibility());
		// The preview must be visible and hold an actual bitmap, not just an empty image view.
		assertNotNull(((BitmapDrawable) preview.getDrawable()).getBitmap());
	}

	@Test
	public void aPictureTakenIsPreviewedAndUploadedWithItsCategory() throws Exception {
		Activity screen = attachmentScreen();
		Spinner categories = (Spinner) screen.findViewById(R.id.addAttachmentCategorySpinner);
		assertEquals("Proof of delivery", categories.getItemAtPosition(0));
		Screens.click(screen, R.id.addAttachmentSaveButton);
		// Saving before any picture exists is refused with this toast.
		assertEquals("Picture not found. Take a picture before saving.", ShadowToast.getTextOfLatestToast());

		// Index 1 is Damage, as the upload assertion below confirms.
		categories.setSelection(1);
		Screens.click(screen, R.id.addAttachmentTakePicButton);
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera is faked: the test writes a 64 by 48 red JPEG to the file the screen asked
		// the camera to fill, then returns RESULT_OK.
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertPreviewShown(screen);

		Map<String, String> attachment = upload(screen);
		assertEquals("Damage", attachment.get("category"));
		assertEquals(photo.getName(), attachment.get("name"));
		// The stored bytes must equal the file exactly, so the upload sends the JPEG unaltered.
		assertArrayEquals(Files.readAllBytes(photo.toPath()), stub.attachment(photo.getName()));
	}

	@Test
	public void paperworkGoesThroughTheDocumentScanner() throws Exception {
		Activity screen = attachmentScreen();
		((Spinner) screen.findViewById(R.id.addAttachmentCategorySpinner)).setSelection(2);
		Screens.click(screen, R.id.addAttachmentTakePicButton);
		ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(com.scanlibrary.ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The scanner activity really runs, and its result code and intent are handed back, so the
		// preview comes from its actual output.
		Activity scanner = Screens.open(scan.intent);
		shadowOf(screen).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		assertPreviewShown(screen);
		assertEquals("Paperwork", upload(screen).get("category"));
	}
}
