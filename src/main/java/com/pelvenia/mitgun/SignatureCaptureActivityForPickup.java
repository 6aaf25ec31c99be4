/*
 * Captures a handwritten signature for a set of pickup orders, posts it to the web service as a
 * base64 PNG, then opens POPActivity. MyView turns touches into smoothed paths and commits each
 * finished stroke to an offscreen bitmap. The post menu item compresses that bitmap on the UI
 * thread, shows a progress dialog and starts a worker thread that runs run(). run() builds the
 * request from preferences, credentials and the orders extra, posts it, and hands a 200 reply to
 * parseResponse. Every outcome returns to the UI thread as a Handler message: what 100 updates the
 * dialog text, -1 shows an error and keeps the screen open, and 2320 dismisses the dialog and
 * moves on. An I/O failure saves the request through FailedDispatchHandler and also sends 2320.
 */
package com.pelvenia.mitgun;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.FailedDispatchHandler;
import com.pelvenia.mitgun.util.OrdersGetPackageCount;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.util.UserLoginCredentials;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Represents the delivery signature capture activity for pickup.
 */
public class SignatureCaptureActivityForPickup extends GraphicsActivity implements Runnable, Handler.Callback
{

	/**
	 * Represents the mView.
	 */
	private MyView mView = null;

	/**
	 * Represents the imageBytes.
	 */
	private byte[] imageBytes = null;

	/**
	 * Represents the progress dialog.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Represents the progress dialog id.
	 */
	private static final int PROGRESS_DIALOG = 0;

	/**
	 * Represents the progress id.
	 */
	private final int PROGRESS_MESSAGE = 100;

	// the devicewidth and height.
	/**
	 * Represents the imageWidth.
	 */
	private int imageWidth = 800;

	/**
	 * Represents the imageHeight.
	 */
	private int imageHeight = 600;

	/**
	 * @see com.pelvenia.mitgun.GraphicsActivity#onCreate(android.os.Bundle).
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// get the imageWidth and imageHeight
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		this.imageWidth = metrics.widthPixels;
		this.imageHeight = metrics.heightPixels;

		// MyView must be built after imageWidth and imageHeight are set, because its bitmap field
		// initializer reads them during construction; building it earlier would give the 800 by
		// 600 defaults.
		this.mView = new MyView(this);
		this.setContentView(this.mView);

		// show back button on action bar.
		try
		{
			this.getActionBar().setDisplayHomeAsUpEnabled(true);
			ViewConfiguration config = ViewConfiguration.get(this);
			// Clearing this private framework flag makes the device count as having no hardware
			// menu key, so the menu items appear in the action bar overflow. Any failure here,
			// including a missing action bar, is swallowed.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

			if (menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception e)
		{
			// do nothing
		}

		Intent intent = this.getIntent();
		// onResume calls contains on this value, so the launching intent must supply this extra.
		this.orders = intent.getStringExtra("com.pelvenia.mitgun.signatureorderspickup");

		// The paint is set after the view is created, which works because MyView reads mPaint only
		// when drawing or committing a stroke, not in its constructor; strokes are opaque blue, 4
		// pixels wide, with round joins and caps.
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
		this.mPaint.setDither(true);
		this.mPaint.setColor(0xFF0000FF);
		this.mPaint.setStyle(Paint.Style.STROKE);
		this.mPaint.setStrokeJoin(Paint.Join.ROUND);
		this.mPaint.setStrokeCap(Paint.Cap.ROUND);
		this.mPaint.setStrokeWidth(4);

		// The handler is created on the UI thread and bound to its looper, so messages sent from
		// the worker thread run handleMessage on the UI thread.
		this.handler = new Handler(this);
	}

	/**
	 * @see android.app.Activity#onResume().
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		OrdersGetPackageCount pkgCnt = new OrdersGetPackageCount(this);

		// Both branches build the same title, so the count shown comes only from
		// OrdersGetPackageCount applied to the whole orders string.
		if (this.orders.contains(","))
		{
			this.setTitle("Sign for " + pkgCnt.getPackageCount(this.orders) + " packages");
		}
		else
			this.setTitle("Sign for " + pkgCnt.getPackageCount(this.orders) + " packages");

	}

	/**
	 * The orders to capture signature for.
	 */
	private String orders = null;

