/*
 * Collects a finger-drawn signature for one or more orders and uploads it to the configured web
 * service as a form-encoded POST. MyView records strokes into an offscreen bitmap; the post menu
 * item compresses that bitmap to PNG on the UI thread, shows a spinner and starts a worker thread
 * running run(). The worker sends the request, hands a 200 reply to parseResponse, and reports
 * back only through Handler messages, so dialogs and navigation change on the UI thread in
 * handleMessage. I/O failures, non-200 replies and replies without a response element or code
 * attribute queue the request through FailedDispatchHandler and still advance to PODActivity,
 * while other errors keep this screen open.
 */
package com.pelvenia.mitgun;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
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
 * The activity is both the worker thread's body and the handler's callback, so the same instance
 * fields are read from both threads.
 */
public class SignatureCaptureActivity extends Activity implements Runnable, Handler.Callback {
	private MyView mView = null;
	
	/**
	 * Shared with MyView, which uses it both for the live stroke and when committing a stroke to
	 * the bitmap.
	 */
	private Paint mPaint;
	
	/**
	 * Written on the UI thread before the worker starts and only read by the worker afterwards;
	 * Thread.start makes the write visible to it.
	 */
	private byte[] imageBytes = null;
	
	private static final int PROGRESS_DIALOG = 0;	
	private ProgressDialog progressDialog = null;
	
	/**
	 * Message code for progress text; handleMessage also uses -1 for errors and
	 * SIGNATURE_DISPATCHED for moving on.
	 */
	private final int PROGRESS_MESSAGE = 100;
	
	// sent when the signature was saved, or queued for a later retry
	private static final int SIGNATURE_DISPATCHED = 2320;
	
	public SignatureCaptureActivity() {
	}

	/**
	 * These defaults are replaced by the display size in onCreate before MyView is built.
	 */
	private int imageWidth = 800;
	private int imageHeight = 600;

	private Handler handler = null;
	
	private String orders = null;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Uses the full display size in pixels, not the view's area, so the bitmap is at least as
        // large as the drawing surface.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);
        imageWidth = dm.widthPixels;
        imageHeight = dm.heightPixels;
        
        // Must come after the size is read, because MyView's bitmap field reads imageWidth and
        // imageHeight when the view is constructed.
        mView = new MyView(this);
        setContentView(mView);
        try {
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            ViewConfiguration config = ViewConfiguration.get(this);
            // Forcing this private framework flag to false makes the device look as if it has no
            // hardware menu key, so the menu items show in the action bar; if the field is missing
            // the exception is ignored and the default stays.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
        
        Intent intent = getIntent();
        // The order list, comma-separated when several orders share one signature; later steps
        // call methods on it directly, so the launching intent must supply it.
        orders = intent.getStringExtra("com.pelvenia.mitgun.signatureorders");

		// mPaint is set up after the view is attached but before its first draw, which happens
		// only after onCreate returns.
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.BLUE);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(4);

		
		// Built on the main thread, so it binds to that thread's looper and handleMessage runs
		// there even for messages sent from the worker.
		handler = new Handler(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		OrdersGetPackageCount orderPackageCount = new OrdersGetPackageCount( this);
		String packageCount = "0";
		String actionBarTitle = "";
		
		//get number of packages based on multiple orders or a single order
		if (orders.contains(",")) {
			//Multiple Orders
			packageCount = orderPackageCount.getPackageCount(orders);
			// For example, a count of "3" gives the title "Sign for 3 packages"; the count string
			// is used as returned.
			actionBarTitle = "Sign for " + packageCount + " packages";
		} else {
			//Single Order
			packageCount = orderPackageCount.getPackageCount(orders);
			actionBarTitle = "Sign for " + packageCount + " packages";
		}
		
		//set the action bar title accordingly
		setTitle(actionBarTitle);
		
	}
	
	/**
	 * showDialog calls this once per id and reuses the result, which also stores the dialog in
	 * progressDialog for handleMessage to dismiss or cancel later.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case PROGRESS_DIALOG:
				if (progressDialog != null)
					progressDialog = null;
				progressDialog = new ProgressDialog(this);
				// Not cancelable, so the spinner stays until handleMessage closes it.
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage("Saving signature, please wait...");
				dialog = progressDialog;
				break;
		}
		return dialog;
	}
	
	public boolean onCreateOptionsMenu( android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.signaturecapturemenu, menu);
		return super.onCreateOptionsMenu( menu);
	}
	
	/**
	 * Returns true for the items handled here and defers every other id to the superclass.
	 */
	public boolean onOptionsItemSelected( MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		    case android.R.id.home:
		    	//navigate back
		    	this.finish();
		    	break;
			case R.id.signatureCaptureScreenPostMenu:
				postSignature();
				break;
		case R.id.signatureCaptureScreenBackMenu:
			this.finish();
			break;
			default:  result = super.onOptionsItemSelected(item);

		}
		
