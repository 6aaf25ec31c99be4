/*
 * Shows the details of one dispatched order and lets the driver act on it: mark picked up, set
 * arrival time, navigate, accept, reject, transfer, change pieces or weight, and add notes.
 * onCreate reads the order number and map address from the launching intent, sizes and wires the
 * buttons, and hides those turned off in the preferences. onResume and the refresh menu call
 * fetchOrderDetails, which shows a progress dialog and starts run() on a worker thread; run()
 * downloads the order details and hands the bytes to parseResponse. Both report back to the UI
 * thread only through Messages on the shared handler: -1 carries a Throwable, PROGRESS_MESSAGE
 * carries status text, and 2320 means success. handleMessage then closes the dialog and calls
 * showOrderDetails, which renders orderDetailsString as HTML.
 */
package com.pelvenia.mitgun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.webservice.MarkPickedUpExecutorService;
import com.pelvenia.mitgun.webservice.OrderAcceptExecutorService;
import com.pelvenia.mitgun.webservice.OrderRejectExecutorService;
import com.pelvenia.mitgun.webservice.pickupArrivalService;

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

public class DispatchedDetailsActivity extends Activity  implements Runnable, Handler.Callback,View.OnClickListener {
	/**
	 * Created anew on the UI thread by fetchOrderDetails, so Messages sent from the worker thread
	 * arrive in handleMessage; run and parseResponse need it to be non-null.
	 */
	private Handler handler = null;
	/**
	 * Set to this activity in onCreate; run uses it to read preferences and handleMessage uses it
	 * to show error dialogs.
	 */
	private Activity currentAct = null;
	/**
	 * msg.what value that tells handleMessage to replace the dialog text with msg.obj.
	 */
	private final int PROGRESS_MESSAGE = 100;  
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final  int PROGRESS_DIALOG = 0;
	private ProgressDialog progressDialog = null;
	/**
	 * Written by the worker thread and read by showOrderDetails on the UI thread; null means the
	 * fetch failed, and fallback text is shown instead.
	 */
	private String orderDetailsString = null;
	private String orderNo = null;
	private String mapAddress = null;
	