	/**
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog progressDialog = null;

		switch (id)
		{
		case SignatureCaptureActivityForPickup.PROGRESS_DIALOG:

			if (this.progressDialog != null)
			{
				this.progressDialog = null;
			}

			// showDialog calls this only the first time for an id and reuses the dialog
			// afterwards, so the field keeps the one instance that handleMessage updates, cancels
			// or dismisses; it cannot be cancelled, so the back key cannot close it while a post
			// is running.
			progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Saving signature, please wait...");

			// we keep this instance
			this.progressDialog = progressDialog;

			break;
		}

		// An unknown id returns null.
		return progressDialog;
	}

	/**
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		this.getMenuInflater().inflate(R.menu.signaturecapturemenu, menu);

		return true;
	}

	/**
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
		case android.R.id.home:
			this.finish();
			break;

		case R.id.signatureCaptureScreenPostMenu:
			this.postSignature();
			break;

		case R.id.signatureCaptureScreenBackMenu:
			this.finish();
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * postSignature.
	 */
	private void postSignature()
	{
		// The dialog is shown before the worker starts, because handleMessage uses progressDialog
		// for every message it handles.
		this.showDialog(SignatureCaptureActivityForPickup.PROGRESS_DIALOG);
		// The field is cleared first so that a failed compression leaves null instead of the bytes
		// from an earlier post.
		this.imageBytes = null;

		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// PNG is lossless, so Bitmap.compress ignores the quality of 100; the whole
			// display-sized bitmap is encoded here on the UI thread.
			this.mView.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			this.imageBytes = out.toByteArray();
			out.close();

			// post the signature on a background thread.
			Thread thread = new Thread(this);
			// Thread.start makes imageBytes, written above, visible to run() on the new thread.
			thread.start();

		}
		catch (IOException ioe)
		{
			// display error message
			DriverCompleteUtility.showError(ioe, this);
		}
	}

	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		HttpURLConnection conn = null;
		InputStream is = null;
		String signatureURL = null;
		byte[] postDataBytes = null;

		try
		{
			if (this.imageBytes == null)
			{
				throw new IOException("imageBytes is null");
			}

			// The PNG bytes become text through Base64_old and are later URL-encoded as the form's
			// signature field.
			String base64 = Base64_old.encodeBytes(this.imageBytes);
			PreferenceSerializer serializer = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = serializer.getApplicationPreferences();

			// A what of -1 reaches the error branch of handleMessage, which cancels the dialog and
			// shows the text; returning early leaves the screen open so the driver can post again.
			if (prefs == null)
			{
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch application preferences");
				this.handler.sendMessage(msg);
				return;
			}

			String webServiceURL = prefs.getWebServiceURL();

			if ((webServiceURL == null) || (webServiceURL.trim().length() == 0))
			{
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch web service url");
				this.handler.sendMessage(msg);
				return;
			}

			UserLoginCredentials credentials = DriverCompleteSession.getUserLoginCredentials(this);
			String driverNo = credentials.getDriverNo();

			Intent intent = this.getIntent();
			String orders = intent.getStringExtra("com.pelvenia.mitgun.signatureorderspickup");

			// For driver 7 and orders "A1,A2", the query becomes
			// "?command=capturesignatureforpickup&drivernum=7&imagetype=png&ordernum=A1%2CA2",
			// with the comma encoded.
			signatureURL = webServiceURL + "?command=capturesignatureforpickup" + "&drivernum=" + URLEncoder.encode(driverNo, "UTF-8") + "&imagetype=png" + "&ordernum="
					+ URLEncoder.encode(orders, "UTF-8");

			URL url = new URL(signatureURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
			conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-CA");
			conn.setRequestProperty("Accept", "text/xml");
			conn.setRequestProperty("Connection", "Keep-Alive");

			Log.d("Signature", base64);
			// URLEncoder turns the base64 characters '+', '/' and '=' into %2B, %2F and %3D, so
			// the value comes through form decoding unchanged.
			String postData = "signature=" + URLEncoder.encode(base64, "UTF-8");
			postDataBytes = postData.getBytes();
			// After URL encoding the body is plain ASCII, so the byte count used for the length
			// header matches the characters sent.
			conn.setRequestProperty("Content-length", "" + postDataBytes.length);

			// A timeout raises an IOException subclass, so a slow server leads to the
			// failed-dispatch path below rather than an error message.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);

			OutputStream os = conn.getOutputStream();
			os.write(postDataBytes);
			os.flush();
			os.close();

			Log.d("SignatureCaptureActivity", "Opening url: " + signatureURL);
			Log.d("SignatureCaptureActivity", "Posting Signature: " + postData);
			String body = null;

			// getResponseCode completes the request and reads the status; only exactly 200 counts
			// as a reply to parse, and any other code, including other 2xx codes, takes the else
			// branch.
			int rc = conn.getResponseCode();

			if (rc == 200)
			{
				Message msg = new Message();
				msg.what = this.PROGRESS_MESSAGE;
				msg.obj = "Receiving data from server";
				this.handler.sendMessage(msg);

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int bytesInStream = 0;
				is = conn.getInputStream();
				while ((bytesInStream = is.read(buffer)) != -1)
				{
					out.write(buffer, 0, bytesInStream);
				}
				is.close();
				is = null;

				conn.disconnect();
				conn = null;

				byte[] response = out.toByteArray();
				out.close();

				body = new String(response);
				Log.d("SignatureCaptureActivity", body);

				// On a 200 reply, parseResponse sends the final message; run sends nothing more
				// itself.
				this.parseResponse(response, signatureURL, postDataBytes);
			}
			else
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int bytesInStream = 0;
				is = conn.getErrorStream();
				// A reply without a body has no error stream: only its status is reported.
				if (is == null)
				{
					// This IOException and the one below land in the IOException catch, so a
					// non-200 reply is saved as a failed dispatch and still advances to
					// POPActivity.
					throw new IOException("HTTP Communication Error, SignatureCaptureActivityForPickup.run: " + rc);
				}
				while ((bytesInStream = is.read(buffer)) != -1)
				{
					out.write(buffer, 0, bytesInStream);
				}
				is.close();
				is = null;

				conn.disconnect();
				conn = null;

				byte[] response = out.toByteArray();
				out.close();

				body = new String(response);
				Log.d("SignatureCaptureActivityError", body);

				throw new IOException("HTTP Communication Error, SignatureCaptureActivityForPickup.run: " + rc);
			}
		}
		catch (UnsupportedEncodingException uee)
		{
			// UnsupportedEncodingException and MalformedURLException both extend IOException, so
			// these catches must stay above the IOException one; that keeps encoding and URL
			// errors as on-screen errors that are not saved.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = uee;
			this.handler.sendMessage(msg);
		}
		catch (MalformedURLException mfe)
		{
			Message msg = new Message();
			msg.what = -1;
			msg.obj = mfe;
			this.handler.sendMessage(msg);
		}
		catch (IOException ioe)
		{
			// failed dispatch.
			FailedDispatchHandler.FailedDispatch failedDispatch = new FailedDispatchHandler.FailedDispatch(signatureURL, new String(postDataBytes),
					"CAPTURE_SIGNATURE_DELIVERED", this.handler);
			// The stored entry keeps the full URL and form body under the
			// CAPTURE_SIGNATURE_DELIVERED tag.
			FailedDispatchHandler fdh = new FailedDispatchHandler(this);

			// save it and continue
			fdh.serialize(failedDispatch);
			Message msg = new Message();
			// The 2320 code is the same one used for success, so after a saved failure the driver
			// still proceeds to POPActivity.
			msg.what = 2320;
			msg.obj = ioe;
			this.handler.sendMessage(msg);
		}
		finally
		{
			try
			{
				// The normal paths close and null these themselves, so this only releases what an
				// exception left open.
				if (is != null)
				{
					is.close();
				}

				if (conn != null)
				{
					conn.disconnect();
				}
			}
			catch (IOException ioeIgnore)
			{
			}
		}
	}

	/**
	 * parseResponse.
	 * 
	 * @param response
	 * @param signatureURL
	 * @param postDataBytes
	 */
	public void parseResponse(byte[] response, String signatureURL, byte[] postDataBytes)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(response);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			// refuse document type declarations where the parser supports it
			try
			{
				// This is a Xerces feature name; a parser that does not know it throws
				// ParserConfigurationException, which is ignored, and parsing goes on with default
				// settings.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException unsupported)
			{
			}

			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			in.close();
			in = null;

			// getElementsByTagName searches the whole tree in document order, so the first
			// response element anywhere is used; for example, a response element with code="0"
			// leads to success, and one with code="3" and a description leads to an error showing
			// that description.
			NodeList responseNodeList = doc.getElementsByTagName("response");

			if ((responseNodeList == null) || (responseNodeList.getLength() == 0))
			{
				throw new IOException("responseNodeList is null or zero length");
			}

			Node responseNode = responseNodeList.item(0); // only 1
			// response
			// will be
			// returned
			Node codeAttribute = responseNode.getAttributes().getNamedItem("code");

			if (codeAttribute == null)
			{
				throw new IOException("codeAttribute is null");
			}

			String code = codeAttribute.getNodeValue();
			// A non-numeric code throws NumberFormatException, which is reported as an error and
			// not saved.
			int codeValue = Integer.parseInt(code);

			// A non-zero code is the server's refusal: its description is shown as an error, the
			// signature is not saved and the driver can post again.
			if (codeValue != 0)
			{
				// Failed
				Node descriptionAttribute = responseNode.getAttributes().getNamedItem("description");
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception(descriptionAttribute != null ? descriptionAttribute.getNodeValue() : "descriptionAttribute is null");
				this.handler.sendMessage(msg);
				return;
			}

			// Code 0 sends 2320 with no object, which handleMessage does not read on that branch.
			Message msg = new Message();
			msg.what = 2320;
			this.handler.sendMessage(msg);

		}
		catch (ParserConfigurationException pce)
		{
			// Parser and format errors are shown to the driver, while an IOException, including
			// the missing-node cases thrown above, is saved as a failed dispatch and the flow
			// continues.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = pce;
			this.handler.sendMessage(msg);
		}
		catch (SAXException saxe)
		{
			Message msg = new Message();
			msg.what = -1;
			msg.obj = saxe;
			this.handler.sendMessage(msg);
		}
		catch (NumberFormatException nfe)
		{
			Message msg = new Message();
			msg.what = -1;
			msg.obj = nfe;
			this.handler.sendMessage(msg);
		}
		catch (IOException ioe)
		{
			// failed dispatch
			FailedDispatchHandler.FailedDispatch failedDispatch = new FailedDispatchHandler.FailedDispatch(signatureURL, new String(postDataBytes),
					"CAPTURE_SIGNATURE_DELIVERED", this.handler);
			FailedDispatchHandler fdh = new FailedDispatchHandler(this);

			// save it
			fdh.serialize(failedDispatch);
			Message msg = new Message();
			msg.what = 2320;
			msg.obj = ioe;
			this.handler.sendMessage(msg);
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException ignore)
				{
				}
			}
		}

	}

	/**
	 * @see android.os.Handler.Callback#handleMessage(android.os.Message)
	 */
	@Override
	public boolean handleMessage(Message msg)
	{
		int code = msg.what;
		Object data = msg.obj;

		switch (code)
		{
		case PROGRESS_MESSAGE:
			// data is a String here, set when the 200 reply starts downloading.
			this.progressDialog.setMessage(data.toString());
			break;

		case -1:
			// Every -1 message sent in this class carries a Throwable in obj.
			Throwable err = (Throwable) data;
			String errMessage = err.getMessage();

			if ((errMessage == null) || (errMessage.trim().length() == 0))
			{
				// This falls back to toString when the message is empty, so the driver at least
				// sees the exception's class name.
				errMessage = err.toString();
			}

			// hide progress dialog and display error message
			this.progressDialog.cancel();
			DriverCompleteUtility.showError(errMessage, this);
			break;

		case 2320:
			// Success and saved failures both end here: POPActivity receives the same orders under
			// the pickuporders key, and finish removes this screen from the back stack.
			this.progressDialog.dismiss();

			// continue to the POP activity
			Intent intent = new Intent(this, POPActivity.class);
			intent.putExtra("com.pelvenia.mitgun.pickuporders", this.orders);

			this.startActivity(intent);
			this.finish();
			break;
		}

		// true is returned for every code, including ones no case handles.
		return true;
	}

	/**
	 * The handler.
	 */
	private Handler handler = null;

	/**
	 * Custom view to manage the signature.
	 */
	public class MyView extends View
	{
		/**
		 * Represents the mCanvas.
		 */
		private Canvas mCanvas;

		/**
		 * Represents the mPath.
		 */
		private Path mPath;

		/**
		 * Represents the mBitmapPaint.
		 */
		private Paint mBitmapPaint;

		/**
		 * The bitmap.
		 */
		private Bitmap mBitmap = Bitmap.createBitmap(SignatureCaptureActivityForPickup.this.imageWidth, SignatureCaptureActivityForPickup.this.imageHeight,
				Bitmap.Config.ARGB_8888);

		/**
		 * The MyView.
		 * 
		 * @param c The context.
		 */
		public MyView(Context c)
		{
			super(c);

			Log.d("SignatureCaptureActivityForPickup.MyView", "Creating bitmap using width " + SignatureCaptureActivityForPickup.this.imageWidth
					+ " and height " + SignatureCaptureActivityForPickup.this.imageHeight);

			// mCanvas draws into mBitmap, which holds every committed stroke and is what
			// postSignature compresses; mPath holds only the stroke in progress.
			this.mCanvas = new Canvas(this.mBitmap);
			this.mPath = new Path();
			this.mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		}

		/**
		 * @see android.view.View#onSizeChanged(int, int, int, int).
		 */
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			// The bitmap is not resized here, so it keeps the display size whatever size the view
			// gets.
			super.onSizeChanged(w, h, oldw, oldh);
		}

		/**
		 * @see android.view.View#onDraw(android.graphics.Canvas).
		 */
		@Override
		protected void onDraw(Canvas canvas)
		{
			// White is painted only on screen; the bitmap starts transparent, so the posted PNG
			// has a transparent background behind the blue strokes.
			canvas.drawColor(0xFFFFFFFF);
			canvas.drawBitmap(this.mBitmap, 0, 0, this.mBitmapPaint);
			canvas.drawPath(this.mPath, SignatureCaptureActivityForPickup.this.mPaint);
		}

		/**
		 * The MAXP.
		 */
		private static final float MAXP = 0.75f;

		/**
		 * The MINP.
		 */
		private static final float MINP = 0.25f;

		/**
		 * The touch_start.
		 * 
		 * @param x The x.
		 * @param y The y.
		 */
		private void touch_start(float x, float y)
		{
			// Resetting discards any path left from a stroke that never received ACTION_UP.
			this.mPath.reset();
			this.mPath.moveTo(x, y);
			this.mX = x;
			this.mY = y;
		}

		/**
		 * The TOUCH_TOLERANCE.
		 */
		private static final float TOUCH_TOLERANCE = 4;

		/**
		 * The mX.
		 */
		private float mX;

		/**
		 * The mY.
		 */
		private float mY;

		/**
		 * The touch_move.
		 * 
		 * @param x The x.
		 * @param y The y.
		 */
		private void touch_move(float x, float y)
		{
			float dx = Math.abs(x - this.mX);
			float dy = Math.abs(y - this.mY);

			// Moves under 4 pixels on both axes are ignored; from (10,10), a move to (12,13) is
			// skipped, while (15,10) adds a curve with control point (10,10) ending at (12.5,10).
			if ((dx >= MyView.TOUCH_TOLERANCE) || (dy >= MyView.TOUCH_TOLERANCE))
			{
				this.mPath.quadTo(this.mX, this.mY, (x + this.mX) / 2, (y + this.mY) / 2);
				this.mX = x;
				this.mY = y;
			}
		}

		/**
		 * The touch_up.
		 */
		private void touch_up()
		{
			// The stroke ends at the last accepted point, so a final movement under the tolerance
			// is not drawn.
			this.mPath.lineTo(this.mX, this.mY);

			// commit the path to our offscreen
			this.mCanvas.drawPath(this.mPath, SignatureCaptureActivityForPickup.this.mPaint);

			// kill this so we don't double draw
			this.mPath.reset();
		}

		/**
		 * @see android.view.View#onTouchEvent(android.view.MotionEvent).
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			float x = event.getX();
			float y = event.getY();

			// Other actions fall through with no change; a cancelled stroke stays in mPath,
			// uncommitted, until the next ACTION_DOWN resets it.
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				this.touch_start(x, y);
				this.invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				this.touch_move(x, y);
				this.invalidate();
				break;

			case MotionEvent.ACTION_UP:
				this.touch_up();
				this.invalidate();
				break;
			}

			// Returning true claims the gesture, so the view keeps receiving the MOVE and UP
			// events of the stroke.
			return true;
		}
	}

	/**
	 * The mPaint.
	 */
	private Paint mPaint;
}