		return result;
	}
	
	/**
	 * Runs on the UI thread; everything after the PNG bytes are taken happens on the worker
	 * thread.
	 */
	private void postSignature() {		
		// Shown before the worker starts, so progressDialog already exists when the worker's first
		// message arrives.
		this.showDialog(PROGRESS_DIALOG);

		imageBytes = null;
		try {
		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument has no effect; the bitmap holds only
			// committed strokes, not the white fill painted in onDraw.
			mView.mBitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
			
			imageBytes = bos.toByteArray();
			bos.close();

			Thread th = new Thread(this);
			th.start();
		} catch(IOException ioe) {
			DriverCompleteUtility.showError(ioe, this);
		}
	}
	
	
	/**
	 * Worker body: each outcome ends in one handler message, or in a parseResponse call that sends
	 * one.
	 */
	public void run() {		
		String signatureURL = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		ByteArrayOutputStream out = null;		
		byte[] data = null;

		byte[] postDataBytes = null;
				
		try {
			if (imageBytes == null)
				throw new IOException("imageBytes is null");
			
			// The encoded image text is URL-encoded again below before it goes into the form body.
			String encodedImage = Base64_old.encodeBytes(imageBytes);
			
			PreferenceSerializer serializer = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = serializer.getApplicationPreferences();
			if (prefs == null) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch application preferences");
				this.handler.sendMessage(msg);
				return;
			}
			
			String webServiceURL = prefs.getWebServiceURL();
			if (webServiceURL == null || webServiceURL.trim().length() == 0) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch web service url");
				this.handler.sendMessage(msg);
				return;
			}

			// Assumes a logged-in driver; the driver number is sent as a query parameter.
			String driverNo = DriverCompleteSession.getUserLoginCredentials( this).getDriverNo();
			Intent intent = this.getIntent();
			String orderNum = intent.getStringExtra("com.pelvenia.mitgun.signatureorders");
			
			// For driver "17" and orders "A1,A2" this appends
			// ?command=capturesignature&drivernum=17&imagetype=png&ordernum=A1%2CA2, since
			// URLEncoder escapes the comma.
			signatureURL = webServiceURL + "?command=capturesignature" + 
					"&drivernum=" + URLEncoder.encode(driverNo,"UTF-8") +
					"&imagetype=png&ordernum=" + URLEncoder.encode(orderNum,"UTF-8");

			URL url = new URL(signatureURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
			conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-CA");
			conn.setRequestProperty("Accept", "text/xml");
			conn.setRequestProperty("Connection","Keep-Alive");		
			
			Log.d("Signature", encodedImage);
			
			String postData = "signature=" + URLEncoder.encode(encodedImage,"UTF-8");
			postDataBytes = postData.getBytes();
			
			// After URL encoding the body is plain ASCII, so the byte count from getBytes equals
			// its character count.
			conn.setRequestProperty("Content-length", postDataBytes.length + "");
		
			// 20 seconds each for connecting and for reading; a timeout is an IOException and so
			// ends up queued.
			conn.setConnectTimeout(20*1000);
			conn.setReadTimeout(20*1000);
			
			OutputStream os = conn.getOutputStream();
			os.write(postDataBytes);
			os.flush();
			os.close();
			
			Log.d("SignatureCaptureActivity", "Opening url: " + signatureURL);
			Log.d("SignatureCaptureActivity", "Posting Signature: " + postData);
			
			// This call sends the request if it has not been sent yet and blocks until the status
			// line is read.
			int responseCode = conn.getResponseCode();
		
			if (responseCode == 200) {
				Message msg = new Message();
				msg.what = PROGRESS_MESSAGE;
				msg.obj = "Receiving data from server";
				this.handler.sendMessage(msg);				

				// Reads the whole body in 1 KiB chunks; is and conn are set to null after closing
				// so the finally block does not close them again.
				out = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				int bytesRead;
				is = conn.getInputStream();				
				while ((bytesRead = is.read(buff)) != -1)
					out.write(buff, 0, bytesRead);
				is.close();
				is = null;
				conn.disconnect();
				conn = null;
				
				data = out.toByteArray();
				out.close();
				out = null;
				
				Log.d("SignatureCaptureActivity", new String(data));
				this.parseResponse(data, signatureURL, postDataBytes);
			} else {
				// Any status other than 200, even another 2xx, is treated as a failure; the error
				// body is only logged before the IOException below.
				out = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				int bytesRead;
				is = conn.getErrorStream();
				// A reply without a body has no error stream: only its status is reported.
				if (is == null)
					throw new IOException("HTTP Communication Error, SignatureCaptureActivity.run: " + responseCode);
				while ((bytesRead = is.read(buff)) != -1)
					out.write(buff, 0, bytesRead);
				is.close();
				is = null;
				conn.disconnect();
				conn = null;
				
				data = out.toByteArray();
				out.close();
				out = null;
				
				Log.d("SignatureCaptureActivityError", new String(data));					
				throw new IOException("HTTP Communication Error, SignatureCaptureActivity.run: " + responseCode);
			}
		} catch (UnsupportedEncodingException uee) {
			// Both exceptions are subclasses of IOException and are caught first, so a bad
			// encoding or URL is shown as an error instead of being queued.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = uee;
			this.handler.sendMessage(msg);
		} catch (final MalformedURLException mue) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = mue;
			this.handler.sendMessage(msg);
		} catch (IOException ioe) {
			// queue the signature so it can be sent again later
			FailedDispatchHandler.FailedDispatch failedDispatch = new FailedDispatchHandler.FailedDispatch(signatureURL, new String(postDataBytes), "CAPTURE_SIGNATURE_DELIVERED", this.handler);
			FailedDispatchHandler fdh = new FailedDispatchHandler(this);
            fdh.serialize(failedDispatch);
			
			// The queued case sends the same code as a success, so the driver still moves on to
			// the POD screen; handleMessage ignores the attached exception for this code.
			Message msg = new Message();
			msg.what = SIGNATURE_DISPATCHED;
			msg.obj = ioe;
			this.handler.sendMessage(msg);
		} finally {
			// Releases whatever the success or error branch did not already close and null out,
			// including after the early returns above.
			try {
				if (out != null)
					out.close();
				if (is != null)
					is.close();
				if (conn != null)					
					conn.disconnect();
			} catch (IOException ioe) {
				//eat it
			}
		}
	}
	
	/**
	 * This expects XML whose first response element carries a code attribute. "0" means success;
	 * any other value is shown as an error with the description, and the screen stays for another post.
	 */
	public void parseResponse(byte[] data, String urlAsString, byte[] postDataBytes) {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		Document doc = null;
		Node responseNode = null;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Entity references are kept as nodes, not replaced by their text.
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.parse(in);
			in.close();
			in = null;

			// Searches the whole document in order, so a root element named response is found as
			// well as nested ones.
			NodeList responseNodeList = doc.getElementsByTagName("response");
			if (responseNodeList == null || responseNodeList.getLength() == 0)
				throw new IOException("responseNodeList is null or zero length");
			
			// Only the first match is used; for example, <response code="0"/> counts as success.
			responseNode = responseNodeList.item(0);

			Node codeAttribute = responseNode.getAttributes().getNamedItem("code");
			if (codeAttribute == null)
				throw new IOException("codeAttribute is null");
			
			String code = codeAttribute.getNodeValue();
			
			// A code that is not an integer throws NumberFormatException, which is reported as an
			// error and not queued.
			int codeInt = Integer.parseInt(code);

			if (codeInt != 0) {
				//error: the server's refusal is shown with its description and not queued
				Node descriptionAttribute = responseNode.getAttributes().getNamedItem("description");
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception(descriptionAttribute != null ? descriptionAttribute.getNodeValue() : "descriptionAttribute is null");
				this.handler.sendMessage(msg);
			} else {
				//success;
				Message msg = new Message();
				// No object is attached; handleMessage needs none for this code.
				msg.what = SIGNATURE_DISPATCHED;
				this.handler.sendMessage(msg);
			}
		} catch (ParserConfigurationException pce) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = pce;
			this.handler.sendMessage(msg);
		} catch (SAXException sax) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = sax;
			this.handler.sendMessage(msg);
		} catch (NumberFormatException nfe) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = nfe;
			this.handler.sendMessage(msg);
		} catch (IOException ioe) {
			// queue the signature so it can be sent again later
			FailedDispatchHandler.FailedDispatch failedDispatch = new FailedDispatchHandler.FailedDispatch(urlAsString, new String(postDataBytes), "CAPTURE_SIGNATURE_DELIVERED", this.handler);
			FailedDispatchHandler fdh = new FailedDispatchHandler(this);
            fdh.serialize(failedDispatch);
			
			Message msg = new Message();
			msg.what = SIGNATURE_DISPATCHED;
			msg.obj = ioe;
			this.handler.sendMessage(msg);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					//eat it
				}
			} 
		}
	}
	
	
	/**
	 * Runs on the main thread and always returns true, marking every message as handled.
	 */
	public boolean handleMessage(Message msg) {
		switch(msg.what) {			
			case SIGNATURE_DISPATCHED:
				progressDialog.dismiss();
				
				// pass the signed orders on to the proof of delivery screen
				Intent intent = new Intent(this, PODActivity.class);
				// Passes on the same order list this screen received, under the extra name the POD
				// screen reads.
				intent.putExtra("com.pelvenia.mitgun.markdeliveredorders", this.getIntent().getStringExtra("com.pelvenia.mitgun.signatureorders"));
				startActivity(intent);
				// Finishing removes the signature screen, so going back from the POD screen does
				// not return here.
				finish();
				break;
			case PROGRESS_MESSAGE:
				progressDialog.setMessage(msg.obj.toString());					
				break;
			case -1:
				// Falls back to toString when the message is blank, so the user always sees at
				// least the exception's class name.
				Throwable exp = (Throwable) msg.obj;
				String errMsg = exp.getMessage();
				if (errMsg == null || errMsg.trim().length() == 0)
					errMsg = exp.toString();
				// Cancelling keeps this activity alive with the drawn signature, so the user can
				// post again.
				progressDialog.cancel();
				DriverCompleteUtility.showError(errMsg, this);
				break;				
		}
		return true;
	}
	
	/**
	 * Stores finished strokes in mBitmap through mCanvas and keeps the stroke in progress in mPath
	 * until the finger lifts.
	 */
	public class MyView extends View {
		private static final float MAXP = 0.75f;
		private static final float MINP = 0.25f;

		/**
		 * Sized once from the display in onCreate; onSizeChanged does not replace it, so it keeps
		 * that size after any later change.
		 */
		private Bitmap mBitmap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
		private Canvas mCanvas;
		private Path mPath;
		private Paint mBitmapPaint;

		public MyView(Context context) {
			super(context);
			
			Log.d("SignatureCaptureActivity.MyView", "Creating bitmap using width " + imageWidth + " and height " + imageHeight);

			mCanvas = new Canvas(mBitmap);
			mPath = new Path();
			mBitmapPaint = new Paint(Paint.DITHER_FLAG);
		}
		
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The white fill is painted on the screen canvas only, then the committed strokes,
			// then the stroke still being drawn.
			canvas.drawColor(0xFFFFFFFF);
			canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
			canvas.drawPath(mPath, mPaint);
		}

		private float mX, mY;
		/**
		 * Movement of less than 4 pixels on both axes since the last kept point is ignored.
		 */
		private static final float TOUCH_TOLERANCE = 4;

		private void touch_start(float x, float y) {
			mPath.reset();
			mPath.moveTo(x, y);
			mX = x;
			mY = y;
		}
		/**
		 * From (10,10), a move to (12,13) is skipped (dx 2, dy 3), while a move to (15,10) adds
		 * quadTo(10,10,12.5,10) and makes (15,10) the new last point.
		 */
		private void touch_move(float x, float y) {
			float dx = Math.abs(x - mX);
			float dy = Math.abs(y - mY);
			if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
				// The previous point is the control point and the midpoint is the end, which
				// smooths the line between touch samples.
				mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
				mX = x;
				mY = y;
			}
		}
		/**
		 * Ends the stroke at the last kept point, then draws it permanently into the bitmap.
		 */
		private void touch_up() {
			mPath.lineTo(mX, mY);
			// commit the path to our offscreen
			mCanvas.drawPath(mPath, mPaint);
			// kill this so we don't double draw
			mPath.reset();
		}
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			// The raw action is compared, so only down, move and up change the path; any other
			// action only returns true.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touch_start(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_MOVE:
					touch_move(x, y);
					invalidate();
					break;
				case MotionEvent.ACTION_UP:
					touch_up();
					invalidate();
					break;
			}
			// Returning true for ACTION_DOWN claims the gesture, so this view keeps getting the
			// move and up events.
			return true;
		}

	}
	
}
