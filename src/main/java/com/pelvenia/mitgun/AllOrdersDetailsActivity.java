/*
 * Shows one order's details fetched from the web service and offers driver actions on it: mark
 * delivered, refuse, set arrival time, navigate, change pieces, add a note and print a receipt.
 * onResume calls refreshDetails, which shows a progress dialog and starts a thread running run().
 * run downloads the XML and parseOrderXml extracts the text; both report back as Messages to
 * handleMessage on the UI thread, which updates or closes the dialog and calls showDetails. The
 * Bluetooth printer reports through the same handleMessage, and a ready printer prints only once
 * the details are on screen. Preferences, reloaded for each action, decide confirmations, hidden
 * buttons and which capture screen follows.
 */
package com.pelvenia.mitgun;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvenia.mitgun.webservice.deliveryArrivalService;
import com.pelvenia.mitgun.webservice.deliveryRefusedService;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.UserLoginCredentials;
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
import java.text.DateFormat;
import java.util.Date;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import printer.bluetooth.driver.BluetoothPrinter;

public class AllOrdersDetailsActivity extends Activity implements
	            Runnable, Handler.Callback, View.OnClickListener {
	
	/**
	 * Replaced on every refresh. The worker thread reads this field each time it sends, so its
	 * messages go through whichever handler is current at that moment.
	 */
	private Handler handler = null;
	/**
	 * Set in onCreateDialog and used by handleMessage to update, cancel or dismiss the spinner. It
	 * also tells a ready printer whether a fetch is still running.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Written by the worker thread and read by showDetails on the UI thread. Null means no details
	 * were fetched, and showDetails then substitutes a fallback message.
	 */
	private String orderDetailsText = null;
	/**
	 * Optional text from a printreceipt element in the response. When it is null, printReceipt
	 * prints the on-screen text instead.
	 */
	private String printReceiptText = null;
	private String orderNo = null;
	/**
	 * Free-text address passed by the launching screen and handed to the navigation app by
	 * startNavigation.
	 */
	private String mapAddress = null;
	private String companyName = null;
	/**
	 * Read once from preferences here. startDeliveryCapture uses it to decide whether the
	 * signature screen gets a mode extra.
	 */
	private Boolean signatureCaptureEnabled = false;

	    /** Called when the activity is first created. */
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	    	
	        super.onCreate(savedInstanceState);
	        
	        setContentView(R.layout.allordersdetails);
	        Intent intent = getIntent();
	        this.orderNo = 
	        		intent.getStringExtra("com.pelvenia.mitgun.orderNo");
	        this.mapAddress =
	        		intent.getStringExtra("com.pelvenia.mitgun.mapAddress");

	        // Getting the action bar and forcing the overflow menu are best-effort. Any failure,
	        // such as the private field being absent, is swallowed and leaves the default menu
	        // behaviour.
	        try {
	        	ActionBar actionBar = getActionBar();
	        	actionBar.setDisplayHomeAsUpEnabled(true);
	        	ViewConfiguration config = ViewConfiguration.get(this); 
	        	Field menuKeyField = ViewConfiguration.class.getDeclaredField(
	        			"sHasPermanentMenuKey");
	        	if(menuKeyField != null) { 
	        		menuKeyField.setAccessible(true); 
	        		// Clearing this private flag makes ViewConfiguration report no hardware menu
	        		// key, so the action bar shows its overflow button on devices that have one.
	        		menuKeyField.setBoolean(config, false); 
	        	}
	        } catch (Exception ex) {
	        	// ignore
	        }
	        
	        setTitle("Order No " + orderNo);
	        
	 	    PreferenceSerializer loader = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = loader.getApplicationPreferences();
			// The font size is applied in dip to the details text and to every button below, so
			// one preference scales the whole screen.
			int fontSize = prefs.getFontSize();
			companyName = prefs.getCompanyName();
			signatureCaptureEnabled = prefs.isSignatureCaptureEnabled();

			TextView orderView = (TextView)findViewById(R.id.allOrdersDetailsView);
	    	orderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

	        
	    	// Optionally move the mark delivered button up to the second position
	    	
	    	if(prefs.shouldMoveDeliveredButton()) {
	    		
	    		LinearLayout ll = (LinearLayout) findViewById(R.id.allOrdersDetailsLayout);
	    		
	    		
	    		//remove the MarkDeliveredButton and re-add
	    		
	    		
	    		View markDeliveredButton = findViewById(R.id.allOrdersDetailsMarkDeliveredButton);
	    		ll.removeView(markDeliveredButton);
	    		// Index 1 makes the button the layout's second child. The button has to be removed
	    		// first because a view can have only one parent.
	    		ll.addView(markDeliveredButton,1);
	    		
	    	}
			TextView button = (TextView)findViewById(R.id.allOrdersDetailsMarkDeliveredButton);
	    	button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			
			TextView setArrivaltime= (TextView)findViewById(R.id.allOrdersDetailsSetArrivalTime);
			setArrivaltime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			
			button = (TextView)findViewById(R.id.allOrdersDetailsNavigateToButton);
	    	button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		    	
			button = (TextView)findViewById(R.id.allOrdersDetailsChangePcsButton);
	    	button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		    	
			button = (TextView)findViewById(R.id.allOrdersDetailsAddNoteButton);
	    	button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			
			button = (TextView)findViewById(R.id.allOrdersDetailsBackButton);
	    	button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
			
			button = (TextView)findViewById(R.id.allOrdersDetailsDeliveryRefusedButton);
	    	button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
	    	
	    	findViewById(R.id.allOrdersDetailsMarkDeliveredButton).setOnClickListener(this);
	    	findViewById(R.id.allOrdersDetailsSetArrivalTime).setOnClickListener(this);
	    	findViewById(R.id.allOrdersDetailsNavigateToButton).setOnClickListener(this);
	    	findViewById(R.id.allOrdersDetailsChangePcsButton).setOnClickListener(this);
	    	findViewById(R.id.allOrdersDetailsAddNoteButton).setOnClickListener(this);
	    	findViewById(R.id.allOrdersDetailsBackButton).setOnClickListener(this);
	    	findViewById(R.id.allOrdersDetailsDeliveryRefusedButton).setOnClickListener(this);
	    	
	    	if(prefs.getdisableNavigateTo()){
	    		findViewById(R.id.allOrdersDetailsNavigateToButton).setVisibility(View.GONE);
	    	}
	    	
	    	if(prefs.getdisableDeliveryRefused()){
	    		findViewById(R.id.allOrdersDetailsDeliveryRefusedButton).setVisibility(View.GONE);
	    	}
	    	
	    	if(prefs.getdisablePcsWeight()){
	    		findViewById(R.id.allOrdersDetailsChangePcsButton).setVisibility(View.GONE);
	    	}
	    	
	    	if(prefs.getdisableNotes()){
	    		findViewById(R.id.allOrdersDetailsAddNoteButton).setVisibility(View.GONE);
	    	}
	    	
	    	if(prefs.getdisableArrivalTime()){
	    		findViewById(R.id.allOrdersDetailsSetArrivalTime).setVisibility(View.GONE);
	    	}
	    	
	    	// The case-insensitive match on one fixed company name relabels three buttons. Their
	    	// click handling is unchanged.
	    	if (companyName.toLowerCase().equals("supertrans3370")) {
	    		
	    		((Button) findViewById(R.id.allOrdersDetailsMarkDeliveredButton)).setText("Completed");  
	    		((Button) findViewById(R.id.allOrdersDetailsDeliveryRefusedButton)).setText("No Show"); 
	    		((Button) findViewById(R.id.allOrdersDetailsChangePcsButton)).setText("Add Companion"); 	    		 
	    	}
	    	
	        handler = new Handler(this);
			// The printer keeps this first handler even after refreshDetails replaces the field.
			// Both handlers are built with this activity as callback, so printer messages still
			// reach handleMessage.
			printer = new BluetoothPrinter(this, handler, null);
	    }

	    @Override
	    protected void onResume() {
	    	super.onResume();
	    	// Runs on every return to the screen, so details reload after the pieces or note
	    	// screens close.
	    	refreshDetails();
	    }

	    @Override
	    public void onDestroy() {
	    	// Releases the printer connection opened through chooseBluetoothPrinter.
	    	this.printer.disconnect();
	    	super.onDestroy();
	    }
	    
	    @Override
	    protected Dialog onCreateDialog(int ID) {

	        switch (ID) 
	        {
	        	// Only id 0 is handled. showDialog calls this the first time that id is shown, and
	        	// the dialog is kept in the field so handleMessage can drive it.
	        	case 0:
	        		if (progressDialog != null) {
	        			progressDialog = null;
	        		}
	        		ProgressDialog dialog = new ProgressDialog(this);
	        		// Not cancelable, so the user cannot leave the spinner open while
	        		// handleMessage is waiting to dismiss it.
	        		dialog.setCancelable(false);
	        		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        		dialog.setMessage("Refreshing order details, please wait...");
	        		progressDialog = dialog;
	        		return dialog;
	            default:
	                break;
	        }
	        return null;
	    }

	    @Override
	    public boolean onCreateOptionsMenu(Menu menu) 
	    {
	      super.onCreateOptionsMenu(menu);
	      MenuInflater inflater = getMenuInflater();
	      inflater.inflate(R.menu.orderdetailsmenu, menu);
	      return true;
	    }
	    
	    @Override
	    public boolean onOptionsItemSelected(MenuItem item) 
	    {
	      switch (item.getItemId())
	      {
	      // The up arrow and the back menu item both simply close the screen. Refresh reruns the
	      // same fetch that onResume starts.
	      case android.R.id.home:
  	  			finish();
  	  			return true;
	      case R.id.orderDetailsScreenBackMenu:
	    	  finish();
	    	  return true;
	      case R.id.orderDetailsScreenRefreshMenu:
	    	  refreshDetails();
	    	  return true;
	      default:
	        return super.onOptionsItemSelected(item);
	      }
	    }

	    @Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) 
			{
			case R.id.allOrdersDetailsMarkDeliveredButton:
				this.markDelivered();
				break;
			case R.id.allOrdersDetailsDeliveryRefusedButton:
				this.refuseDelivery();
				break;
			case R.id.allOrdersDetailsSetArrivalTime:
				this.setArrivalTime();
				break;
			case R.id.allOrdersDetailsNavigateToButton:
				this.navigateTo();
				break;
			case R.id.allOrdersDetailsChangePcsButton:
				// The pieces and note screens receive only the order number. Any change they make
				// shows here on the next onResume refresh.
				Intent pcsIntent = new Intent(this,
						ChangePcsActivity.class);
				pcsIntent.putExtra(
						"com.pelvenia.mitgun.changepcsordernumber", this.orderNo);
				startActivity(pcsIntent);
				break;
			case R.id.allOrdersDetailsAddNoteButton:
				Intent addNoteIntent = new Intent(this,
						AddNoteActivity.class);
				addNoteIntent.putExtra(
						"com.pelvenia.mitgun.AddNoteOrders", this.orderNo);
				startActivity(addNoteIntent);
				break;	
			case R.id.allOrdersDetailsBackButton:
				finish();
				break;
			default:
				break;
			}
		}
	    
	    private void navigateTo() 
	    {
	    	DialogInterface.OnClickListener yesListener = 
	    			new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
							startNavigation();
						}
			};
			DialogInterface.OnClickListener noListener = 
	    			new DialogInterface.OnClickListener() {
						@Override
						public void onClick(
								DialogInterface dialog, int which) {
						}
			};
			// Starts navigation directly, without asking for confirmation.
			startNavigation();
	    }
	    
	    private void startNavigation() 
	    {
	    	// Spaces and commas are left unencoded, and spaces then become '+'. For example, "12
	    	// Main St, Town" becomes "12+Main+St,+Town". An empty address launches nothing.
	    	String tmpAddr = Uri.encode(this.mapAddress, " ,").replace(" ", "+");
	    	if (tmpAddr.length() > 0) {
	    		Intent navIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("google.navigation:q=" + tmpAddr));
				startActivity(navIntent);
	    	}
	    }

	    private void markDelivered() 
	    {
	    	PreferenceSerializer loader = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = loader.getApplicationPreferences();
			
			
	    	// When the confirmation preference is set the capture starts at once. Otherwise the
	    	// same step runs only from the dialog's yes button, and no does nothing.
	    	if (prefs.isConfirmationSkipped() == true) {
				startDeliveryCapture();
			} else {
				DialogInterface.OnClickListener yesListener = 
		    			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								startDeliveryCapture();
							}
				};
				DialogInterface.OnClickListener noListener = 
		    			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
							}
				};
				DriverCompleteUtility.confirm("Set Order Status to Complete?", 
						"Confirmation", this, yesListener, noListener);
			}
		}
	    
	    private void startDeliveryCapture() {
	    	
	    	PreferenceSerializer loader = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = loader.getApplicationPreferences();
			
			// With a signature required, the signature screen gets the order number plus a
			// "DELIVERY" mode extra only when signature capture is off. Without a signature, the
			// POD screen gets the order number and the address extra forwarded from this screen's
			// own intent.
			if (prefs.isSignatureRequired() == true) {
				Intent signatureCaptureIntent = null;
				if (this.signatureCaptureEnabled == true) {
					signatureCaptureIntent = new Intent(this,
							SignatureCaptureActivity.class);
				} else {
					signatureCaptureIntent = new Intent(this,
							SignatureCaptureActivity.class);
					signatureCaptureIntent.putExtra(
							"com.pelvenia.mitgun.signaturemode", "DELIVERY");
				}
				signatureCaptureIntent.putExtra(
						"com.pelvenia.mitgun.signatureorders",
						this.orderNo);		
				startActivity(signatureCaptureIntent);		
				// Closes this screen after starting the next one, so back does not return to an
				// order that is being completed.
				finish();
			} else {
				
				Intent podIntent = new Intent(this,
						PODActivity.class);
				
				
				podIntent.putExtra(
						"com.pelvenia.mitgun.markdeliveredorders",
						this.orderNo);	
				
				Intent intent = getIntent();
				
				podIntent.putExtra("com.pelvenia.mitgun.orderAddress",intent.getStringExtra("com.pelvenia.mitgun.orderAddress"));
				
				// For the same fixed company name, the POD screen also gets an extra pod marker.
				if(prefs.getCompanyName().equalsIgnoreCase("supertrans3370")){
					podIntent.putExtra("com.pelvenia.mitgun.pod", "DriverComplete");
				}
				
				startActivity(podIntent);
				
				finish();
			}
	    }

	    private void refuseDelivery() 
	    {
	    	PreferenceSerializer loader = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = loader.getApplicationPreferences();
			
	    	if (prefs.isConfirmationSkipped() == true) {
				sendDeliveryRefused();
			} else {
				DialogInterface.OnClickListener yesListener = 
		    			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								sendDeliveryRefused();
							}
				};
				DialogInterface.OnClickListener noListener = 
		    			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
							}
				};
				DriverCompleteUtility.confirm("Delivery Refused?", "Confirmation",
						this, yesListener, noListener);
			}
	    }
	    
	    private void sendDeliveryRefused() {
	    	deliveryRefusedService drsvc = 
	    			new deliveryRefusedService(this, this.orderNo);
			drsvc.execute();
			finish();
	    }

	    private void setArrivalTime() 
	    {
	    	PreferenceSerializer loader = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = loader.getApplicationPreferences();
			
			if (prefs.isConfirmationSkipped() == true) {
				sendArrivalTime();
			} else {
				DialogInterface.OnClickListener yesListener = 
		    			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
								sendArrivalTime();
							}
				};
				DialogInterface.OnClickListener noListener = 
		    			new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
							}
				};
				
				// The current date and time appear in the prompt in the device's default format.
				// sendArrivalTime itself passes only the order number to the service.
				String currentDT = 
						DateFormat.getDateTimeInstance().
						format(new Date());
				DriverCompleteUtility.confirm("Set Order Delivery Arrival Time to "
						+ currentDT + "?", "Confirmation", this, yesListener, 
						noListener);
			}    	
	    }

	    private void sendArrivalTime() {
	    	deliveryArrivalService dasvc = 
	    			new deliveryArrivalService(this, this.orderNo);
			// Unlike refusal, this leaves the screen open so the driver can carry on with the
			// order.
			dasvc.execute();
	    }
	    
	    /**
	     * synchronized serialises overlapping calls from onResume and the refresh menu item. Each
	     * call still starts its own worker thread.
	     */
	    private synchronized void refreshDetails() 
	    {
	    	if (this.handler != null) {
	    		this.handler = null;
	    	}

	    	// The dialog is shown before the thread starts, so messages from the thread always
	    	// find a dialog to update.
	    	showDialog(0);

	    	this.handler = new Handler(this);
	    	// Cleared before the fetch so that, if the fetch fails, showDetails shows the fallback
	    	// message rather than stale text.
	    	this.orderDetailsText = null;
	    	Thread thread = new Thread(this);
	    	thread.start();
	    }
	    
	    // called from handleMessage once run() has finished
	    private void showDetails() 
	    {
	    	if (this.orderDetailsText == null) {
	    		this.orderDetailsText = "Unable to fetch order details for order no " + 
	    				this.orderNo; 
	    	}
	    	
	    	TextView orderView = (TextView)findViewById(R.id.allOrdersDetailsView);
	    	// The CRLF pair is replaced first so it becomes one break, not two. For example,
	    	// "a\r\nb" becomes "a<br>b", and then lone CR or LF characters are converted.
	    	String htmlText = orderDetailsText.replace("\r\n", "<br>");
	    	htmlText = htmlText.replace("\r", "<br>");
	    	htmlText = htmlText.replace("\n", "<br>");
	    	orderView.setText(Html.fromHtml(htmlText));
	    	// Lets the user tap links inside the server's HTML.
	    	orderView.setMovementMethod(LinkMovementMethod.getInstance());
	    	// Prints a receipt that was deferred because the printer became ready while the fetch
	    	// was running. The flag is cleared first so the receipt prints only once.
	    	if (printWhenShown) {
	    		printWhenShown = false;
	    		printReceipt();
	    	}
	    }
	    
		@Override
	    public void run() 
	    {
	    	URL url = null;
	     	HttpURLConnection conn = null;
	     	boolean disconnectConnection = false;
	     	InputStream is = null;
	     	boolean closeStream = false;

	     	try {
				PreferenceSerializer loader = new PreferenceSerializer(this);
				DriverCompletePreferences prefs = loader.getApplicationPreferences();
				
				// Missing preferences or an empty service URL end the fetch early with an error
				// message, before any connection is opened.
				if (prefs == null) {
					Message msg = new Message();
					msg.what = -1;
					msg.obj = new Exception("Unable to fetch application preferences");
					handler.sendMessage(msg);
					return;
				}
				
				String webServiceURL = prefs.getWebServiceURL();
				
				if (webServiceURL == null || webServiceURL.trim().length() == 0) {
					Message msg = new Message();
					msg.what = -1;
					msg.obj = new Exception("Unable to fetch web service url");
					handler.sendMessage(msg);
					return;
				}

				UserLoginCredentials credentials = DriverCompleteSession.getUserLoginCredentials(this);
		    	String driverNo = credentials.getDriverNo();
		    	
		    	// The request is a GET with every value URL-encoded in UTF-8, so a driver number
		    	// or password containing '&' or spaces cannot break the query.
		    	String params = webServiceURL + 
						"?command=orderdetails" + 
						"&drivernum=" + URLEncoder.encode(driverNo, "UTF-8") +
						"&password=" + URLEncoder.encode(credentials.getDriverPassword(), "UTF-8") +
						"&ordernum=" + URLEncoder.encode(orderNo, "UTF-8");

	     		url = new URL(params);
	     		conn = (HttpURLConnection)url.openConnection();
	     		// These flags record what is still open. The finally block closes only those
	     		// resources, and only if the normal path has not already closed them.
	     		disconnectConnection = true;
	     		conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
	     		conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
	     		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	     		conn.setRequestProperty("Content-Language", "en-CA"); 
	     		conn.setRequestProperty("Accept", "text/xml");

	    		// 20000 ms, that is 20 seconds, is applied separately to connecting and to each
	    		// read.
	    		int timeout = 20000; /*in millis*/
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
	     		
	     		// the full url carries the password, so only the service address is logged
	     		Log.d("OrderDetailsActivity", "Opening url: " + webServiceURL);

	     		int rc = conn.getResponseCode();

	     		// Any status other than 200 becomes an IOException, which is reported through the
	     		// -1 message like every other failure.
	     		if (rc != HttpURLConnection.HTTP_OK) {
	     			throw new IOException("HTTP Communication Error, OrderDetailsActivity.run: " + rc);
	     		}

	     		Message msg = new Message();
				msg.what = 100;
				msg.obj = "Receiving data from server";
				handler.sendMessage(msg);

				ByteArrayOutputStream out = new ByteArrayOutputStream();

				byte[] buffer = new byte[1024];

				is = conn.getInputStream();
				closeStream = true;

				int bytes;

				// Copies the body 1024 bytes at a time until read returns -1 at the end of the
				// stream.
				while ((bytes = is.read(buffer)) != -1) {
					out.write(buffer,0,bytes);
				}

				is.close();
				closeStream = false;
				is = null;
				conn.disconnect();
				disconnectConnection = false;
				conn = null;

				byte[] responseBytes = out.toByteArray();
				out.close();
					
				Log.d("AllOrdersDetails", "Received response " + new String(responseBytes));
				
				// Parsing runs on the same worker thread, and the completion message is sent from
				// there.
				parseOrderXml(responseBytes);
	     	} catch (UnsupportedEncodingException ex) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = ex;
				handler.sendMessage(msg);
				this.orderDetailsText = null;
			} catch (MalformedURLException ex) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = ex;
				handler.sendMessage(msg);
				this.orderDetailsText = null;
			} catch (IOException ex) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = ex;
				handler.sendMessage(msg);
				this.orderDetailsText = null;
			}  finally {
				// Close errors during cleanup are ignored, so they cannot replace an error that
				// has already been reported.
				try {
					if (closeStream == true) {
						is.close();
					}
					if (disconnectConnection == true) {
						conn.disconnect();
					}
				} catch (IOException ex) {
				}
			}
	    }
	    
	    private void parseOrderXml(byte[] xml) 
	    {
	    	// Gets the response text from the first response element. A code attribute of 0 means
	    	// success; any other code becomes an IOException carrying the description attribute,
	    	// and every failure is sent as a -1 message.
	    	ByteArrayInputStream in = new ByteArrayInputStream(xml);
	    
	    	try {
	    		
	    		Message msg = new Message();
				msg.what = 100;
				msg.obj = "Building data structures";
				handler.sendMessage(msg);

	    		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    		try {
	    			// keep external entities out of the parsed response
	    			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    		} catch (ParserConfigurationException ex) {
	    			// the parser does not support these features
	    		}
	    		DocumentBuilder db = dbf.newDocumentBuilder();
	    		Document doc = db.parse(in);
	    		in.close();
	    		in = null;

	    		NodeList responseNodeList =   doc.getElementsByTagName("response");

	    		// A body without a response element or a code attribute is treated as an error,
	    		// not as empty details.
	    		if (responseNodeList == null || responseNodeList.getLength() == 0) {
	    			throw new IOException("response node is null");
	    		}

	    		Node responseNode = responseNodeList.item(0);

	    		String codeValue = null;

	    		Node codeAttribute = 
	    			responseNode.getAttributes().getNamedItem("code");

	    		if(codeAttribute != null) {
	    			codeValue = codeAttribute.getNodeValue();
	    		} else {
	    			throw new IOException("codeAttribute is null");
	    		}

	    		int responseReturned;

				// A code that is not a number, such as "abc", throws NumberFormatException and is
				// caught below as an error.
				responseReturned = Integer.parseInt(codeValue);

	    		// For example, code="3" with description="Order closed" ends as the error text
	    		// "Error: Order closed". A missing or blank description gets its own message.
	    		if (responseReturned != 0) {
	    			Node descriptionNode = 
	    				responseNode.getAttributes().getNamedItem("description");

	    			if (descriptionNode == null) {
	    				throw new IOException("description node not found for error value");
	    			}

	    			String description = descriptionNode.getNodeValue();
	    			if (description == null || description.trim().length() == 0) {
	    				throw new IOException("No description found for error");
	    			}
	    			throw new IOException("Error: " + description );
	    		}

	    		Node child = responseNode.getFirstChild();
	    		// An empty response element counts as success with no details, so the fallback
	    		// text is set and the completion message still follows.
	    		if (child == null) {
	    			this.orderDetailsText = 
	    				"Unable to fetch order details for order no " +
	    				this.orderNo; 
	    		} else {
	    			// getTextContent joins the text of every descendant, so the text of any nested
	    			// element, such as a printreceipt child, is part of the displayed details too.
	    			String value = responseNode.getTextContent();
	    			Log.d("AllOrdersDetails", value);
	    			this.orderDetailsText = value;

		    		try {
			    		// Only the first printreceipt element is used. Any failure here is ignored
			    		// so that the details still display without a receipt text.
			    		NodeList printReceiptNodes = doc.getElementsByTagName("printreceipt");  
			    		if (printReceiptNodes != null) {
			    			Node printReceiptNode = printReceiptNodes.item(0);
			    			if (printReceiptNode != null) {
			    				this.printReceiptText = printReceiptNode.getTextContent();
			    			}
			    		}
		    		} catch (Exception ex) {
		    			// ignore
		    		}
	    		}

				Message doneMsg = new Message();
				doneMsg.what = 2320;
				handler.sendMessage(doneMsg);
	    	} catch (ParserConfigurationException ex) {
	    		Message msg = new Message();
				msg.what = -1;
				msg.obj = ex;
				handler.sendMessage(msg);
	    		this.orderDetailsText = null;
	    	} catch (SAXException ex) {
	    		Message msg = new Message();
				msg.what = -1;
				msg.obj = ex;
				handler.sendMessage(msg);
	    		this.orderDetailsText = null;
	    	} catch (NumberFormatException ex) {
	    		Message msg = new Message();
				msg.what = -1;
				msg.obj = ex;
				handler.sendMessage(msg);
	    		this.orderDetailsText = null;
	    	} catch (IOException ex) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = ex;
				handler.sendMessage(msg);
	    		this.orderDetailsText = null;
	    	} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ex) {
				}
			}
	    }
	    
	   
	    
	    /**
	     * Created in onCreate and disconnected in onDestroy. It connects only after the user picks
	     * a device in chooseBluetoothPrinter.
	     */
	    BluetoothPrinter printer;
	    // the printer got ready while the details were being fetched
	    private boolean printWhenShown = false;
	    @Override
		public boolean handleMessage(Message msg) {
	    	int what = msg.what;
	    	Object data = msg.obj;
			switch (what) {
				// The error is shown to the user and showDetails still runs, so the view shows the
				// fallback text instead of staying empty.
				case -1: {
					Throwable err = (Throwable)data;
					String errMessage = err.getMessage();
					if (errMessage == null || errMessage.trim().length() == 0) {
						errMessage = err.toString();
					}
					// cancel, dismiss and setMessage assume refreshDetails has already created the
					// dialog, which onResume guarantees before any fetch message arrives.
					progressDialog.cancel();
					DriverCompleteUtility.showError(errMessage, this);
					showDetails();
					break;
				}
				case 100: 
					progressDialog.setMessage(data.toString());
					break;
				case 2320:
					progressDialog.dismiss();
					showDetails();
					break;
				
			    // printer state message, arg1 == 2 means ready to print
			    case 1:
			        if (msg.arg1 == 2) {
			        	// the receipt waits for the order details being fetched
			        	if (progressDialog.isShowing()) {
			        		printWhenShown = true;
			        	} else {
			        		printReceipt();
			        	}
			        }
			        break;

			    // list of paired bluetooth printers
			    case 7:

			        if (msg.obj == null) {
			            Toast.makeText(getApplicationContext(), "No printers available", Toast.LENGTH_SHORT).show();
			        } else {
			        	// The printer sends the paired devices as a Set, and a null set means none
			        	// are paired.
			        	Set<BluetoothDevice> pairedDevices = (Set<BluetoothDevice>)msg.obj;
			        	chooseBluetoothPrinter(this, pairedDevices);
			        }
			        break;
			    // data sent to the printer
			    case 8:
			        Toast.makeText(getApplicationContext(), "Print Completed", Toast.LENGTH_SHORT).show();
			        break;
			}
			return true;
		}
	    
	    void chooseBluetoothPrinter(Activity context, Set<BluetoothDevice> pairedDevices) {
	    	// A single paired device is connected straight away. Otherwise the user picks an
	    	// address from a list, and an empty set gives a dialog with no entries.
	    	if (pairedDevices.size() == 1) {
	    		// only one choice available
	    		String btdevice = "";
	    		for (BluetoothDevice device: pairedDevices) {
	    			btdevice = device.getAddress();
	    		}
	    		printer.connect(btdevice);
	    	} 
	    	else {
		    	String[] items = new String[pairedDevices.size()];
		    	int index = 0;
		    	for (BluetoothDevice device: pairedDevices) {
		    		items[index++] = device.getAddress();
		    	}
		
			    new AlertDialog.Builder(context)
			       .setTitle("Paired Bluetooth printers")
			       .setItems(items, new DialogInterface.OnClickListener() {
			           @Override
			           public void onClick(DialogInterface dialog, int which) {
			        	   // items is captured by the listener, so which indexes the same address
			        	   // order used to build the list.
			        	   printer.connect(items[which]);
			           }
			     })
			     .show();
	    	}
	    }
	    
	    
	    void printReceipt() {
	        int justification = 0;
	        int att = 0;
	        int fsize = 0;
	        
	        String txt2prt = null;
	        
	        // Without server receipt text, the receipt is the displayed text plus a signature
	        // line. Html.fromHtml has already turned the breaks into newlines, so the <br>
	        // replacement below affects only server-supplied text.
	        if (this.printReceiptText == null) {
		        TextView orderView = (TextView)findViewById(R.id.allOrdersDetailsView);
				txt2prt = orderView.getText().toString();
		        txt2prt += "\n\n_____________________\nSignature\n\n";
	        } else {
	        	txt2prt = this.printReceiptText;
	        }
	        
	        txt2prt = txt2prt.replace("<br>", "\n");

	        // Resets the printer and feeds paper before the text is sent. The zero justification,
	        // attribute and size values are passed through unchanged.
	        printer.reset();
			printer.feedPaper(0, false);
			printer.printText(txt2prt, justification, att, fsize, true);

	        findViewById(R.id.pickedupDetailsPrintReceiptButton).getBackground().setColorFilter(null);
	    }

}
