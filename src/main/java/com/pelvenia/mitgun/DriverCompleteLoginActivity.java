/*
 * Shows the driver login form, fills it from stored credentials, and checks the driver number and
 * password against the configured web service on a worker thread. LoginHandler sends the HTTP
 * request, parses the XML reply, saves any settings the reply carries, and reports back through a
 * main-thread Handler using integer message codes. When it reports success, the credentials are
 * saved and the main menu opens. Separately, onResume starts a one-time background version check.
 * Its result, the optional download and any toast all reach the UI through the bundle-based
 * handler field, keyed by "msgType". The static currentAct is set in onCreate and read by the
 * static LoginHandler to load preferences.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.FailedDispatchHandler;
import com.pelvenia.mitgun.util.LoginCredentialsSerializer;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.util.UserLoginCredentials;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Login form.
 */
public class DriverCompleteLoginActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Dialog id passed to showDialog in doLogin and matched in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;

	/**
	 * Set by onCreateDialog when the dialog is first built. doLogin and the login callback call
	 * methods on it, so it must not be read before showDialog(PROGRESS_DIALOG) has run once.
	 */
	private ProgressDialog progressDialog = null;

	public final static String PREFS_PASSWORD = "nology";
	/**
	 * Alias for this activity, used by the update handler as the context for its confirm dialog
	 * and toasts.
	 */
	public Context ctx = this;
	/**
	 * Becomes true in onCreate only when stored preferences include a web service URL.
	 * checkAppUpdates sets it back to false before starting, so the version check runs at most
	 * once per onCreate, however often the activity resumes.
	 */
	public Boolean check4updates = false;
	public final static String UPDATE_URL = "http://www.vendor.example/updates/updates.html";
	/**
	 * Holds the most recently created instance. LoginHandler is a static class with no outer
	 * reference, so it reads preferences through this field; it must therefore be set before any
	 * login starts.
	 */
	private static Activity currentAct = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// force devices with a hardware menu key to show the overflow menu...
		try {
			// Sets the framework's private menu-key flag to false by reflection, so the action bar
			// shows an overflow menu even on devices with a hardware menu key. The field is
			// static, so the config argument is ignored. If the field is missing or inaccessible,
			// the exception is swallowed and the default menu behaviour remains.
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}
		// Set before any button can be clicked, so LoginHandler.run always finds an activity here.
		currentAct = this;
		// hook up button presses to the appropriate event handler
		final Button button = (Button) findViewById(R.id.loginScreenLoginButton);
		button.setOnClickListener(this);

		// check if preferences have been entered for this device...
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		// A missing preference set and a stored set without a web service URL are treated alike.
		// In this branch check4updates stays false, so onResume runs no version check until
		// preferences exist and the activity is created again.
		if (prefs == null || prefs.getWebServiceURL() == null) {
			// show confirmation he wants to download the preferences
			final Activity activity = this;

			// "Yes" opens the screen that downloads preferences by company name.
			DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent getPrefIntent = new Intent(activity,
							PreferencesCompanyNameActivity.class);
					startActivity(getPrefIntent);
				}
			};

			// "No" opens the local preferences screen instead, so the user can type settings by
			// hand.
			DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(activity,
							PreferencesPasswordActivity.class);
					startActivity(intent);
				}
			};

			DriverCompleteUtility
					.confirm(
							"You have not saved any preferences yet. Would you like to download preferences from the server?",
							"Confirmation", this, yesListener, noListener);
		} else {
			check4updates = true;
		}

		LoginCredentialsSerializer serializer = new LoginCredentialsSerializer(
				this);
		UserLoginCredentials credentials = serializer.getCredentials();
		// The login success path stores these credentials, so after one good login both fields
		// come back filled in.
		if (credentials != null) {
			// Set driver number and password
			EditText loginScreenDriverNoField = (EditText) findViewById(R.id.loginScreenDriverNoField);
			loginScreenDriverNoField.setText(credentials.getDriverNo());
			EditText loginScreenDriverPasswordField = (EditText) findViewById(R.id.loginScreenDriverPasswordField);
			loginScreenDriverPasswordField
					.setText(credentials.getDriverPassword());
		}

		// Falls back to 20 dip only when no preferences exist at all. A stored preference set
		// always supplies its own value.
		int fontSize = 20;
		if (prefs != null) {
			fontSize = prefs.getFontSize();
		}

		Log.i(LOG_TAG, "Setting text size: " + fontSize);

		((TextView) findViewById(R.id.loginScreenDriverNoLabel))
				.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((TextView) findViewById(R.id.loginScreenDriverPasswordLabel))
				.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((CheckBox) findViewById(R.id.loginScreenTermsField)).setTextSize(
				TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((Button) findViewById(R.id.loginScreenLoginButton)).setTextSize(
				TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((EditText) findViewById(R.id.loginScreenDriverNoField)).setTextSize(
				TypedValue.COMPLEX_UNIT_DIP, fontSize);
		((EditText) findViewById(R.id.loginScreenDriverPasswordField))
				.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		int code = this.getAppVersionCode();
		// Float division keeps one decimal, so a version code of 20 shows "Version 2.0". If the
		// package lookup fails, code is 0 and the label shows "Version 0.0".
		float myVersion = code / 10f;
		((TextView) findViewById(R.id.versionLabel)).setText("Version "
				+ myVersion);
	}

	/**
	 * Event handler that gets fired when the screen is rendered after being
	 * covered with another Activity
	 */

	@Override
	public void onResume() {
		super.onResume();
		try {
			// Runs only when onCreate found usable preferences. Exceptions thrown while starting
			// the check are ignored so that resuming never fails.
			if (check4updates == true) {
				this.checkAppUpdates();
			}

		} catch (Exception ex) {
			// Ignore this
		}

		// Runs on every resume, whether or not a driver has logged in, so queued dispatches are
		// retried whenever this screen returns to the front.
		FailedDispatchHandler fdHandler = new FailedDispatchHandler(this);
		fdHandler.submitFailedDispatches();
	}

	/**
	 * Event handler that gets fired when the login screen button is pressed
	 */
	@Override
	public void onClick(View v) {
		// The login button and the login menu item both lead to doLogin.
		if (v.getId() == R.id.loginScreenLoginButton) {
			this.doLogin();
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

		// Builds a fresh spinner dialog when the framework asks for one. It cannot be cancelled,
		// so the user cannot close it while a request is running. Any other id returns null.
		case PROGRESS_DIALOG:
			if (progressDialog != null) {
				progressDialog = null;
			}

			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Logging in, please wait...");
			dialog = progressDialog;
			// Copied into the field because the login callback and doLogin update the dialog
			// through the field, not through the local variable.
			this.progressDialog = progressDialog;
			break;

		default:

			break;
		}

		return dialog;
	}

	/**
	 * Called when the login buttan is pressed
	 */
	private void doLogin() {
		/*
		 * Disable the button so that multiple button clicks do not result in
		 * multiple login requests
		 */
		final Button loginScreenLoginButton = (Button) findViewById(R.id.loginScreenLoginButton);
		// Stays false on every early return and exception, so the finally block re-enables the
		// button. Once the worker thread has started, the callback re-enables it instead, on a -1
		// or 2320 message.
		boolean started = false;
		try {
			loginScreenLoginButton.setClickable(false);

			// Check login parameters
			EditText loginScreenDriverNoField = (EditText) findViewById(R.id.loginScreenDriverNoField);
			String driverNo = loginScreenDriverNoField.getText().toString();

			// Text made only of spaces, such as "   ", is trimmed to length 0 and rejected like an
			// empty field.
			if (driverNo == null || driverNo.trim().length() == 0) {
				DriverCompleteUtility.showError(
						"Please enter the driver number", this);
				loginScreenDriverNoField.requestFocus();
				return;
			}

			EditText loginScreenDriverPasswordField = (EditText) findViewById(R.id.loginScreenDriverPasswordField);
			final String driverPassword = loginScreenDriverPasswordField
					.getText().toString();

			if (driverPassword == null || driverPassword.trim().length() == 0) {
				DriverCompleteUtility.showError("Please enter the password",
						this);
				loginScreenDriverPasswordField.requestFocus();
				return;
			}

			CheckBox loginScreenTermsField = (CheckBox) findViewById(R.id.loginScreenTermsField);
			// Login is refused until the terms box is ticked, however valid the other fields are.
			if (loginScreenTermsField.isChecked() == false) {
				DriverCompleteUtility.showError(
						"You must agree to the terms in order to login", this);
				loginScreenTermsField.requestFocus();
				return;
			}

			// Store driver no/password for next time if login is successful
			showDialog(PROGRESS_DIALOG);
			// Must come after showDialog, because onCreateDialog is what assigns progressDialog on
			// first use. It replaces the "Logging in" text that the dialog was built with.
			progressDialog.setMessage("Checking Login. Please Wait.");

			// Final so the success branch of the callback can save exactly the credentials that
			// were sent.
			final UserLoginCredentials credentials = new UserLoginCredentials();
			credentials.setDriverNo(driverNo);
			credentials.setDriverPassword(driverPassword);

			final Activity activity = this;

			// Setup a callback handler. LoginHandler queues messages for
			// errors (-1), info (1), progress (2) and completion (2320)
			final Handler handler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message msg) {
					final int what = msg.what;
					Object obj = msg.obj;

					switch (what) {
					case 1:
						progressDialog.setMessage(obj.toString());
						break;

					case 2:
						// The object must be an Integer; any other type throws ClassCastException
						// on the main thread.
						Integer progressValue = (Integer) obj;
						progressDialog.setProgress(progressValue);
						break;

					case -1:
						// Only Throwable payloads close the dialog and show an error. If
						// getMessage is null or blank, toString is used, so an exception without a
						// message still shows its class name.
						if (obj instanceof Throwable) {
							Throwable t = (Throwable) obj;

							String err = t.getMessage();
							if (err == null || err.trim().length() == 0) {
								err = t.toString();
							}

							progressDialog.cancel();
							DriverCompleteUtility.showError(err,
									activity);
						}
						// Re-enabled for every -1 message, so the driver can correct the input and
						// retry.
						loginScreenLoginButton.setClickable(true);
						break;

					// Closes the dialog, saves the credentials and opens the main menu. This
					// activity is not finished, so pressing Back from the menu returns to the
					// login form.
					case 2320:
						progressDialog.setMessage("Success");
						progressDialog.setProgress(100);
						progressDialog.dismiss();
						loginScreenLoginButton.setClickable(true);

						LoginCredentialsSerializer serializer = new LoginCredentialsSerializer(
								activity);
						serializer.storeCredentials(credentials);

						// Show main menu
						Intent intent = new Intent(activity,
								MainMenuActivity.class);
						startActivity(intent);

						break;
					}

					return true;
				}
			});

			// Send request to server for processing (off the main UI thread)
			LoginHandler loginHandler = new LoginHandler(credentials, handler,
					this);
			// Returns right away once the worker thread starts; the result arrives later through
			// handler.
			loginHandler.doLoginAuth();
			started = true;

		} finally {
			// Re-enable the button for the next OnClick event; a started
			// request re-enables it when it ends
			if (!started) {
				loginScreenLoginButton.setClickable(true);
			}
		}
	}

	/**
	 * Create the options menu from the xml representation file
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.loginscreenmenu, menu);

		return true;
	}

	/**
	 * Called when a menu item is selected. Route the action as appropriate
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Get menu item id
		int menuID = item.getItemId();

		// Return true to consume the item, false to bubble it up
		boolean result = true;

		// Perform the appropriate action
		switch (menuID) {
		// Goes through the same checks as the login button.
		case R.id.loginScreenLoginMenu:
			this.doLogin();
			break;

		case R.id.loginScreenGetPreferencesMenu:
			// show get preferences form
			Intent getPrefsIntent = new Intent(this,
					PreferencesCompanyNameActivity.class);
			startActivity(getPrefsIntent);

			break;

		case R.id.loginScreenPreferencesMenu:
			// show preferences form
			Intent prefsIntent = new Intent(this,
					PreferencesPasswordActivity.class);
			startActivity(prefsIntent);
			break;

		// Hands the update URL to another app, then closes this screen.
		case R.id.loginScreenUpdateApplicationMenu:
			updateApp();
			finish();
			break;

		case R.id.loginScreenExitMenu:
			finish();
			break;
		default:
			// Any item not handled above goes to the default handling, which decides whether it is
			// consumed.
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;

	}

	private void updateApp() {
		String updateURL = DriverCompleteLoginActivity.UPDATE_URL;

		PreferenceSerializer serialier = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = serialier
				.getApplicationPreferences();
		if (prefs != null) {
			String tempURL = prefs.getUpdateURL();
			if (tempURL != null && tempURL.trim().length() > 0) {
				updateURL = tempURL;
				String lower = tempURL.toLowerCase();

				if (!lower.startsWith("http://")
						&& !lower.startsWith("https://")) {
					updateURL = "http://" + updateURL;
				}
			}
		}
		Uri uri = Uri.parse(updateURL);
		// ACTION_VIEW lets whichever installed app handles the URL scheme open it.
		Intent i = new Intent(Intent.ACTION_VIEW, uri);
		this.startActivity(i);
	}

	// check for driver complete updates, if available get the updates from
	// server.
	private void checkAppUpdates() {
		// Cleared before the thread starts, so a resume that happens while the check is still
		// running does not start a second one.
		check4updates = false;
		final Activity activity = this;

		// The network request must not run on the main thread, so the check runs on its own thread
		// and reports back only through handler.
		Thread thread = new Thread(new Runnable() {
			public void run() {

				checkAppUpdateServer(activity);
			}
		});
		thread.start();

	}

	// check with driver complete server to retrieve the latest and greatest app
	// version code.

	private void checkAppUpdateServer(Context ctx) {

		try {

			// The version reply is taken from the first "result" element: its "version" attribute
			// is compared as an integer and its "url" attribute is passed on.
			XMLparser parser = new XMLparser();
			String xml = parser
					.getXmlFromUrl("https://apps.vendor.example/app/android/getCurrentVersion.aspx");
			Element e = (Element) parser.getDomElement(xml)
					.getElementsByTagName("result").item(0);
			String verCode = e.getAttribute("version");
			Log.i(LOG_TAG, "Server Version: " + verCode);
			// Compares against the installed versionCode. For example, server "24" against local
			// 23 posts an UpdateAvailable message, while "23" posts nothing. A missing element, a
			// non-numeric version or a network failure lands in the catch below, so no prompt
			// appears.
			if (Integer.parseInt(verCode) > getAppVersionCode()) {
				String updateURL = e.getAttribute("url");
				// Posting through handler moves the confirm dialog onto the main thread.
				Message msg = handler.obtainMessage();
				Bundle bundle = new Bundle();
				bundle.putString("msgType", "UpdateAvailable");
				bundle.putString("url", updateURL);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		} catch (Exception ex) {

			// ignore for now.
		}

	}

	// get the application's version code; the displayed version is the code
	// divided by 10, e.g. 23 is shown as 2.3

	private int getAppVersionCode() {
		// Returns 0 when this app's own package cannot be found. Because of that, any positive
		// server version counts as newer.
		PackageManager manager = this.getPackageManager();
		PackageInfo info = null;
		int code = 0;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
			code = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// ignore the above fails, we will just pass 0 below
		}
		return code;
	}

	private final String LOG_TAG = "drivercomplete";

	// Message handler to handle all the UI stuff as we can not do it in the
	// background.

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();
			String msgType = bundle.getString("msgType");
			if (msgType == "UpdateAvailable") {
				final String url = bundle.getString("url");

				// Accepting starts the APK download on a background thread.
				DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(LOG_TAG, "downloadUpdate(" + url + ")");
						downloadUpdate(url);
					}
				};

				DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining only closes the dialog; the offer returns only after a new
						// onCreate enables the check again.
						dialog.cancel();
					}
				};
				DriverCompleteUtility
						.confirm(
								"A new version of DriverComplete is available. Would you like like to upgrade now?",
								"DriverComplete Upgrade", ctx, yesListener,
								noListener);

			}
			if (msgType == "InstallUpdate") {
				String fileName = bundle.getString("fileName");
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The package-archive MIME type makes the system offer to install the downloaded
				// file.
				intent.setDataAndType(Uri.fromFile(new File(fileName)),
						"application/vnd.android.package-archive");
				startActivity(intent);
				Log.i(LOG_TAG, "install apk started");

			}
			if (msgType == "ShowToast") {
				String toastMsg = bundle.getString("toastMsg");
				// Shows download errors that downloadUpdateFromServer reports through showToast.
				Toast.makeText(ctx, toastMsg, Toast.LENGTH_LONG).show();
			}

		}// message handler
	};

	/**
	 * The URL comes from the server's version reply. The download runs on a new thread so the UI
	 * stays responsive.
	 */
	private void downloadUpdate(String apkurl) {
		Log.i(LOG_TAG, "downloadUpdate");
		final Activity activity = this;
		final String url = apkurl;

		Thread thread = new Thread(new Runnable() {
			public void run() {
				downloadUpdateFromServer(activity, url);
			}
		});
		thread.start();
	}

	private void downloadUpdateFromServer(Context ctx, String apkurl) {
		try {
			Log.i(LOG_TAG, "downloadUpdateFromServer");

			// create updated apk file locally
			String dnldFileName = "drivercomplete" + UUID.randomUUID() + ".apk";

			URL url = new URL(apkurl);
			URLConnection conexion = url.openConnection();
			conexion.connect();
			Log.d(LOG_TAG, "opened connection to: " + apkurl);

			// The file goes into a "download" folder under external storage, which is created if
			// it does not exist yet.
			File sdCard = Environment.getExternalStorageDirectory();
			File root = new File(sdCard.getAbsolutePath() + "/download");
			if (!root.exists())
				root.mkdirs();
			Log.d(LOG_TAG, "SDcard root opened");

			// The bytes are read from a new stream opened with url.openStream, not from the
			// connection opened above.
			InputStream input = new BufferedInputStream(url.openStream());
			OutputStream output = new FileOutputStream(root.toString() + "/"
					+ dnldFileName);

			byte data[] = new byte[1024];
			int count;
			// Copies 1 KB at a time until read returns -1 at end of stream, logging once per
			// chunk.
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
				Log.d(LOG_TAG, "writing file: " + dnldFileName);
			}
			output.flush();
			output.close();
			input.close();
			Log.i(LOG_TAG, "file downloaded");
			// Sent only after the file is completely written and closed, with the full path, so
			// the installer never sees a partial file.
			Message msg = handler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putString("msgType", "InstallUpdate");
			bundle.putString("fileName", root.toString() + "/" + dnldFileName);
			msg.setData(bundle);
			handler.sendMessage(msg);

		} catch (UnsupportedEncodingException ex) {
			String msg = ex.getMessage();

			if (msg == null || msg.trim().length() == 0) {
				msg = ex.toString();
			}
			Log.e(LOG_TAG, msg, ex);
			showToast("Update error: " + msg);
		} catch (MalformedURLException ex) {
			String msg = ex.getMessage();

			if (msg == null || msg.trim().length() == 0) {
				msg = ex.toString();
			}
			Log.e(LOG_TAG, msg, ex);
			showToast("Update error: " + msg);
		} catch (IOException ex) {
			String msg = ex.getMessage();

			if (msg == null || msg.trim().length() == 0) {
				msg = ex.toString();
			}
			Log.e(LOG_TAG, msg, ex);
			showToast("Update error: " + msg);
		}
	}

	// the download runs off the UI thread, so its toast goes through the handler
	private void showToast(String toastMsg) {
		// Builds the same kind of bundle message the handler reads under "ShowToast".
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("msgType", "ShowToast");
		bundle.putString("toastMsg", toastMsg);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	// Helper class to handle the actual login operations so that we don't
	// totally hose up the main UI thread
	private static class LoginHandler implements Runnable {

		private UserLoginCredentials credentials = null;
		private Handler handler = null;
		private Context ctx = null;

		private LoginHandler(UserLoginCredentials credentials, Handler handler,
				Context ctx) {
			this.credentials = credentials;
			this.handler = handler;
			this.ctx = ctx;
		}

		private void doLoginAuth() {
			// Runs this object's run method on a new thread; each call starts a separate request.
			Thread thread = new Thread(this);
			thread.start();
		}

		/**
		 * Performs the actual login on a worker thread and handles the data
		 * retrieved
		 */
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;

			try {
				String driverNo = this.credentials.getDriverNo();
				String driverPassword = this.credentials.getDriverPassword();

				// Get stored preferences
				DriverCompletePreferences prefs = new PreferenceSerializer(
						currentAct).getApplicationPreferences();
				// Missing preferences and a blank service URL are both reported as -1 messages
				// carrying an Exception, so the callback shows the error text and re-enables the
				// button.
				if (prefs == null) {
					Message msg = new Message();
					msg.what = -1;
					msg.obj = new Exception(
							"Unable to fetch application preferences");
					handler.sendMessage(msg);
					return;
				}

				String webServiceURL = prefs.getWebServiceURL();
				if (webServiceURL == null
						|| webServiceURL.trim().length() == 0) {
					Message msg = new Message();
					msg.what = -1;
					msg.obj = new Exception("Unable to fetch web service url");
					handler.sendMessage(msg);
					return;
				}

				String loginURL = webServiceURL;
				// The values are URL-encoded as UTF-8 so they cannot break the query string; a
				// password "a&b c" is sent as "a%26b+c".
				loginURL += "?command=login&drivername="
						+ URLEncoder.encode(driverNo, "UTF-8") + "&password="
						+ URLEncoder.encode(driverPassword, "UTF-8");

				conn = (HttpURLConnection) new URL(loginURL).openConnection();
				conn.setRequestProperty("IF-Modified-Since",
						"05april 2005 15:17:19 GMT");
				conn.setRequestProperty("User-Agent",
						"Profile/MIDP-1.0 Configuration/CLDC-1.0");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				conn.setRequestProperty("Content-Language", "en-CA");
				conn.setRequestProperty("Accept", "text/xml");
				// A 20-second limit on connecting and on reading. A timeout is thrown as an
				// IOException subclass and reaches the -1 path below.
				conn.setConnectTimeout(20000);
				conn.setReadTimeout(20000);

				// the full url carries the password, so only the base url is
				// logged
				Log.d("LoginHandler", "Opening url: " + webServiceURL);

				int rc = conn.getResponseCode();
				// Any status other than 200 becomes an IOException ending in the code, so a 404 is
				// shown as "...LoginHandler.run: 404".
				if (rc != HttpURLConnection.HTTP_OK) {
					throw new IOException(
							"HTTP Communication Error, DriverCompleteLoginActivity.LoginHandler.run: "
									+ rc);
				}

				// Tells the dialog the server answered before the body is read.
				Message msg = new Message();
				msg.what = 1;
				msg.obj = "Checking login credentials";
				this.handler.sendMessage(msg);

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int count = -1;

				is = conn.getInputStream();
				// Reads the whole body into memory, 1 KB at a time.
				while ((count = is.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}

				// Closed and set to null here so the finally block does not close it a second
				// time.
				is.close();
				is = null;

				conn.disconnect();
				conn = null;

				byte[] responseBytes = out.toByteArray();
				out.close();

				// Decoded with the platform default charset.
				String response = new String(responseBytes);

				Log.d("LoginHandler", "Received response " + response);

				// parseLoginResponse sends its own success or failure message; run sends nothing
				// more after it.
				this.parseLoginResponse(response);

			} catch (UnsupportedEncodingException ex) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = ex;
				this.handler.sendMessage(msg);
			} catch (MalformedURLException ex) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = ex;
				this.handler.sendMessage(msg);
			} catch (IOException ex) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = ex;
				this.handler.sendMessage(msg);
			} finally {
				// Cleans up only what a failure left open; on success both references are already
				// null.
				try {
					if (is != null) {
						is.close();
					}

					if (conn != null) {
						conn.disconnect();
					}
				} catch (IOException ex) {
					// Ignore
				}
			}

		}

		/**
		 * Method for parsing the raw login response
		 */
		private void parseLoginResponse(String xml) {

			// Encoded back to bytes with the default charset, the same one used to decode the
			// response.
			InputStream in = new ByteArrayInputStream(xml.getBytes());

			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory
						.newInstance();
				// keep external entities out of the server response
				try {
					factory.setFeature(
							"http://xml.org/sax/features/external-general-entities",
							false);
					factory.setFeature(
							"http://xml.org/sax/features/external-parameter-entities",
							false);
				} catch (ParserConfigurationException ex) {
					// feature not supported by this parser
				}
				DocumentBuilder builder = factory.newDocumentBuilder();

				Document doc = builder.parse(in);
				in.close();
				in = null;

				// Only the first "response" element counts. If there is none, the reply is treated
				// as an I/O error and reported as -1.
				NodeList responseNodeList = doc
						.getElementsByTagName("response");
				if (responseNodeList == null
						|| responseNodeList.getLength() == 0) {
					throw new IOException("response node is null");
				}

				Node responseNode = responseNodeList.item(0);
				Node codeAttribute = responseNode.getAttributes().getNamedItem(
						"code");
				if (codeAttribute == null) {
					throw new IOException("codeAttribute is null");
				}

				String codeValue = codeAttribute.getNodeValue();
				// A non-numeric code throws NumberFormatException, which is caught below and
				// reported as -1.
				int value = Integer.parseInt(codeValue);

				// Return code of 0 indicates success

				if (value != 0) {
					Node descriptionNode = responseNode.getAttributes()
							.getNamedItem("description");
					if (descriptionNode == null) {
						throw new IOException(
								"description node not found for error value");
					}

					String description = descriptionNode.getNodeValue();
					if (description == null || description.trim().length() == 0) {
						throw new IOException("No description found for error");
					}

					throw new IOException("Error: " + description);
				}

				// Set login credentials for reuse
				DriverCompleteSession.setUserLoginCredentials(this.credentials);

				// Stored preferences are replaced only when the reply carries a FontSize greater
				// than 0. The new object is built from scratch, so any setting missing from the
				// reply is saved as false, 0 or an empty string.
				if (getIntSetting(responseNode, "FontSize") > 0) {

					DriverCompletePreferences prefs = new DriverCompletePreferences();
					prefs.setChatRefreshInterval(getIntSetting(responseNode,
							"interval"));
					prefs.setTimeoutValue(getIntSetting(responseNode, "timeout"));
					prefs.setFontSize(getIntSetting(responseNode, "FontSize"));
					prefs.setWebServiceURL(getStringSetting(responseNode, "URL"));
					prefs.setUpdateURL(getStringSetting(responseNode,
							"UpdateURL"));

					prefs.setAskSignatureOnPickup(getBooleanSetting(
							responseNode, "AskSignatureOnPickup"));
					prefs.setWaybillOnPickup(getBooleanSetting(
							responseNode, "WaybillOnPickup"));
					prefs.setCompanyCode(getStringSetting(responseNode,
							"CompanyCode"));
					prefs.setCompanyName(getStringSetting(responseNode,
							"CompanyName"));
					prefs.setSignatureCaptureEnabled(getBooleanSetting(
							responseNode, "SignatureCapture"));
					prefs.setSignatureRequired(getBooleanSetting(responseNode,
							"SignatureRequired"));
					prefs.setConfirmationSkipped(getBooleanSetting(
							responseNode, "SkipConfirmation"));
					prefs.setGpsCheckDisabled(getBooleanSetting(responseNode,
							"DisableGPSCheck"));
					prefs.setLocationOptional(getBooleanSetting(responseNode,
							"LocationOptional"));
					prefs.setMoveDeliveredButton(getBooleanSetting(
							responseNode, "MoveDeliveredButton"));
					prefs.setDisabled(getBooleanSetting(responseNode,
							"TrackingDisabled"));
					prefs.setStartMode(getIntSetting(responseNode,
							"TrackingStartMode"));
					prefs.setGpsDisabled(getBooleanSetting(responseNode,
							"DisableGPS"));
					prefs.setGpsMinutes(getIntSetting(responseNode, "GPSMinutes"));
					prefs.setGpsMeters(getIntSetting(responseNode, "GPSMeters"));
					prefs.setdisableNavigateTo(getBooleanSetting(responseNode,
							"disableNavigateTo"));
					prefs.setdisableDeliveryRefused(getBooleanSetting(
							responseNode, "disableDeliveryRefused"));
					prefs.setdisableReturnOrder(getBooleanSetting(responseNode,
							"disableReturnOrder"));
					prefs.setdisableReject(getBooleanSetting(responseNode,
							"disableReject"));
					prefs.setdisableTransfer(getBooleanSetting(responseNode,
							"disableTransfer"));
					prefs.setdisablePcsWeight(getBooleanSetting(responseNode,
							"disablePcsWeight"));
					prefs.setdisableWaitTime(getBooleanSetting(responseNode,
							"disableWaitTime"));
					prefs.setdisableNotes(getBooleanSetting(responseNode,
							"disableNotes"));
					prefs.setdisableReports(getBooleanSetting(responseNode,
							"disableReports"));
					prefs.setdisableArrivalTime(getBooleanSetting(responseNode,
							"disableArrivalTime"));
					// Saved with the context this handler was given, for the rest of the app to
					// read.
					PreferenceSerializer serializer = new PreferenceSerializer(
							this.ctx);
					serializer.storePreferences(prefs);
				}

				// The code that the callback treats as success.
				Message msg = new Message();
				msg.what = 2320;
				msg.obj = "Login successful";
				this.handler.sendMessage(msg);
			} catch (ParserConfigurationException ex) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = ex;
				this.handler.sendMessage(msg);
			} catch (SAXException ex) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = ex;
				this.handler.sendMessage(msg);
			} catch (NumberFormatException ex) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = ex;
				this.handler.sendMessage(msg);
			} catch (IOException ex) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = ex;
				this.handler.sendMessage(msg);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ex) {
					// Ignore
				}
			}
		}

		/**
		 * Absent or blank values give false. Boolean.parseBoolean returns true only for "true" in
		 * any letter case, so "1" or "yes" also give false.
		 */
		private boolean getBooleanSetting(Node responseNode, String itemName) {
			boolean result = false;
			Node n = responseNode.getAttributes().getNamedItem(itemName);
			if (n != null) {
				String val = n.getNodeValue();
				if (val != null && val.trim().length() != 0) {
					result = Boolean.parseBoolean(val);
				}
			}

			return result;

		}

		/**
		 * Absent or blank values give 0. The value is not trimmed before parsing, so " 5" throws
		 * NumberFormatException, which ends the whole login with -1.
		 */
		private int getIntSetting(Node responseNode, String itemName) {
			int result = 0;
			Node n = responseNode.getAttributes().getNamedItem(itemName);
			if (n != null) {
				String val = n.getNodeValue();
				if (val != null && val.trim().length() != 0) {
					result = Integer.parseInt(val);
				}
			}

			return result;

		}

		/**
		 * Absent or blank values give an empty string. Otherwise the value is returned as is, with
		 * any surrounding spaces kept.
		 */
		private String getStringSetting(Node responseNode, String itemName) {
			String result = "";
			Node n = responseNode.getAttributes().getNamedItem(itemName);
			if (n != null) {
				String val = n.getNodeValue();
				if (val != null && val.trim().length() != 0) {
					result = val;
				}
			}

			return result;

		}

	}
}