	/**
	 * Builds the screen once per instance from the intent extras and the application preferences;
	 * the order details themselves are loaded later, in onResume.
	 */
	@SuppressLint("NewApi")
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.dispatchedorderdetails);

		/*
		 * Force the overflow menu even on devices with a hardware menu button
		 */
		try {
	        // The up arrow is handled as finish() in onOptionsItemSelected; the reflection clears
	        // a private ViewConfiguration flag so options always appear in the overflow menu, and
	        // any failure, such as a missing action bar or field, is swallowed so the screen still
	        // loads.
	        getActionBar().setDisplayHomeAsUpEnabled(true);
			  ViewConfiguration config = ViewConfiguration.get(this);
	          Field menuKeyField=ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	          if(menuKeyField!=null) {
	              menuKeyField.setAccessible(true);
	              menuKeyField.setBoolean(config, false);
	          }
	    }
	    catch (Exception ex) {
	        // ignored: field or action bar not available
	    }		
		
		Intent intent = getIntent();
		orderNo = intent.getStringExtra("com.pelvenia.mitgun.orderNo");
		mapAddress = intent.getStringExtra("com.pelvenia.mitgun.mapAddress");

		setTitle("Order No "+orderNo);
		
		this.currentAct = this;
		
		// One preferred font size is applied in dip to the details text and every button, so all
		// text scales together.
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();	
		int fontSize = prefs.getFontSize();
		
		TextView orderView = (TextView)this.findViewById( R.id.dispatchedDetailsView );
		orderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		TextView tmpText;
		
		tmpText = (TextView)findViewById(R.id.dispatchedDetailsMarkPickedUpButton);
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		tmpText = (TextView)findViewById(R.id.dispatchedDetailsSetPickupArrivalTime);
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		tmpText = (TextView)findViewById(R.id.dispatchedDetailsNavigateToButton);
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		tmpText = (TextView)findViewById(R.id.dispatchedDetailsAcceptButton);
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		tmpText = (TextView)findViewById(R.id.dispatchedDetailsRejectButton);
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		tmpText = (TextView)findViewById(R.id.dispatchedDetailsTransferButton);
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		tmpText = (TextView)findViewById(R.id.dispatchedDetailsChangePcsButton);
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		tmpText = (TextView)findViewById(R.id.dispatchedDetailsChangeWeightButton);
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		tmpText = (TextView)findViewById(R.id.dispatchedDetailsAddNoteButton);
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

		tmpText = (TextView)findViewById(R.id.dispatchedDetailsBackButton);
		tmpText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
		
		// All buttons share this activity as their listener; onClick tells them apart by view id.
		this.findViewById(R.id.dispatchedDetailsMarkPickedUpButton).setOnClickListener(this);
		this.findViewById(R.id.dispatchedDetailsSetPickupArrivalTime).setOnClickListener(this);
		this.findViewById(R.id.dispatchedDetailsNavigateToButton).setOnClickListener(this);
		this.findViewById(R.id.dispatchedDetailsAcceptButton).setOnClickListener(this);
		this.findViewById(R.id.dispatchedDetailsRejectButton).setOnClickListener(this);
		this.findViewById(R.id.dispatchedDetailsTransferButton).setOnClickListener(this);
		this.findViewById(R.id.dispatchedDetailsChangePcsButton).setOnClickListener(this);
		this.findViewById(R.id.dispatchedDetailsChangeWeightButton).setOnClickListener(this);
		this.findViewById(R.id.dispatchedDetailsAddNoteButton).setOnClickListener(this);
		this.findViewById(R.id.dispatchedDetailsBackButton).setOnClickListener(this);

		// Each preference flag hides its button with GONE so the layout closes the gap; the pieces
		// and weight buttons share a single flag.
		if ( prefs.getdisableNavigateTo() ) {
			this.findViewById(R.id.dispatchedDetailsNavigateToButton).setVisibility(View.GONE);
		}
		
		if ( prefs.getdisableArrivalTime() ) {
			this.findViewById(R.id.dispatchedDetailsSetPickupArrivalTime).setVisibility(View.GONE);
		}
		
		if ( prefs.getdisableReject() ) {
			this.findViewById(R.id.dispatchedDetailsRejectButton).setVisibility(View.GONE);
		}
		
		if ( prefs.getdisableTransfer() ) {
			this.findViewById(R.id.dispatchedDetailsTransferButton).setVisibility(View.GONE);
		}
		
		if ( prefs.getdisablePcsWeight() ) {
			this.findViewById(R.id.dispatchedDetailsChangePcsButton).setVisibility(View.GONE);
			this.findViewById(R.id.dispatchedDetailsChangeWeightButton).setVisibility(View.GONE);
		}
		
		if ( prefs.getdisableNotes() ) {
			this.findViewById(R.id.dispatchedDetailsAddNoteButton).setVisibility(View.GONE);
		}
	}

	/**
	 * Fetching here reloads the details every time the screen returns to the foreground, for
	 * example after Add Note or navigation, which leave this screen open.
	 */
	protected void onResume() {
		super.onResume();
		
		this.fetchOrderDetails();
	}
	
	/**
	 * Reached through showDialog(PROGRESS_DIALOG); it builds a non-cancelable spinner and keeps it
	 * in progressDialog so handleMessage can update, dismiss or cancel it. The framework normally
	 * builds a managed dialog once per id and reuses it on later showDialog calls. Any other id
	 * returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if ( id == PROGRESS_DIALOG ) {
			if ( this.progressDialog != null ) {
				this.progressDialog = null;
			}
			this.progressDialog = new ProgressDialog( this );
			this.progressDialog.setCancelable( false );
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setMessage( "Fetching order details\nplease wait..." );    
			dialog = progressDialog;
		}
		return dialog;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		 super.onCreateOptionsMenu(menu);
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.orderdetailsmenu,menu);
		 return true;
	}
	
	/**
	 * The home arrow and the back item both finish the screen, refresh starts another fetch, and
	 * unknown items go to super; the method returns true when it handled the item.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnFlag = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
                break;
            case R.id.orderDetailsScreenRefreshMenu:
        		this.fetchOrderDetails();
            	break;
            case R.id.orderDetailsScreenBackMenu:
            	finish();
            	break;
			default:
				returnFlag = super.onOptionsItemSelected(item);
				break;
        }
        
        return returnFlag;
	}

	/**
	 * Transfer, pieces and weight start their own activity with the order number and then finish
	 * this one; Add Note, navigation and arrival time keep this screen open.
	 */
	public void onClick( View v ) {
		int id = v.getId();
		
		switch ( id ) {
			case R.id.dispatchedDetailsMarkPickedUpButton:
				markPickedUp();
				break;
			case R.id.dispatchedDetailsSetPickupArrivalTime:
				setPickupArrivalTime();
				break;
			case R.id.dispatchedDetailsNavigateToButton:
				// Spaces and commas are left unencoded and spaces then become '+', so "12 Main St,
				// Town" turns into "12+Main+St,+Town"; an empty address starts nothing.
				String tmpAddr=Uri.encode(mapAddress, " ,");
				tmpAddr = tmpAddr.replace(" ","+");
				if ( tmpAddr.length() > 0 ) {
		            Intent i = new Intent(
		                      android.content.Intent.ACTION_VIEW, 
		                      Uri.parse("google.navigation:q="+tmpAddr)); 
		            startActivity(i);
				}
				break;
			case R.id.dispatchedDetailsAcceptButton:
				orderAccept();
				break;
			case R.id.dispatchedDetailsRejectButton:
				orderReject();
				break;
			case R.id.dispatchedDetailsTransferButton:
		        // Each target activity reads the order number under its own extra key, so each key
		        // must match what that activity expects.
		        Intent tIntent = new Intent(DispatchedDetailsActivity.this, TransferOrderActivity.class);
		        tIntent.putExtra("com.pelvenia.mitgun.TransferOrders", this.orderNo);
		        startActivity(tIntent);
		        finish();
			    break;
			case R.id.dispatchedDetailsChangePcsButton:
				Intent changePcsIntent = new Intent(DispatchedDetailsActivity.this,ChangePcsActivity.class);
				changePcsIntent.putExtra("com.pelvenia.mitgun.changepcsordernumber", this.orderNo);
				startActivity(changePcsIntent);
				finish();
			    break;
			case R.id.dispatchedDetailsChangeWeightButton:
		        Intent changeWeightIntent = new Intent(DispatchedDetailsActivity.this,ChangeWeightActivity.class);
				changeWeightIntent.putExtra("com.pelvenia.mitgun.changeweightorders", this.orderNo);
				startActivity(changeWeightIntent);
				finish();
			    break;
			case R.id.dispatchedDetailsAddNoteButton:
				Intent addNoteIntent = new Intent(DispatchedDetailsActivity.this,AddNoteActivity.class);
				addNoteIntent.putExtra("com.pelvenia.mitgun.AddNoteOrders", this.orderNo); 
				startActivity(addNoteIntent);
			    break;
			case R.id.dispatchedDetailsBackButton:
				finish();
			    break;
				
		}		
	}
	
	/**
	 * Asks for confirmation first; only "yes" continues to markPickedUp2, and "no" does nothing.
	 * The arrival-time, accept and reject actions follow the same two-step pattern.
	 */
	private void markPickedUp() {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface xface, int which ) {
				markPickedUp2();
			}
		};
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface xface, int which ) {
				
			}
		};
		
		DriverCompleteUtility.confirm(
				"Set order status to Picked Up?", 
				"Confirmation", 
				this, 
				yesListener, 
				noListener );
	}	
	
	/**
	 * Picks one of three paths: the waybill screen, flagged with MarkPickup, when
	 * checkWaybillOnPickup says a waybill is required; otherwise signature capture when the
	 * preferences ask for it; otherwise the pick-up service directly. This screen finishes on all
	 * three paths.
	 */
	private void markPickedUp2() {
		boolean wapWaybillRequired = DriverCompleteUtility.checkWaybillOnPickup(this);
		if ( wapWaybillRequired ) {
	        Intent waybillIntent = new Intent(DispatchedDetailsActivity.this,WaybillActivity.class);
	        waybillIntent.putExtra("com.pelvenia.mitgun.waybillOrders", this.orderNo);
	        waybillIntent.putExtra("com.pelvenia.mitgun.waybillOrders.MarkPickup", true);
	        startActivity(waybillIntent);
		}
		else {
			PreferenceSerializer serializer = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = serializer.getApplicationPreferences();
			boolean askSignature = prefs.isAskSignatureOnPickup();
			if ( askSignature ) {
		        Intent signPickedIntent = new Intent(DispatchedDetailsActivity.this,SignatureCaptureActivityForPickup.class);
		        signPickedIntent.putExtra("com.pelvenia.mitgun.signatureorderspickup", this.orderNo);
		        startActivity(signPickedIntent);
			}
			else {
				MarkPickedUpExecutorService markPickedUpService = new MarkPickedUpExecutorService(this, this.orderNo, null);
				markPickedUpService.executeMarkAsPickup();
			}
		}
		finish();
	}

	private void setPickupArrivalTime() {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface xface, int which ) {
				setPickupArrivalTime2();
			}
		};
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface xface, int which ) {
			
			}
		};
		
		DriverCompleteUtility.confirm(
				"Set Pickup Arrival Time?", 
				"Confirmation", 
				this, 
				yesListener, 
				noListener );
	}
	
	/**
	 * Unlike accept and reject, this action does not finish the screen after starting the service.
	 */
	private void setPickupArrivalTime2() {
        pickupArrivalService svc = new pickupArrivalService(this, this.orderNo);
        svc.execute();
	}
	
	private void orderAccept() {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface xface, int which ) {
				orderAccept2();
			}
		};
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface xface, int which ) {
			
			}
		};
		
		DriverCompleteUtility.confirm(
				"Accept Order?", 
				"Confirmation", 
				this, 
				yesListener, 
				noListener );
	}
	
	/**
	 * finish() runs as soon as executeAccept returns, so any result the service reports reaches
	 * the user after this screen has closed.
	 */
	private void orderAccept2() {
		OrderAcceptExecutorService acceptService = new OrderAcceptExecutorService(this, this.orderNo);
		acceptService.executeAccept();
		finish();
	}
	
	private void orderReject() {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface xface, int which ) {
				orderReject2();
			}
		};
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			public void onClick( DialogInterface xface, int which ) {
			
			}
		};
		
		DriverCompleteUtility.confirm(
				"Reject Order?", 
				"Confirmation", 
				this, 
				yesListener, 
				noListener );
	}
	
	private void orderReject2() {
		OrderRejectExecutorService rejectService = new OrderRejectExecutorService(this, this.orderNo);
		rejectService.executeReject();
		finish();
	}
	
	
	
	/**
	 * Shows the progress dialog, then replaces the handler and clears orderDetailsString so that
	 * text from an earlier fetch is not shown if this one fails, and finally starts run() on a new
	 * thread. Each call from onResume or refresh starts its own thread.
	 */
	private synchronized void fetchOrderDetails() {
		if ( this.handler != null ) {
			this.handler = null;
		}
		this.showDialog( PROGRESS_DIALOG );
		
		// Handler(this) binds to the calling thread's looper, which here is the UI thread, so
		// handleMessage may safely touch views.
		this.handler = new Handler(this);
		this.orderDetailsString = null;
		Thread thread = new Thread(this);
		thread.start();
	}
	
	// called from handleMessage once run() has finished
	private void showOrderDetails() {
		// Reads the order number from the same intent extra as onCreate, for the fallback text.
		Intent intent = getIntent();
		String orderNo = intent.getStringExtra("com.pelvenia.mitgun.orderNo");
		
		// After any failure the field is null, so the user sees this message instead of blank
		// text.
		if ( this.orderDetailsString == null ) {
			this.orderDetailsString = "Unable to fetch order details for order no " + orderNo;
		}
		TextView orderView = (TextView)this.findViewById( R.id.dispatchedDetailsView );
		
		// Html.fromHtml collapses raw line breaks, so every style is turned into <br> first;
		// "\r\n" is replaced before the lone "\r" and "\n", otherwise one break would become
		// "<br><br>".
		orderView.setText(Html.fromHtml( 
					this.orderDetailsString
						.replace("\r\n", "<br>")
						.replace("\r", "<br>")
						.replace("\n", "<br>")
					)
				);
		// Makes links in the rendered HTML clickable.
		orderView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Runs on the worker thread. Missing preferences or a blank service URL are reported at once
	 * as -1, without any network access.
	 */
	public void run() {
		HttpURLConnection conn = null;
		InputStream is = null;
		
		try {    	
			PreferenceSerializer serializer = new PreferenceSerializer( this.currentAct );
			DriverCompletePreferences  prefs = serializer.getApplicationPreferences();	
			
			if ( prefs == null ) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception( "Unable to fetch application preferences" );
				this.handler.sendMessage(msg);
				return;
			}
			
			String webServiceURL = prefs.getWebServiceURL();
			if ( webServiceURL == null || webServiceURL.trim().length() == 0 ) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception( "Unable to fetch web service url" );
				this.handler.sendMessage(msg);
				return;
			}
			
			// The query carries command=orderdetails plus the driver and order numbers, each
			// URL-encoded as UTF-8; for example, order "A 12" is sent as ordernum=A+12.
			String driverNo = DriverCompleteSession.getUserLoginCredentials( this ).getDriverNo();
			Intent intent = getIntent();
			String orderNo = intent.getStringExtra("com.pelvenia.mitgun.orderNo");
			
			String orderDetailsURL = webServiceURL + "?" +
										"command=orderdetails" + 
										"&drivernum=" + URLEncoder.encode( driverNo, "UTF-8") + 
										"&ordernum=" + URLEncoder.encode( orderNo, "UTF-8");
			
			URL orderDetailsURLObject = new URL( orderDetailsURL );
			conn = (HttpURLConnection) orderDetailsURLObject.openConnection();
			conn.setRequestProperty("IF-Modified-Since","05april 2005 15:17:19 GMT");
			conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
	        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        conn.setRequestProperty("Content-Language", "en-CA");  
	        conn.setRequestProperty("Accept", "text/xml");  
			// Connect and read timeouts are 20 seconds each; a timeout surfaces as an IOException
			// and so takes the -1 path.
			conn.setConnectTimeout( 20000 );
			conn.setReadTimeout( 20000 );
			
			Log.d("OrderDetailsActivity", "Opening url: " + orderDetailsURL );
			
			// Any status other than 200 becomes an IOException, so it is handled by the same error
			// path as network failures.
			int rc = conn.getResponseCode();
			if ( rc != HttpURLConnection.HTTP_OK ) {
				throw new IOException( "HTTP Communication Error, OrderDetailsActivity.run: " + rc );
			}
		
			// Updates the dialog text before the body is read.
			Message msg = new Message();
			msg.what = PROGRESS_MESSAGE;
			msg.obj = "Receiving data from server";
			this.handler.sendMessage(msg);
			
			// The whole body is read into memory in 1024-byte chunks until read returns -1, so
			// parsing starts only after the complete reply has arrived.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead;
			is = conn.getInputStream();
			while ( (bytesRead = is.read(buffer)) != -1 ) {
				out.write( buffer, 0, bytesRead );
			}
			is.close();
			is = null;
			// The fields are set to null so the finally block does not close them a second time.
			conn.disconnect();
			conn = null;

			byte[] responseBytes = out.toByteArray();
			out.close();
			
			Log.d("OrderDetailsActivity", "Received response " + new String(responseBytes) );
			
			// On this path parseResponse sends the success or error message itself; run sends
			// nothing further.
			this.parseResponse( responseBytes );
		}
		catch ( UnsupportedEncodingException ex ) {
			// Each failure is reported as -1 carrying the exception, and orderDetailsString is
			// cleared so showOrderDetails shows the fallback text.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ex;
			this.handler.sendMessage(msg);
			this.orderDetailsString = null;
		}
		catch ( MalformedURLException ex ) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ex;
			this.handler.sendMessage(msg);
			this.orderDetailsString = null;
		}
		catch ( IOException ex ) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ex;
			this.handler.sendMessage(msg);
			this.orderDetailsString = null;
		}
		finally {
			// Releases the stream and connection if a failure left them open; errors while closing
			// are ignored.
			try {
				if ( is != null ) {
					is.close();
				}
				if ( conn != null ) {
					conn.disconnect();
				}
			}
			catch( IOException ex ) {
				
			}
		}
	}
	
	/**
	 * Expects the first <response> element to carry a numeric code attribute: 0 means success, and
	 * any other value becomes an error built from its description attribute. The order details are
	 * the node value of that element's first child.
	 */
	private void parseResponse( byte[] xml ) {
		InputStream in = new ByteArrayInputStream(xml);
		try {
			Message msg = new Message();
			msg.what = PROGRESS_MESSAGE;
			msg.obj = "Building data structures";
			this.handler.sendMessage(msg);
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(in);
			in.close();
			in = null;
			
			//got document, lets parse it!
			
			NodeList responseNodeList = doc.getElementsByTagName("response");
			if ( responseNodeList == null ||  responseNodeList.getLength() == 0 ) {
				throw new IOException("response node is null");
			}
			Node responseNode = responseNodeList.item(0);

			Node codeAttribute = responseNode.getAttributes().getNamedItem("code");
			if ( codeAttribute == null ) {
				throw new IOException("codeAttribute is null");
			}			
			String codeValue = codeAttribute.getNodeValue();
			
			// For example, code="0" continues; code="3" with description="Bad order" raises
			// "Error: Bad order" and takes the -1 path; code="x" raises NumberFormatException,
			// which also takes the -1 path.
			int ccError = Integer.parseInt( codeValue );
			if ( ccError != 0 ) { // non zero c/c error!
				Node descriptionNode = responseNode.getAttributes().getNamedItem("description");
				if  ( descriptionNode == null ) {
					throw new IOException("description node not found for error value");
				}
				String description = descriptionNode.getNodeValue();
				if ( description == null || description.trim().length() == 0 ) {
					throw new IOException("No description found for error");
				}
				throw new IOException("Error: " + description );
			}
			
			// For a text child, getNodeValue returns its text; for an element child, DOM returns
			// null, which showOrderDetails then replaces with the fallback message.
			Node orderNode = responseNode.getFirstChild();
			if ( orderNode != null ) {
				String orderDetails = orderNode.getNodeValue();
				this.orderDetailsString = orderDetails;
			}
			else {
				Intent intent = getIntent();
				String orderNo = intent.getStringExtra("com.pelvenia.mitgun.orderNo");
			
				this.orderDetailsString = "Unable to fetch order details for order no " + orderNo;
			}
			
			// 2320 is the success code that handleMessage waits for; it is sent only after
			// orderDetailsString has been set.
			Message tmpMsg = new Message();
			tmpMsg.what = 2320;
			this.handler.sendMessage( tmpMsg );
		}
		catch( ParserConfigurationException ex ) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ex;
			this.handler.sendMessage(msg);
			this.orderDetailsString = null;
		}
		catch( SAXException ex ) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ex;
			this.handler.sendMessage(msg);
			this.orderDetailsString = null;
		}
		catch( NumberFormatException ex ) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ex;
			this.handler.sendMessage(msg);
			this.orderDetailsString = null;
		}
		catch( IOException ex ) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ex;
			this.handler.sendMessage(msg);
			this.orderDetailsString = null;
		}
		finally {
			if ( in != null ) {
				try {
					in.close();
				}
				catch( IOException ex ) {
					
				}
			}
		}
	}

	
	/**
	 * Runs on the UI thread. For -1 it uses the error message, or toString() when the message is
	 * blank, closes the dialog, shows the error and still renders the fallback details.
	 * PROGRESS_MESSAGE changes the dialog text, and 2320 dismisses the dialog and shows the
	 * details. It always returns true, so the Handler does no further handling of the message.
	 */
	public boolean handleMessage( Message msg ) {
		int code = msg.what;
		
		Object data = msg.obj;
		
		switch ( code ) {
			case -1:
					Throwable err = (Throwable)data;
					String errMessage = err.getMessage();
					if ( errMessage == null || errMessage.trim().length() == 0 ) {
						errMessage = err.toString();
					}
					this.progressDialog.cancel();
					DriverCompleteUtility.showError( errMessage, this.currentAct );			
					this.showOrderDetails();
				break;
			case PROGRESS_MESSAGE:
					this.progressDialog.setMessage(data.toString());
				break;
			case 2320:
				this.progressDialog.dismiss();
				this.showOrderDetails();
				break;
				
		}
		
		return true;
		
	}
	
	
}
