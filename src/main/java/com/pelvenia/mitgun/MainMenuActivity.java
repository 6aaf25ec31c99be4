/*
 * Shows the driver's main menu: seven buttons sized from stored preferences, each opening another
 * screen or closing this one, three of which show package counts fetched from a web service. When
 * the screen resumes with a network connection, or the refresh menu item is chosen,
 * queryOrderCount shows a spinner dialog and starts a PackageCountFetcher on a new thread. The
 * fetcher requests the counts, parses the XML reply into a PackageCount and posts it to a Handler
 * with what 2320. Status text goes with PROGRESS_MESSAGE (100), and failures go with -1 carrying
 * the Throwable. The Handler callback is where fetched results reach the dialog and buttons. The
 * dialog must exist before any message arrives, which queryOrderCount ensures by calling
 * showDialog first.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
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
 * 
 * Main Menu Activity  
 *
 *
 */
public class MainMenuActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * Id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;
	/**
	 * Replaced on every queryOrderCount call; each fetcher posts only to the Handler it was built
	 * with.
	 */
	private PackageCountFetcher fetcher = null;
	/**
	 * Set in onCreate and read from the worker thread to load preferences there.
	 */
	private Activity currentAct = null;
	/**
	 * Message code whose obj is a status string to show in the progress dialog.
	 */
	private final int PROGRESS_MESSAGE = 100;
	/** Progress dialog for refresh */
	private ProgressDialog progressDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{

		super.onCreate(savedInstanceState);

		setContentView(R.layout.mainmenu);

		try
		{
			// If getActionBar returns null this throws, and the catch below also skips the menu
			// key change that follows.
			getActionBar().setDisplayHomeAsUpEnabled(true);
			// Forcing sHasPermanentMenuKey to false makes the overflow menu show in the action bar
			// even on devices with a hardware menu key. Any failure here, including a missing
			// action bar, is swallowed.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null)
			{
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception ex)
		{
			// Ignore
		}
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		// The same size, in dip, is applied to all seven buttons here and reapplied by the Handler
		// after each successful refresh.
		int fontSize = prefs.getFontSize();

		TextView tv = (TextView)  findViewById(R.id.mainMenuDispatchedButton);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		TextView tv1 = (TextView) findViewById(R.id.mainMenuPickedUpButton);
		tv1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		TextView tv2 = (TextView) findViewById(R.id.mainMenuDeliveredButton);
		tv2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		TextView tv3 = (TextView) findViewById(R.id.mainMenuListStopsButton);
		tv3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		TextView tv4 =  (TextView)  findViewById(R.id.mainMenuDriverStatusButton);
		tv4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		TextView tv5 =  (TextView) findViewById(R.id.mainMenuReportsButton);
		tv5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		TextView tv6 =  (TextView) findViewById(R.id.mainMenuLogoutButton);
		tv6.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		// Click listeners are attached here, so the buttons respond even before a refresh
		// succeeds, as when the screen opens without a connection.
		tv.setOnClickListener(this);
		tv1.setOnClickListener(this);
		tv2.setOnClickListener(this);
		tv3.setOnClickListener(this);
		tv4.setOnClickListener(this);
		tv5.setOnClickListener(this);
		tv6.setOnClickListener(this);
		
		if(prefs.getdisableReports())
		{
			// GONE removes the button from the layout so it takes no space; its click listener
			// stays registered.
			findViewById(R.id.mainMenuReportsButton).setVisibility(View.GONE);
		}
		
		currentAct = this;

		// The title uses the driver number from the stored login credentials, e.g. driver 42 gives
		// "Driver 42".
		setTitle("Driver " + DriverCompleteSession.getUserLoginCredentials(this).getDriverNo());
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume()
	{
		super.onResume();
		// onResume runs after onCreate and again on each return from a child screen, so the counts
		// refresh every time the menu reappears with a connection.
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetwork =  conMgr.getActiveNetworkInfo();

		if (activeNetwork != null &&  activeNetwork.isConnected())
		{
			queryOrderCount();
		}
		else
		{
			// Without a connection the buttons keep the text from the layout or from the last
			// successful refresh.
			Toast.makeText(getApplicationContext(), "Driver Complete.\nInternet connection failure.\nScreen data has not been refreshed.", Toast.LENGTH_LONG).show();
		}


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.mainscreenmenu, menu);

		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items handled here report true; anything else is left to the superclass.
		boolean result = true;

		switch (item.getItemId())
		{
		// The home arrow enabled in onCreate and the Back menu item both just finish this
		// activity.
		case android.R.id.home :
		finish();
		break;
		
		case R.id.mainScreenRefreshMenu:
			queryOrderCount();
			break;

		case R.id.mainScreenBackMenu:
			finish();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * showDialog calls this only the first time an id is used, then reuses the cached dialog, so
	 * the progressDialog field keeps pointing at that same instance across refreshes.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		ProgressDialog progressDialog = null;

		if (id == PROGRESS_DIALOG)
		{
			if (this.progressDialog != null)
			{
				this.progressDialog = null;
			}

			progressDialog = new ProgressDialog(this);
			// Not cancelable, so the back key cannot close it; only the Handler's cancel or
			// dismiss does.
			progressDialog.setCancelable(false);

			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Refreshing, please wait...");

			this.progressDialog = progressDialog;
		}

		return progressDialog;
	}

	/**
	 * Retrieves the package counts present in dispatched, picked up and delivered mode
	 * from the web service and shows them on the menu buttons. The buttons are updated
	 * when the worker thread reports its result.
	 */
	protected synchronized void queryOrderCount()
	{

		Log.d("com.drivercomplete.MainMenuActivity", "queryordercount called");
		// The dialog is shown before the worker starts, so progressDialog is set by the time any
		// message reaches the callback.
		showDialog(PROGRESS_DIALOG);
		final Activity activity = this;
		// The Handler binds to the calling thread's looper. Callers here are lifecycle and menu
		// callbacks on the main thread, so the callback may touch views.
		Handler handler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				int what = msg.what;
				Object obj = msg.obj;

				switch(what)
				{
				case PROGRESS_MESSAGE:
				{
					// obj is the status string sent by the fetcher.
					progressDialog.setMessage(obj.toString());
					break;
				}

				// Request failed
				case -1:
				{
					// The fetcher always sends a Throwable with -1. If it has no usable message,
					// toString gives at least its class name, e.g. a bare IOException shows
					// "java.io.IOException".
					Throwable th = (Throwable) obj;
					String message = th.getMessage();

					if(message == null || message.trim().length() == 0)
					{
						message = th.toString();
					}

					// The dialog is closed before the error is shown.
					progressDialog.cancel();

					DriverCompleteUtility.showError(message, activity);

					break;
				}

				// Driver count received
				case 2320:
				{
					progressDialog.dismiss();
					PackageCount count = (PackageCount) obj;
					Button bt1 = (Button) findViewById(R.id.mainMenuDispatchedButton);
					Button bt2 = (Button) findViewById(R.id.mainMenuPickedUpButton);
					Button bt3 = (Button) findViewById(R.id.mainMenuDeliveredButton);
					Button bt4 = (Button) findViewById(R.id.mainMenuListStopsButton);
					Button bt5 = (Button) findViewById(R.id.mainMenuDriverStatusButton);
					Button bt6 = (Button) findViewById(R.id.mainMenuReportsButton);
					Button bt7 = (Button) findViewById(R.id.mainMenuLogoutButton);
					// Preferences are read again, so a font size changed since onCreate takes
					// effect on refresh.
					PreferenceSerializer pref = new PreferenceSerializer(activity);
					DriverCompletePreferences prefs = pref.getApplicationPreferences();
					int fontSize = prefs.getFontSize();

					bt1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
					bt2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
					bt3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
					bt4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
					bt5.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
					bt6.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
					bt7.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

					// The fixed labels are rewritten as well, since setText here replaces whatever
					// the layout held.
					bt4.setText("List Stops");
					bt5.setText("Driver Status");
					bt6.setText("Reports");
					bt7.setText("Logout");
					// No packages by default
					if(count != null )
					{
						// Counts are strings shown exactly as received, e.g. dispatched "3-5"
						// shows "Dispatched ( 3-5 )".
						bt1.setText("Dispatched ( " + count.getDispatchedCount() + " )");
						bt2.setText("Picked Up ( " + count.getPickedupCount() + " )");
						bt3.setText("Delivered ( " + count.getDeliveredCount() + " )");
					}
					else
					{
						// These fallback texts match PackageCount's initial field values.
						bt1.setText("Dispatched ( 0-0 )");
						bt2.setText("Picked Up ( 0 )");
						bt3.setText("Delivered ( 0 )");
					}
					break;
				}
				}

				// Returning true marks the message handled; unknown what values fall through and
				// are ignored.
				return true;
			}
		});

		// fetchPackageCount returns at once; the button texts are set when the worker's 2320
		// message brings its result.
		fetcher = new PackageCountFetcher(handler);

		fetcher.fetchPackageCount();
	}

	/**
	 * Opens the activity matching the text of the selected menu item.
	 */	
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position, long id)
	{
		// Matches the trimmed, lower-cased item text by prefix, so a label with a count suffix
		// like "Dispatched ( 3 )" still matches "dispatched". Texts matching no prefix, including
		// logout, start nothing.
		TextView tv = (TextView) view;
		String text = tv.getText().toString();
		text = text.trim().toLowerCase();
		Log.d("onItemClick", "text: " + text);
		Intent activityIntent = null;

		if(text.startsWith("dispatched"))
		{
			activityIntent = new Intent(this, DispatchedActivity.class);
			startActivity(activityIntent);
		}
		else if(text.startsWith("picked up"))
		{
			activityIntent = new Intent(this, PickedupActivity.class);
			startActivity(activityIntent);
		}
		else if(text.startsWith("delivered"))
		{
			activityIntent = new Intent(this, DeliveredActivity.class);
			startActivity(activityIntent);
		}

		// List all stops.
		else if(text.startsWith("list stops"))
		{
			// The back screen is recorded only for stop list, driver status and reports, not for
			// the three count screens.
			DriverCompleteSession.setBackScreen(this);
			activityIntent = new Intent(this, StopListSortActivity.class);
			startActivity(activityIntent);
		}
		// Driver Status
		else if(text.startsWith("driver status"))
		{
			DriverCompleteSession.setBackScreen(this);
			activityIntent = new Intent(this, DriverStatusActivity.class);
			startActivity(activityIntent);
		}
		// Driver Reports
		else if(text.startsWith("reports"))
		{
			DriverCompleteSession.setBackScreen(this);
			activityIntent = new Intent(this, DriverReportTypeActivity.class);
			startActivity(activityIntent);
		}

	}


	@Override
	public void onClick(View v)
	{
		// The ids are those of the seven buttons that onCreate registers with this listener.
		int id = v.getId();

		Intent activityIntent = null;

		switch(id)
		{

		case R.id.mainMenuDispatchedButton:
		{
			activityIntent = new Intent(this, DispatchedActivity.class);
			startActivity(activityIntent);
			break;
		}

		case R.id.mainMenuPickedUpButton:
		{
			activityIntent = new Intent(this, PickedupActivity.class);
			startActivity(activityIntent);
			break;
		}
		case R.id.mainMenuDeliveredButton:
		{
			activityIntent = new Intent(this, DeliveredActivity.class);
			startActivity(activityIntent);
			break;
		}
		case R.id.mainMenuListStopsButton:
		{
			DriverCompleteSession.setBackScreen(this);
			activityIntent = new Intent(this, StopListSortActivity.class);
			startActivity(activityIntent);		
			break;
		}
		case R.id.mainMenuDriverStatusButton:
		{
			DriverCompleteSession.setBackScreen(this);
			activityIntent = new Intent(this, DriverStatusActivity.class);
			startActivity(activityIntent);		
			break;
		}
		case R.id.mainMenuReportsButton:
		{
			DriverCompleteSession.setBackScreen(this);
			activityIntent = new Intent(this, DriverReportTypeActivity.class);
			startActivity(activityIntent);		
			break;
		}
		case R.id.mainMenuLogoutButton:
		{
			// Logout only finishes this activity.
			finish();
			break;
		}
		}
	}

	/**
	 * Class PackageCount holds the count of packages in dispatched, picked up and
	 * delivered mode for the corresponding driver.
	 */
	private class PackageCount
	{
		/**
		 * Dispatched defaults to "0-0" while the others default to "0", the same values
		 * parseResponse uses for blank attributes.
		 */
		private String dispatchedCount = "0-0";
		private String pickedupCount = "0";
		private String deliveredCount = "0";

		public void setDispatchedCount(String dispatchedCount)
		{
			this.dispatchedCount = dispatchedCount;
		}

		public String getDispatchedCount()
		{
			return dispatchedCount;
		}

		public void setPickedupCount(String pickedupCount)
		{
			this.pickedupCount = pickedupCount;
		}

		public String getPickedupCount()
		{
			return pickedupCount;
		}

		public void setDeliveredCount(String deliveredCount)
		{
			this.deliveredCount = deliveredCount;
		}

		public String getDeliveredCount()
		{
			return deliveredCount;
		}
	}

	/**
	 * Fetches the package count from web service.
	 */
	private class PackageCountFetcher implements Runnable
	{
		/**
		 * Receives every outcome of the fetch: progress, the 2320 result or a -1 failure.
		 */
		private Handler handler = null;
		/**
		 * Set by parseResponse on success and reset to null on each failure path.
		 */
		private PackageCount packCount = null;

		private PackageCountFetcher(Handler handler)
		{
			this.handler = handler;
		}

		/**
		 * Runs the fetch on a new thread without waiting for it. Each fetcher is new per refresh,
		 * so packCount starts null; the 2320 message carries it.
		 */
		private synchronized void fetchPackageCount()
		{
			// A new thread per call; the caller does not wait for it.
			Thread thread = new Thread(this);

			thread.start();
			Log.d("com.drivercomplete.MainMenuActivity", "getPackageCount tread.start");
		}

		@Override
		public void run()
		{
			InputStream is = null;
			HttpURLConnection conn = null;

			try
			{
				// Preferences are loaded on the worker thread through the activity reference.
				PreferenceSerializer ps = new PreferenceSerializer(currentAct);
				DriverCompletePreferences prefs = ps.getApplicationPreferences();

				if(prefs == null)
				{
					// Each early failure posts -1 and returns; the finally block then has nothing
					// open to close.
					Message message = new Message();

					message.what = -1;
					message.obj = new Exception("Unable to fetch application preferences");
					handler.sendMessage(message);

					return;
				}

				String countURL = prefs.getWebServiceURL();

				if(countURL == null || countURL.trim().length() == 0)
				{
					Message message = new Message();

					message.what = -1;
					message.obj = new Exception("Unable to fetch web service url");
					handler.sendMessage(message);

					return;
				}

				// The driver number is URL-encoded as UTF-8. For base URL B and driver 42, the
				// request becomes B?command=getorderscount&drivernum=42, assuming B has no query
				// string of its own.
				String driverId = DriverCompleteSession.getUserLoginCredentials(
						getApplicationContext()).getDriverNo();

				countURL += "?command=getorderscount";
				countURL += "&drivernum=" + URLEncoder.encode(driverId, "UTF-8");

				URL requestURL = new URL(countURL);

				conn = (HttpURLConnection) requestURL.openConnection();

				conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
				conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Language", "en-CA");
				// Accept asks for XML, the only format parseResponse handles.
				conn.setRequestProperty("Accept", "text/xml");

				// 20,000 ms each for connect and read. A timeout surfaces as an IOException and
				// takes the -1 path.
				conn.setConnectTimeout(20 * 1000);
				conn.setReadTimeout(20 * 1000);

				Log.d("com.drivercomplete.MainMenuActivity.PackageCountFetcher", "Opening url: " + countURL);

				// getResponseCode sends the request. Any status other than 200, e.g. 500, becomes
				// an IOException whose message ends with that code.
				int rcode = conn.getResponseCode();

				if(rcode != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP Communication Error, MainMenuActivity"
							+ ".PackageCountFetcher.run: " + rcode);
				}

				// Posted only after a 200, so the dialog text moves on once the server has
				// answered.
				Message message = new Message();

				message.what = PROGRESS_MESSAGE;
				message.obj = "Receiving data from server";
				handler.sendMessage(message);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				int count = -1;
				is = conn.getInputStream();

				// Copies the body in chunks of up to 1024 bytes until read returns -1.
				while((count = is.read(data)) != -1)
				{
					baos.write(data, 0, count);
				}

				// Closed and nulled here so the finally block does not close them again on
				// success.
				is.close();
				is = null;

				conn.disconnect();
				conn = null;

				byte[] responseData = baos.toByteArray();

				baos.close();
				baos = null;

				// The bytes are decoded with the platform default charset.
				String responseStr = new String(responseData);

				Log.d("com.drivercomplete.MainMenuActivity.PackageCountFetcher", "Received response " 
						+ responseStr);
				// From here parseResponse posts its own success or failure message; run posts
				// nothing further.
				parseResponse(responseStr);
			}
			catch(UnsupportedEncodingException exc)
			{
				// Each caught failure posts -1 with the exception, so the Handler cancels the
				// dialog and shows its message. The two more specific catches must stay ahead of
				// the IOException catch, since both are IOException subclasses.
				Message message = new Message();

				message.what = -1;
				message.obj = exc;
				handler.sendMessage(message);
				packCount = null;
			}
			catch(MalformedURLException exc)
			{
				Message message = new Message();

				message.what = -1;
				message.obj = exc;
				handler.sendMessage(message);
				packCount = null;
			}
			catch(IOException exc)
			{
				Message message = new Message();

				message.what = -1;
				message.obj = exc;
				handler.sendMessage(message);
				packCount = null;
			}
			finally
			{
				try
				{
					// Reached with open resources only when a failure interrupted the read.
					if(is != null)
					{
						is.close();
						is = null;
					}
					if(conn != null)
					{
						conn.disconnect();
						conn = null;
					}
				}
				catch(IOException exc)
				{
					// Ignore
				}
			}
		}

		private void parseResponse(String response)
		{
			Log.d("com.drivercomplete.MainMenuActivity", "parseResponse Called");
			// The string is turned back into bytes with the default charset for the parser.
			ByteArrayInputStream bais = new ByteArrayInputStream(response.getBytes());

			try
			{
				Message message = new Message();

				message.what = PROGRESS_MESSAGE;
				message.obj = "Building data structures";
				handler.sendMessage(message);

				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Refuse DOCTYPE declarations where the parser supports it
				try
				{
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch(ParserConfigurationException exc)
				{
					// Feature not supported by this parser
				}
				// Entity references are left unexpanded in the tree.
				factory.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = factory.newDocumentBuilder();
				Document doc = docBuilder.parse(bais);

				bais.close();
				bais = null;

				// Check the code of the response
				NodeList nodeList = doc.getElementsByTagName("response");

				// Only the first response element is examined.
				if(nodeList == null || nodeList.getLength() == 0)
				{
					throw new IOException("response node is null");
				}

				Node responseNode = nodeList.item(0);
				Node codeAttribute = responseNode.getAttributes().getNamedItem("code");

				if(codeAttribute == null)
				{
					throw new IOException("codeAttribute is null");
				}

				// The code attribute must be an integer, or a NumberFormatException takes the -1
				// path. Zero means success; code="3" with description="Bad driver" ends as "Error:
				// Bad driver".
				int codeAttributeInt = Integer.parseInt(codeAttribute.getNodeValue());

				if(codeAttributeInt != 0)
				{
					// Error occured.
					Node descriptionAttribute = responseNode.getAttributes().getNamedItem("description");

					if(descriptionAttribute == null)
					{
						throw new IOException("description node not found for error value");
					}

					String error = descriptionAttribute.getNodeValue();

					if(error == null || error.trim().length() == 0)
					{
						throw new IOException("No description found for error");
					}

					throw new IOException("Error: " + error);
				}

				// Each of the three count attributes must be present, or an IOException is raised.
				// One that is present but blank falls back to its default.
				Node dispatchedAttribute = responseNode.getAttributes().getNamedItem("dispatched");

				if(dispatchedAttribute == null)
				{
					throw new IOException("dispatchedNode is null");
				}

				String dispatchedCount = dispatchedAttribute.getNodeValue();

				if(dispatchedCount == null || dispatchedCount.trim().length() <= 0)
				{
					dispatchedCount = "0-0";
				}

				Node pickedupAttribute = responseNode.getAttributes().getNamedItem("pickedup");

				if(pickedupAttribute == null)
				{
					throw new IOException("pickedupNode is null");
				}

				String pickedupCount = pickedupAttribute.getNodeValue();

				if(pickedupCount == null || pickedupCount.trim().length() <= 0)
				{
					pickedupCount = "0";
				}

				Node deliveredAttribute = responseNode.getAttributes().getNamedItem("delivered");

				if(deliveredAttribute == null)
				{
					throw new IOException("deliveredNode is null");
				}

				String deliveredCount = deliveredAttribute.getNodeValue();

				if(deliveredCount == null || deliveredCount.trim().length() <= 0)
				{
					deliveredCount = "0";
				}

				// A fresh PackageCount is filled on every successful parse.
				packCount = new PackageCount();

				packCount.setDeliveredCount(deliveredCount);
				packCount.setDispatchedCount(dispatchedCount);
				packCount.setPickedupCount(pickedupCount);
				
				Message message1 = new Message();

				// 2320 tells the handler to dismiss the progress dialog and show the counts.
				message1.what = 2320;
				message1.obj = packCount;
				handler.sendMessage(message1);
			}
			catch(ParserConfigurationException exc)
			{
				// ParserConfigurationException comes from building the parser and SAXException
				// from XML that cannot be parsed; both post -1 like the other failures.
				Message message = new Message();

				message.what = -1;
				message.obj = exc;
				handler.sendMessage(message);
				packCount = null;
			}
			catch(SAXException exc)
			{
				Message message = new Message();

				message.what = -1;
				message.obj = exc;
				handler.sendMessage(message);
				packCount = null;
			}
			catch(NumberFormatException exc)
			{
				Message message = new Message();

				message.what = -1;
				message.obj = exc;
				handler.sendMessage(message);
				packCount = null;
			}
			catch(IOException exc)
			{
				Message message = new Message();

				message.what = -1;
				message.obj = exc;
				handler.sendMessage(message);
				packCount = null;
			}
			finally
			{
				try
				{
					// On success the stream was already closed and nulled, so this runs only after
					// a failure.
					if(bais != null)
					{
						bais.close();
						bais = null;
					}
				}
				catch(IOException exc)
				{
					// Ignore
				}
			}
		}
	}
}
