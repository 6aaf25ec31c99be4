/*
 * Lets a driver attach a camera photo or a scanned paper to an order and send it to the web
 * service set in the app preferences. When the screen resumes with no categories, a background
 * loader fetches the attachment categories as XML and fills the spinner on the UI thread. The
 * take-picture button reads the chosen category and starts either the scanner, for paperwork
 * categories, or the device camera. Both write to a timestamped JPEG whose location is kept in
 * fileName and filePath, and the result is shown as a preview. Saving queues an upload request
 * with RequestDispatcher and closes the screen, while run uploads directly and queues the request
 * on a network failure. Background outcomes reach the UI thread as Handler messages with what set
 * to 100, 2320 or -1, and the saving flag keeps a second tap from starting another save.
 */
package com.pelvenia.mitgun;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.UserLoginCredentials;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.util.RequestDispatcher;
import com.scanlibrary.ScanActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 
 * AddAttachmentActivity class.
 * <p>
 * Purpose: Activity to allow attaching images or scanned documents to 
 * orders.
 *
 */
public class AddAttachmentActivity extends Activity 
		implements Handler.Callback, Runnable, android.view.View.OnClickListener {
	
	/**
	 * Unique identifier for the order number passed in from the launching activity.
	 */
	private String orderNumber = null;
	
	/**
	 * Progress dialog to display the wait message while saving data.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Handler for the messages from the background work.
	 */
	private Handler handler = null;
	
	/**
	 * File name of the picture.
	 */
	private String fileName = null;
	
	/**
	 * File path of the picture.
	 */
	private String filePath = null;
	
	/**
	 * URI of the picture.
	 */
	private Uri photoUri = null;
	
	/**
	 * Attachment category selected.
	 */
	private String category = null;
	
	/**
	 * Control saving. Prevent double click.
	 */
	private Boolean saving = false;
	
	/**
	 * Angle sent to the web service to rotate the image.
	 */
	private int rotateAngle = 0;
	
	/**
	 * List of attachment categories.
	 */
	private ArrayList<String> categories = new ArrayList<String>();
	
	/**
	 * Main entry point. Called when the activity is created.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
		this.setContentView(R.layout.addattachment);
	
		// Sets the private sHasPermanentMenuKey field of ViewConfiguration to false by reflection,
		// so the framework reports no hardware menu key. Any failure, including a missing field or
		// a null action bar, is ignored and the screen still loads.
		try
		{
	        ActionBar actionBar = this.getActionBar();
	        actionBar.setDisplayHomeAsUpEnabled(true);
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null)
			{
			    menuKeyField.setAccessible(true);
			    menuKeyField.setBoolean(config, false);
			}
		}catch (Exception ex) {
			// Ignore
		}
		
		/*
		 * Get the order number from the calling activity, set the screen title
		 */
		this.orderNumber = this.getIntent().getStringExtra("com.pelvenia.mitgun.order");
		// The order number comes only from the launching intent, so if the extra is missing the
		// title reads "Attachment for null".
		this.setTitle("Attachment for " + this.orderNumber);
		
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		// The preferred font size is applied in scaled pixels to both buttons and the label, so
		// the text follows the user's system font scale on top of this setting.
		int fontSize = prefs.getFontSize();
		
		Button addAttachmentSave = (Button)findViewById(R.id.addAttachmentSaveButton);
		addAttachmentSave.setOnClickListener(this);
		addAttachmentSave.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		
		Button addAttachmentTakePic = (Button)findViewById(R.id.addAttachmentTakePicButton);
		addAttachmentTakePic.setOnClickListener(this);
		addAttachmentTakePic.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		
		TextView addAttachmentLabel = (TextView)findViewById(R.id.addAttachmentCategoryLabel);
		addAttachmentLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
		
		// The handler is built here on the main thread, so messages sent from background threads,
		// and from saveAttachment itself, are queued and later handled by handleMessage on the UI
		// thread rather than inline.
		this.handler = new Handler(this);
		
		/*
		 * Allow file URIs to be handed to the camera application.
		 */
		if (android.os.Build.VERSION.SDK_INT >= 24) {
		    // disableDeathOnFileUriExposure is not public API, so it is looked up by name. On API
		    // 24 and later, without this call, handing the file URI from getOutputFileUri to the
		    // camera would throw. A failed lookup is only printed.
		    try {
		        Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
		        m.invoke(null);
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
		}

	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		/**
		 * Load the available categories if not already loaded
		 */
		if (this.categories.size() == 0)
		{
			// The categories list is kept per activity instance, so a failed load leaves it empty
			// and the next resume tries again, while a successful load is not repeated.
			this.loadCategories();
		}
	}
	
	/**
	 * Called to populate the category spinner
	 */
	protected void populateCategorySpinner()
	{
		// The adapter wraps the categories list itself, so the spinner shows whatever the loader
		// has added to that list at the moment it is populated.
		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, this.categories);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
		
		Spinner spin = (Spinner)findViewById(R.id.addAttachmentCategorySpinner);
		spin.setAdapter(spinnerAdapter);

	}
	
	/**
	 * Called to load the attachment categories from the web service
	 */
	protected void loadCategories()
	{
		// Local helper that loads categories on its own thread and keeps its own Handler. It
		// writes into the enclosing activity's categories list, and its message handling differs
		// from the activity's: a 2320 here never closes the screen.
		class CategoryLoader implements Runnable, Handler.Callback
		{
			private AddAttachmentActivity activity = null;
			private Handler handler = null;
			
			CategoryLoader(AddAttachmentActivity act)
			{
				this.activity = act;
				// This constructor runs in loadCategories, which is called from onResume on the
				// main thread, so this handler is tied to the main looper.
				this.handler = new Handler(this);
			}
			
			/**
			 * Called to control the running of the method in a background thread.
			 */
			private void start()
			{
				// Each call starts a new thread. Nothing here stops a second load from running if
				// one is already in progress.
				Thread thread = new Thread(this);
				thread.start();
			}

			/**
			 * Called to perform the loading in the background thread.
			 */
			public void run()
			{
				HttpURLConnection conn = null;
				InputStream is = null;
				
				/*
				 * Fetch the application preference info
				 */
				PreferenceSerializer serializer = new PreferenceSerializer(this.activity);
				DriverCompletePreferences prefs = serializer.getApplicationPreferences();
				// A null preferences object ends the load with a -1 error message, before any
				// network work.
				if (prefs == null)
				{
					Message msg = new Message();
					msg.what = -1;
					msg.obj = new Exception("Unable to fetch application preferences");
					this.handler.sendMessage(msg);
					return;
				}
				
				/**
				 * Retrieve the web service URL.
				 */
				String webServiceURL = prefs.getWebServiceURL();
				// A URL made only of spaces, such as "   ", is treated the same as a missing one.
				if (webServiceURL == null || webServiceURL.trim().length() == 0)
				{
					Message msg = new Message();
					msg.what = -1;
					msg.obj = new Exception("Unable to fetch web service url");
					this.handler.sendMessage(msg);
					return;
				}
				
				try
				{
				
					// The command is added after a question mark, so a stored endpoint U becomes
					// U?command=attachmentcategories. The stored value is expected to carry no
					// query of its own.
					String serverURL = webServiceURL + "?command=attachmentcategories";
					
					URL url = new URL(serverURL);
					conn = (HttpURLConnection) url.openConnection();
					
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					conn.setRequestProperty("Content-Language", "en-CA");
					conn.setRequestProperty("Accept", "text/xml");
					conn.setConnectTimeout(20000);
					
					Log.d("addAttachmentSerializer", "Opening url: " + serverURL);
					
					// getResponseCode sends the request and waits for the status. Any status other
					// than 200 becomes an IOException, which is reported below with 2320, not -1.
					int rc = conn.getResponseCode();
					if (rc != HttpURLConnection.HTTP_OK)
					{ 
						throw new IOException("HTTP Communication Error addAttachmentSerializer.run: " + rc);  
					}
                        
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					is = conn.getInputStream();
					// Copies the body in 1024-byte chunks until read returns -1. A 2500-byte
					// reply, for example, arrives as 1024 + 1024 + 452.
					while ((bytesRead = is.read(buffer)) != -1)
					{
						out.write(buffer, 0, bytesRead);
					}
					// The stream and the connection are closed and nulled here, so the finally
					// block skips them on the success path.
					is.close();
					is = null;
					conn.disconnect();
					conn = null;
					
					byte[] responseBytes = out.toByteArray();
					out.close();
					
					Log.d("addAttachmentSerializer", new String(responseBytes));
					// Parsing runs on this background thread, and parseCategories itself posts the
					// spinner update to the UI thread.
					this.parseCategories(responseBytes, serverURL);
					
				}catch (UnsupportedEncodingException e)
				{
					Message msg = new Message();
					msg.what = -1;
					msg.obj = e;
					this.handler.sendMessage(msg);
				}catch (MalformedURLException e)
				{
					Message msg = new Message();
					msg.what = -1;
					msg.obj = e;
					this.handler.sendMessage(msg);
				}catch (IOException e)
				{
					Message msg = new Message();
					// Network and HTTP errors use 2320, which the loader's handler treats only by
					// dismissing a progress dialog. No error is shown, no spinner update is
					// posted, and the list stays empty, so the next resume retries.
					msg.what = 2320;
					msg.obj = e;
					this.handler.sendMessage(msg);
				}finally {
				
					// Runs on every path and releases whatever the try block left open. A close
					// failure is ignored.
					try {
						if (is != null)
						{
							is.close();
							is = null;
						}
						if (conn != null)
						{
							conn.disconnect();
						}
					}catch (IOException e ) 
					{
						
					}
				}
				
			}

			/**
			 * Called in the main UI thread to pass the messages from the background thread.
			 */
			@Override
			public boolean handleMessage(Message msg) {
				// Runs on the main thread because the handler was built there, so it may touch the
				// activity's dialog and views.
				int what = msg.what; 
				Object obj = msg.obj;
				switch (what)
				{
					// Code 100 replaces the dialog text with the message object's string form, so
					// the sender must set obj.
					case 100:
						if (this.activity.progressDialog != null)
						{
							this.activity.progressDialog.setMessage(obj.toString());
						}
						break;
						
					case 2320:
						if (this.activity.progressDialog != null)
						{
							this.activity.progressDialog.dismiss();
						}
						break;

					// Code -1 carries a Throwable in obj. Its message is shown, or its toString
					// when the message is null or blank, for example
					// "java.net.MalformedURLException" when there is no detail text.
					case -1:
						Throwable err = (Throwable)obj;
						String errMessage = err.getMessage();
						if (errMessage == null || errMessage.trim().length() == 0)
						{
							errMessage = err.toString();
						}
							
						if (this.activity.progressDialog != null)
						{
							this.activity.progressDialog.cancel();
						}

						// Errors raised while showing the error are only logged, so a failure here
						// can't crash the main thread.
						try {
							DriverCompleteUtility.showError(errMessage, this.activity);
						}catch (Exception ex) {
							Log.e("addAttachmentActivity", ex.getMessage());
						}
						break;
											
				}
				return true;
			}

			/**
			 * Called to parse the category XML
			 * 
			 * @param responseBytes
			 * @param serverURL
			 */
			public void parseCategories(byte[] responseBytes, String serverURL)
			{
				// Expects a document with a response element whose attachmentCategory children
				// each carry a non-blank description. The descriptions are appended to the
				// activity's list in document order.
				ByteArrayInputStream in = new ByteArrayInputStream(responseBytes);
				try {
				
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder builder = factory.newDocumentBuilder();
					Document doc = builder.parse(in);
					in.close();
					in = null;
					
					// Only the first response element is used, even if the reply contains more
					// than one.
					NodeList responseNodeList = doc.getElementsByTagName("response");
					if (responseNodeList == null || responseNodeList.getLength() == 0)
					{
						throw new IOException("responseNodeList is null or zero length");
					}
					
					Node responseNode = responseNodeList.item(0);
					if (responseNode == null)
					{
						throw new IOException("responseNode is null");
					}
					
					NodeList kids = responseNode.getChildNodes();
					if (kids == null || kids.getLength() == 0)
					{
						throw new IOException("responseNode has no child nodes");
					}
					
					int size = kids.getLength();
					// Whitespace between elements comes back as text nodes named "#text", which
					// the name check skips. With children described "Internal", "Damage" and "",
					// the first two are added and the third throws, so the error is shown and the
					// spinner lists only those two.
					for (int i = 0; i < size; i++)
					{
						Node kid = kids.item(i);
						
						String nodeName = kid.getNodeName();
						if (nodeName != null && nodeName.trim().length() != 0)
						{
							// The element name is matched without regard to case and after
							// trimming, so "AttachmentCategory" also counts.
							if (nodeName.trim().equalsIgnoreCase("attachmentCategory"))
							{
								Node descriptionAttribute = kid.getAttributes().getNamedItem("description");
								if (descriptionAttribute == null)
								{
									throw new IOException("description is null");
								}
	
								String description = descriptionAttribute.getNodeValue();
								if (description == null || description.trim().length() == 0)
								{
									throw new IOException("description is " + description);
								}
								
								// Adds to the shared list from this background thread. The UI only
								// reads the list after the runOnUiThread call below.
								this.activity.categories.add(description);
							}
						}
						
					}
						
                } catch (ParserConfigurationException e) {
					Message msg = new Message();
					msg.what = -1;
					msg.obj = e;
					this.handler.sendMessage(msg);
                } catch (SAXException e) {
					Message msg = new Message();
					msg.what = -1;
					msg.obj = e;
					this.handler.sendMessage(msg);
	 	        } catch (IOException e) {
					Message msg = new Message();
					msg.what = -1;
					msg.obj = e;
					this.handler.sendMessage(msg);
				} finally {
					// After this finally block the spinner is refreshed on the UI thread whatever
					// the outcome, so categories added before a parse error still appear.
					if (in != null)
					{
						try { in.close(); } catch (IOException e) {}
					}
				}
				/**
				 * Update the UI from this background thread.
				 */
				AddAttachmentActivity.this.runOnUiThread(new Runnable() { @Override public void run() { AddAttachmentActivity.this.populateCategorySpinner(); }});
			}
			
		}
		
		/**
		 * Start the load in a background thread.
		 */
		CategoryLoader serializer = new CategoryLoader(this);
		// Starts the load and returns at once. The spinner stays empty until the loader posts its
		// update.
		serializer.start();
	}
	
	/**
	 * Method to create the options menu from the menu XML.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu XML supplies the back and save items handled in onOptionsItemSelected.
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.addattachmentmenu, menu);
        return true;
    }

	/**
	 * Called when the user selects a menu item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow and the back item both just close the screen, with no prompt about an
		// unsaved picture.
		switch (item.getItemId()) {
		case android.R.id.home:
			this.finish();
			return true;
		
		case R.id.addAttachmentScreenBackMenu:
			this.finish();
			return true;
			
		case R.id.addAttachmentScreenSaveMenu:
		{
			// Shares the saving flag with the save button, so a menu save and a button save can't
			// both run.
			if (!saving)
			{
				saving = true;
				this.saveAttachment();
			}
			return true;
		}
			
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Called to create the progress dialog
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only id 0 builds a dialog. It is kept in progressDialog so that both handlers can change
		// its text or dismiss it.
		if (id == 0)
		{
			if (this.progressDialog != null)
			{
				this.progressDialog = null;
			}
			
			this.progressDialog = new ProgressDialog(this);
			// Back presses can't dismiss it, so it stays up until a handler dismisses or cancels
			// it.
			this.progressDialog.setCancelable(false);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setMessage("Saving data, please wait...");
			return this.progressDialog;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Handles the message from the background thread.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// Handles messages posted by saveAttachment and run on the main thread. Unknown codes fall
		// through the switch and are still reported as handled.
		int what = msg.what; 
		Object obj = msg.obj;
		switch (what)
		{
			case 100:
				if (this.progressDialog != null)
				{
					this.progressDialog.setMessage(obj.toString());
				}
				break;
				
			case 2320:
				if (this.progressDialog != null)
				{
					this.progressDialog.dismiss();
				}
				// Code 2320 closes the screen. run also sends it after queuing a failed upload, so
				// a queued upload closes the screen the same way a finished one does.
				this.finish();
				break;

			case -1:
				Throwable err = (Throwable)obj;
				String errMessage = err.getMessage();
				if (errMessage == null || errMessage.trim().length() == 0)
				{
					errMessage = err.toString();
				}
					
				if (this.progressDialog != null)
				{
					this.progressDialog.cancel();
				}

				// Clears the guard so that after an error the user can tap save again.
				saving = false;
				DriverCompleteUtility.showError(errMessage, this);
				break;
									
		}
		return true;
	}

	/**
	 * Called to queue the attachment for upload and close the screen.
	 */
	private void saveAttachment()
	{
		// Before any picture is taken both fields are null, so the path becomes "nullnull". That
		// file doesn't exist, so the toast is shown and the guard is cleared.
		File file = new File(this.filePath+this.fileName);
		if (file.exists() == false)
		{
			Toast.makeText(this, "Picture not found. Take a picture before saving.", Toast.LENGTH_SHORT).show();
			saving = false;
			return; 
		}
		
		try
		{
			/*
			 * Fetch the application preference info
			 */
			PreferenceSerializer serializer = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = serializer.getApplicationPreferences();
			// This return leaves saving set, but the -1 message sent just before will clear it
			// when the handler runs.
			if (prefs == null)
			{
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch application preferences");
				this.handler.sendMessage(msg);
				return;
			}
			
			/**
			 * Retrieve the web service URL.
			 */
			String webServiceURL = prefs.getWebServiceURL();
			if (webServiceURL == null || webServiceURL.trim().length() == 0)
			{
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch web service url");
				this.handler.sendMessage(msg);
				return;
			}
		
			// The driver number and password come from the stored session and go into the query
			// string. URLEncoder turns a space into "+", for example.
			UserLoginCredentials credentials = DriverCompleteSession.getUserLoginCredentials(this);
			
			// Build the web service URL.
			String addAttachmentURL = 
					webServiceURL + 
					"?command=attachmentadd&drivernum=" +
					URLEncoder.encode(credentials.getDriverNo(), "UTF-8") +
					"&password=" +
					URLEncoder.encode(credentials.getDriverPassword(), "UTF-8") +
					"&ordernum=" +
					URLEncoder.encode(this.orderNumber, "UTF-8") +
					"&category=" +
					URLEncoder.encode(this.category, "UTF-8") +
					"&datatype=" +
					URLEncoder.encode("image/jpeg", "UTF-8") +
					"&dataname=" +
					URLEncoder.encode(this.fileName, "UTF-8") +
					"&rotateAngle=" +
					URLEncoder.encode(Integer.toString(this.rotateAngle), "UTF-8");
			
			// The request carries the MIME type and the picture path joined by a colon, for
			// example "image/jpeg:" followed by the DriverCompletePics folder path and
			// "IMG_12345.jpg". It names the file on disk, not its bytes.
			RequestDispatcher.DispatchRequest dispatch = new RequestDispatcher.DispatchRequest
				(addAttachmentURL, "image/jpeg:"+this.filePath+this.fileName, "ADD_ATTACHMENT", this.handler);
			
			RequestDispatcher fdHandler = new RequestDispatcher(this);
			fdHandler.addRequest(dispatch);
			fdHandler.dispatchRequests();
			// The screen closes straight after handing the request to the dispatcher, and no
			// progress dialog is shown on this path.
			this.finish();
			
		}catch (Exception e)
		{
			// Any failure, including a null category or order number reaching URLEncoder, becomes
			// a -1 message. Its handling shows the error and clears the guard.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			this.handler.sendMessage(msg);
		}
	}
	
	/**
	 * Called to upload the attachment directly to the web service.
	 */
	@Override
	public void run()
	{
		// Sends the photo in the request body instead of queuing it. It reads the bitmap,
		// re-encodes it, posts it as form data and hands the reply to handleUploadResponse.
		// Network failures fall back to the same queued request that saveAttachment builds.
		HttpURLConnection conn = null;
		InputStream is = null;
		String addAttachmentURL = null;
		
		try
		{
			/*
			 * Fetch the application preference info
			 */
			PreferenceSerializer serializer = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = serializer.getApplicationPreferences();
			if (prefs == null)
			{
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch application preferences");
				this.handler.sendMessage(msg);
				return;
			}
			
			/**
			 * Retrieve the web service URL.
			 */
			String webServiceURL = prefs.getWebServiceURL();
			if (webServiceURL == null || webServiceURL.trim().length() == 0)
			{
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch web service url");
				this.handler.sendMessage(msg);
				return;
			}
		
			// The query string is built the same way as in saveAttachment, so a direct upload and
			// a queued one address the service with the same parameters.
			UserLoginCredentials credentials = DriverCompleteSession.getUserLoginCredentials(this);
			
			// Build the web service URL.
			addAttachmentURL = 
					webServiceURL + 
					"?command=attachmentadd&drivernum=" +
					URLEncoder.encode(credentials.getDriverNo(), "UTF-8") +
					"&password=" +
					URLEncoder.encode(credentials.getDriverPassword(), "UTF-8") +
					"&ordernum=" +
					URLEncoder.encode(this.orderNumber, "UTF-8") +
					"&category=" +
					URLEncoder.encode(this.category, "UTF-8") +
					"&datatype=" +
					URLEncoder.encode("image/jpeg", "UTF-8") +
					"&dataname=" +
					URLEncoder.encode(this.fileName, "UTF-8") +
					"&rotateAngle=" +
					URLEncoder.encode(Integer.toString(this.rotateAngle), "UTF-8");
			
			/**
			 * Get the file contents.
			 */
			Bitmap bm = MediaStore.Images.Media.getBitmap(this.getContentResolver(), this.photoUri);
			// The bitmap is decoded from photoUri and written out again as JPEG at quality 95, so
			// the bytes sent differ from the file the camera wrote.
			ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
			bm.compress(Bitmap.CompressFormat.JPEG, 95, baos);  //bm is the bitmap object   
			// Recycling is done only after compress has copied the pixels into baos, because the
			// bitmap can't be used again after this call.
			bm.recycle();

			byte[] imageBytes = baos.toByteArray();
			
			// The JPEG bytes are turned into Base64 text with Base64_old. They are URL-encoded
			// next because Base64 output can contain "+" and "/", which would be read differently
			// in a form body.
			String fileB64 = Base64_old.encodeBytes(imageBytes);
			
			URL url = new URL(addAttachmentURL);
			conn = (HttpURLConnection) url.openConnection();
			// POST with output enabled puts the image in the body, while the other parameters stay
			// in the URL.
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
			conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-CA");
			conn.setRequestProperty("Accept", "text/xml");
			conn.setRequestProperty("Connection", "Keep-Alive");
			// Both timeouts are 60 × 1000 = 60000 ms, longer than the 20000 ms connect timeout
			// used for categories, because the body here is a whole image.
			conn.setConnectTimeout(60*1000);
			conn.setReadTimeout(60*1000);
			
			// After URL-encoding the string is pure ASCII, so its character count equals the byte
			// count of getBytes. That is why postData.length() is usable as the content length.
			String postData = "data="+URLEncoder.encode(fileB64, "UTF-8");
			byte[] postDataBytes = postData.getBytes();
			
			conn.setRequestProperty("Content-length", "" + postData.length());
			
			// Writing and closing the stream sends the body. The status is read only after this.
			OutputStream os = conn.getOutputStream();
			os.write(postDataBytes);
			os.flush();
			os.close();

			// The full URL carries the password, so only the service URL is logged.
			Log.d("AddAttachmentActivity", "Opening url: " + webServiceURL);
				
			// A status other than 200 throws an IOException, which the catch below turns into a
			// queued retry.
			int rc = conn.getResponseCode();
			if (rc != HttpURLConnection.HTTP_OK)
			{ 
				throw new IOException("HTTP Communication Error, AddAttachmentActivity.run: " + rc);  
			}
                
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			is = conn.getInputStream();
			while ((bytesRead = is.read(buffer)) != -1)
			{
				out.write(buffer, 0, bytesRead);
			}
			is.close();
			is = null;
			conn.disconnect();
			conn = null;
			
			byte[] responseBytes = out.toByteArray();
			out.close();
			
			// The whole reply is read before this call, so failures inside handleUploadResponse
			// are reported as errors and do not queue the upload.
			this.handleUploadResponse(responseBytes, addAttachmentURL, "image/jpeg:"+this.filePath+this.fileName);
			
		}catch (UnsupportedEncodingException e)
		{
			// UnsupportedEncodingException, MalformedURLException and UnknownHostException all
			// extend IOException, so they must come before that catch. The first two are reported
			// as errors, and the third queues the upload.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			this.handler.sendMessage(msg);
		}catch (MalformedURLException e)
		{
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			this.handler.sendMessage(msg);
		}catch (UnknownHostException e)
		{
			// No connection: queue the upload to be sent later.
			RequestDispatcher.DispatchRequest dispatch = new RequestDispatcher.DispatchRequest
				(addAttachmentURL, "image/jpeg:"+this.filePath+this.fileName, "ADD_ATTACHMENT", this.handler);
			
			// With no host resolved, the same request saveAttachment would build is added to the
			// dispatcher, and 2320 closes the screen.
			RequestDispatcher fdHandler = new RequestDispatcher(this);
			fdHandler.addRequest(dispatch);
			Message msg = new Message();
			msg.what = 2320;
			msg.obj = e;
			this.handler.sendMessage(msg);
		}catch (IOException e)
		{
			// Communication failed: queue the upload to be sent later.
			RequestDispatcher.DispatchRequest dispatch = new RequestDispatcher.DispatchRequest
				(addAttachmentURL, "image/jpeg:"+this.filePath+this.fileName, "ADD_ATTACHMENT", this.handler);
			
			// Any other I/O failure, including the non-200 status above or a bitmap read error,
			// queues the request the same way.
			RequestDispatcher fdHandler = new RequestDispatcher(this);
			fdHandler.addRequest(dispatch);
			Message msg = new Message();
			msg.what = 2320;
			msg.obj = e;
			this.handler.sendMessage(msg);
		}catch (Exception e)
		{
			// Remaining runtime errors, such as a NumberFormatException from handleUploadResponse
			// or a null bitmap, are shown as errors and not queued.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			this.handler.sendMessage(msg);
		}finally {
			try {
				if (is != null)
				{
					is.close();
				}
				if (conn != null)
				{
					conn.disconnect();
				}
			}catch (IOException e)
			{
			}
		}
	}
	
	/**
	 * Called to handle the upload response.
	 * 
	 * @param responseBytes
	 * @param addAttachmentURL
	 * @param fileToPost
	 */
	private void handleUploadResponse(byte[] responseBytes, String addAttachmentURL, String fileToPost)
	{
		// Success needs a response element whose code attribute parses to 0. Any other code
		// becomes an error built from the description attribute.
		ByteArrayInputStream in = new ByteArrayInputStream(responseBytes);
		try {
		
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			in.close();
			in = null;
			
			NodeList responseNodeList = doc.getElementsByTagName("response");
			if (responseNodeList == null || responseNodeList.getLength() == 0)
			{
				throw new IOException("responseNodeList is null or zero length");
			}
			
			Node responseNode = responseNodeList.item(0);
			// A missing code attribute is treated as a failed reply and is not taken as success.
			Node codeAttribute = responseNode.getAttributes().getNamedItem("code");
			if (codeAttribute == null)
			{
				throw new IOException("codeAttribute is null");
			}
			
			String code = codeAttribute.getNodeValue();
			// A non-numeric code throws NumberFormatException. This method doesn't catch it, so it
			// reaches run's general catch and is shown as an error.
			int codeValue = Integer.parseInt(code);
			if (codeValue != 0)
			{
				Node descriptionAttribute = responseNode.getAttributes().getNamedItem("description");
				if (descriptionAttribute == null)
				{
					throw new IOException("descriptionAttribute is null");
				}
				
				String description = descriptionAttribute.getNodeValue();
				
				// A description of "FAILED", in any case and with surrounding spaces, is replaced
				// by the rights message. Other descriptions are shown trimmed, as they came.
				if (description.trim().equalsIgnoreCase("FAILED"))
				{
					throw new IOException("No rights.\nYou dont have sufficient rights to add attachments to an order");
				}

				throw new IOException(description.trim());
			}
			
			// This 2320 carries no obj. The activity's handler doesn't read obj for this code, so
			// it just closes the screen.
			Message msg = new Message();
			msg.what = 2320;
			this.handler.sendMessage(msg);
				
        } catch (ParserConfigurationException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			this.handler.sendMessage(msg);
        } catch (SAXException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			this.handler.sendMessage(msg);
        } catch (IOException e) {
			// The whole reply was read before this, so a refusal or a reply without a code is
			// shown and not queued.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			this.handler.sendMessage(msg);
		} finally {
			if (in != null)
			{
				try { in.close(); } catch (IOException e) {}
			}
		}
	}
	
	/**
	 * Called to launch the camera
	 */
	private void launchCamera()
	{
		/*
		 * Request photoUri location for saving camera image
		 */
		photoUri = this.getOutputFileUri(1);
		
		/*
		 * Get the category
		 */
		Spinner spin = (Spinner)findViewById(R.id.addAttachmentCategorySpinner);
		// getSelectedItem returns null when the spinner has no adapter or no items, and the null
		// dereference lands in the catch, which falls back to "Internal".
		try 
		{
			category = spin.getSelectedItem().toString();
		}catch (Exception ex)
		{
			category = "Internal";
		}
		
		// photoUri, fileName and filePath are set before this check, so when permission is missing
		// a new file name is chosen again after it is granted.
		if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
			/*
			 * Check if this is the paperwork category
			 */
			if (category.toUpperCase().contains("PAPERWORK"))
			{
				int PWSTATUS = 4; // Content selection passed to the scanner
				// The match ignores case and finds the word anywhere, so "Signed Paperwork" also
				// opens the scanner. Its result comes back with request code 99.
				Intent intent = new Intent(this, ScanActivity.class);
				intent.putExtra("selectContent", PWSTATUS);
				startActivityForResult(intent, 99);
			}
			else		
			{
				/**
				 * For other categories, launch the device's camera.
				 */
				Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes the full-size image to photoUri, and the result comes back
				// with request code 100.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				this.startActivityForResult(intent, 100);
			}
		} else {
			// Request code 34 ties the answer to onRequestPermissionsResult, which starts the
			// camera again once permission is granted.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 34);
		}

	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {

		// An empty result array means the prompt was dismissed. A denial does nothing, so the user
		// must tap the button again.
		if (requestCode == 34) {
			if (grantResults.length <= 0) {
				Log.i("DriverComplete", "User interaction was cancelled.");
			}
			else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				launchCamera();
			}
		}

	}


	/**
	 * Create a file Uri for saving an image or video 
	 */
	public Uri getOutputFileUri(int type)
	{
		// Also sets fileName and filePath as a side effect of createMediaFile, which the save and
		// scanner steps rely on later.
		return Uri.fromFile(this.createMediaFile(type));
	}

	/**
	 * Create a File for saving an image or video
	 */
	private File createMediaFile(int type)
	{
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DriverCompletePics");
	    // This location works best if you want the created images to be shared
	    // between applications and persist after your app has been uninstalled.

	    // Create the storage directory if it does not exist
	    if (! mediaStorageDir.exists())
	    {
	        // The folder sits in the shared pictures directory. If it can't be created the method
	        // returns null, and fileName and filePath keep their earlier values.
	        if (! mediaStorageDir.mkdirs())
	        {
	            Log.d("DriverCompletePics", "Oops! Failed create " + "DriverCompletePics" + " directory");
	            return null;
	        }
	    }

	    // Create a media file name
	    Long tsLong = System.currentTimeMillis()/1000;
	    String timeStamp = tsLong.toString();
	    
	    // The name uses whole seconds: a clock of 12345678 ms gives "IMG_12345.jpg". Two pictures
	    // taken within the same second get the same name and overwrite each other.
	    fileName = "IMG_"+ timeStamp + ".jpg";
	    // filePath ends with the separator, so filePath + fileName is the full path used by save,
	    // upload and scanner output.
	    filePath = mediaStorageDir.getPath() + File.separator;
	    
	    File mediaFile = new File(filePath+fileName);
	   
	    return mediaFile;
	}
	
	 /**
	 * Receiving activity result method will be called after closing the camera
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Result of the device camera
		if (requestCode == 100)
		{
		    // Any result other than OK clears photoUri, but fileName and filePath stay set, so
		    // saving checks whatever file exists at that path.
		    if (resultCode == RESULT_OK)
		    {
		        // Image captured and saved to photoUri specified in the Intent
		        showPreview();
		    } else if (resultCode == RESULT_CANCELED)
		    {
		        // User cancelled the image capture
		    	photoUri = null;
		    } else
		    {
		        // Image capture failed
		    	photoUri = null;
		    }
		}
		
		// Result of the scanner
		if (requestCode == 99)
		{
			// The scanner's extras carry the URI of its output under "scannedResult". That image
			// is copied into the file named by createMediaFile, so photoUri then points at it.
			if (resultCode == RESULT_OK)
			{
				// Get the Uri of the scanned image
				Uri uri = data.getExtras().getParcelable("scannedResult");
				
				Bitmap bitmap;
				try {
					// The scanned image is written as JPEG at quality 95, the same quality used
					// for direct uploads. Read or write failures are only printed, and the preview
					// below is still attempted.
					bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);

					File file = new File(this.filePath+this.fileName);
					try {
						FileOutputStream out = new FileOutputStream(file);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
						out.close();
						bitmap.recycle();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				showPreview();
			} 
			else 
			{
				photoUri = null;
			}
		}
	}

	private void showPreview()
	{
		try {
	    
			/*
			 * Show the preview of the captured image
			 */
			ImageView imgPreview = (ImageView)findViewById(R.id.addAttachmentPreview);
			imgPreview.setVisibility(View.VISIBLE);

			BitmapFactory.Options o = new BitmapFactory.Options();
			// Decoding at one eighth of each side keeps the preview small: a 4000 × 3000 photo
			// becomes 500 × 375, one sixty-fourth of the pixels.
			o.inSampleSize = 8;
			Bitmap bitmap = BitmapFactory.decodeFile(photoUri.getPath(), o);
			imgPreview.setImageBitmap(bitmap);
	        
			/*
			 * Make the picture available to other activities
			 */
	        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
	        // Broadcasting the file URI asks the media scanner to index the new picture. A null
	        // photoUri fails earlier and is only printed by the catch.
	        mediaScanIntent.setData(photoUri);
	        this.sendBroadcast(mediaScanIntent);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Called on rotate to save data
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the picture's location and category across a restart such as a rotation, so a
		// camera that was launched before the restart still writes to the file this screen
		// expects.
		outState.putParcelable("file_uri", photoUri);
		outState.putString("file_name", this.fileName);
		outState.putString("file_path", this.filePath);
		outState.putString("cat_Selected", this.category);
		// Get spinner selection and save
		Spinner spin = (Spinner)findViewById(R.id.addAttachmentCategorySpinner);
		outState.putInt("spinSelect", spin.getSelectedItemPosition() );		
	}
	
	/**
	 * Called to restore data on rotate
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores the fields saved in onSaveInstanceState. The spinner position is reapplied by
		// index, not by category name.
		photoUri = savedInstanceState.getParcelable("file_uri");
		fileName = savedInstanceState.getString("file_name");
		filePath = savedInstanceState.getString("file_path");
		category = savedInstanceState.getString("cat_Selected");
		Spinner spin = (Spinner)findViewById(R.id.addAttachmentCategorySpinner);
		spin.setSelection(savedInstanceState.getInt("spinSelect"));
		
	}

	/**
	 * Called when the a button is clicked
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId())
		{
			case R.id.addAttachmentSaveButton:
				// Sets the guard before saving starts. It is cleared only by the missing-picture
				// toast or by a -1 message.
				if (!saving)
				{
					saving = true;
					this.saveAttachment();
				}
				break;
				
			case R.id.addAttachmentTakePicButton:
				// Taking a picture needs no guard. Each tap picks a new timestamped file and
				// replaces the earlier location.
				this.launchCamera();
				break;
		}
		
	}
	
}
