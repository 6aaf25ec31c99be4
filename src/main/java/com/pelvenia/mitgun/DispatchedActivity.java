/*
 * Shows the driver's dispatched orders in a list and lets the driver act on the selected ones.
 * When the activity resumes with a connected network, queryDispatchedOrders shows a spinner and
 * starts DispatchedOrdersFetcher. The fetcher's worker thread reads XML over HTTP, turns each
 * order element into an Order and posts the result to a Handler, whose callback fills the ListView
 * or shows the error. Menu actions read the selection from the shared adapter and join the
 * selected order numbers with commas. They then either start another screen with that string as an
 * extra, or call a web service executor and refresh the list.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.Order;
import com.pelvenia.mitgun.util.OrderAdapter;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.util.UserLoginCredentials;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DispatchedActivity extends Activity implements View.OnClickListener {

	/**
	 * Stays null until the first successful fetch, and every selection action checks for that
	 * before reading it. Each successful refresh replaces it with a new adapter over freshly
	 * parsed orders, so selections do not carry over.
	 */
	private OrderAdapter adapter = null;
	/**
	 * Set in onCreateDialog when showDialog(PROGRESS_DIALOG) first runs; the fetch handler later
	 * changes its text, dismisses it on success or cancels it on error.
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Dialog id passed to showDialog and matched in onCreateDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;
	/**
	 * Message code for progress-text updates; the handler also reacts to 2320 (orders ready) and
	 * -1 (error object).
	 */
	private final int PROGRESS_MESSAGE = 100;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// GPS is only checked here in onCreate, not again on resume.
		LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
	    boolean isSatelliteBased = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
	    // Without GPS the user is also sent to the location settings screen; the screen is set up
	    // either way, so the list loads when the user comes back.
	    if(!isSatelliteBased) {
	    	Toast.makeText(getBaseContext(), "Driver Complete.\nGPS satellites MUST be turned on.", Toast.LENGTH_LONG).show();
	       	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	        startActivity(intent);
	    }
	    {
	    	// The layout must be set before the scan button and the list view can be looked up by
	    	// id.
	    	setContentView(R.layout.dispatchedscreen);
	    		    	
	        // Setting the private sHasPermanentMenuKey field to false makes hasPermanentMenuKey()
	        // report false, so the options menu appears in the action bar. Any failure is ignored.
	        try {
	            // If getActionBar() returns null, the exception skips the menu-key change too,
	            // because both steps share this try block.
	            getActionBar().setDisplayHomeAsUpEnabled(true);
	        	ViewConfiguration config = ViewConfiguration.get(this);
	        	Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	            if(menuKeyField != null) {
	                menuKeyField.setAccessible(true);
	                menuKeyField.setBoolean(config, false);
	            }
	        }
	        catch (Exception ex) 
	        {
	        }
	    	
	        // The scan button and the scan menu item both lead to scanPickedUp.
	        Button scanButton = (Button)findViewById(R.id.dispatchedScanButton);
	        scanButton.setOnClickListener(this);	    	
	    }
	    
	}

	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Runs on every return to the foreground, including coming back from the screens started
		// below, so their changes show up in the list; with no connection the old list stays as it
		// was.
		ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
		
			queryDispatchedOrders();
		}
		else {
		
			Toast.makeText(getApplicationContext(), "Driver Complete.\nInternet connection failure.\nScreen data has not been refreshed.", Toast.LENGTH_LONG).show();
		}

	}

	public void onClick(View v) {
		
		// Only the scan button is handled; clicks from any other view do nothing.
		int id = v.getId();
		switch(id) {
		
			case R.id.dispatchedScanButton : scanPickedUp();
											 break;											
		}
	}
	
	/*
	 * 
	 * Create the menu
	 * 
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dispatchedmenu, menu);
		
		// Preferences are read each time the menu is built, and each disable flag removes its menu
		// entries; the pieces/weight flag removes two entries together.
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		
		if(prefs.getdisableTransfer())
			menu.removeItem(R.id.dispatchedScreenTransferMenu);
		if(prefs.getdisableArrivalTime())
			menu.removeItem(R.id.dispatchedScreenArrivalTimeMenu);
		if(prefs.getdisableReject())
			menu.removeItem(R.id.dispatchedScreenRejectMenu);
		if(prefs.getdisablePcsWeight()) {
			menu.removeItem(R.id.dispatchedScreenChangePcsMenu);
			menu.removeItem(R.id.dispatchedScreenChangeWeightMenu);
		}
		if(prefs.getdisableNotes())
			menu.removeItem(R.id.dispatchedScreenAddNoteMenu);

		// Returning true makes the inflated menu visible.
		return true;
	}
	
	/*
	 * 
	 * Populate menu functionality
	 * 
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Ids not matched below go to the superclass, and its result is returned instead of true.
		boolean process = true;
		switch(item.getItemId()) {
		
			// The action-bar up arrow closes this screen, the same as the Back menu item.
			case android.R.id.home	: finish(); break;
			case R.id.dispatchedScreenViewOrderDetailsMenu : viewOrderDetails(); break;
			case R.id.dispatchedScreenMarkPickedupMenu : markPickedUp(); break;
			case R.id.dispatchedScreenArrivalTimeMenu : pickupArrivalTime(); break;
			case R.id.dispatchedScreenAcceptMenu : acceptOrder(); break;
			case R.id.dispatchedScreenRejectMenu : rejectOrder(); break;
			case R.id.dispatchedScreenTransferMenu : transferOrder(); break;
			case R.id.dispatchedScreenChangePcsMenu : changePcs(); break;
			case R.id.dispatchedScreenChangeWeightMenu : changeWeight(); break;
			case R.id.dispatchedScreenScanPickedUpMenu : scanPickedUp(); break;
			case R.id.dispatchedScreenAddNoteMenu : addNote(); break;
			case R.id.dispatchedScreenRefreshMenu : queryDispatchedOrders(); break;
			case R.id.dispatchedScreenBackMenu : goBack(); break;
			default : process = super.onOptionsItemSelected(item);
		}
		
		return process;
	}

	
	/*
	 * 
	 * Query the back-end web service for the dispatched orders
	 *  
	 * 
	 */
	public synchronized void queryDispatchedOrders() {
		
		// Shows the spinner before the worker starts, so the handler's later setMessage, dismiss
		// and cancel calls find progressDialog already created.
		this.showDialog(DispatchedActivity.PROGRESS_DIALOG);
		DispatchedActivity activity = this;
		
		/*
		 * Requires the implementation of a call back handler since we
		 * have to fire off background threads that need
		 * to affect the contents of the Android UI.
		 */
		Handler handler = new Handler(new Handler.Callback() {

				// Runs on the thread whose looper this handler was built on, the thread that
				// called queryDispatchedOrders, so the callback can touch the views. The worker
				// thread only sends messages and never changes the views itself.
				public boolean handleMessage(Message msg) {
					
					int what = msg.what;
					Object obj = msg.obj;
					
					switch(what) {
						

						// For this code obj is the text to show, e.g. "Receiving data from
						// server".
						case PROGRESS_MESSAGE : progressDialog.setMessage(obj.toString()); break;
						
						/*
						 * Done with the download: show the orders.
						 */
						case 2320 : progressDialog.dismiss();
									// parseResponse always sends an array here, possibly empty, so
									// the null check only guards other senders.
									Order [] orders = (Order []) obj;
									if (orders != null) {
										
										/*
										 * Create the adapter for handling a listview of order objects
										 */
										int length = orders.length;
										Log.d("queryDispatchedOrders", "Orders length " + length);
										
										// An empty result still installs an empty adapter below,
										// which clears any previously shown orders.
										if (length == 0)
											Toast.makeText(activity, "No dispatched orders found", Toast.LENGTH_LONG).show();
										
										// Arrays.asList wraps the array in a fixed-size list.
										List<Order> orderList = Arrays.asList(orders);
										adapter = new OrderAdapter(activity, orderList);
										
									    ListView mainListView = (ListView) findViewById (R.id.mainListView);
									    mainListView.setAdapter(adapter);
									}
									break;
														
														
						/* 
						 * Error occurred during processing the request
						 */
						case -1 :Throwable t = (Throwable) obj;
								 // Falls back to toString() when the message is null or blank, so
								 // an exception with no message still shows its class name.
								 String errMessage = t.getMessage();
								 if (errMessage == null || errMessage.trim().length() == 0)
								 		errMessage = t.toString();
								 // Cancel rather than dismiss on error; either way the
								 // non-cancelable spinner is removed.
								 progressDialog.cancel();
								 DriverCompleteUtility.showError(errMessage, activity);
								 break;
					}		
					
					return true;
				}
		});
		
		// The fetcher's worker thread reports through the handler, so this call returns at once;
		// on failure the existing list is left unchanged.
		DispatchedOrdersFetcher fetcher = new DispatchedOrdersFetcher(handler, this);
		// Returns as soon as the thread is started; each call builds its own handler and fetcher.
		fetcher.getDispatchedOrders();
	}
	
	/*
	 * 
	 * Fetches the freight orders that have been dispatched from the provided
	 * back-end web service using HTTP.
	 * 
	 */
	private class DispatchedOrdersFetcher implements Runnable {
		
		private Handler handler = null;
		private Activity act = null;
		/**
		 * Written on the worker thread when parsing succeeds and reset to null on each error path.
		 */
		private Order [] orders = null;
		
		private DispatchedOrdersFetcher(Handler handler, Activity act) {
			
			this.handler = handler;
			this.act = act;
		}
		
		
		/**
		 * Runs run() on a new thread without waiting for it; the orders come with the handler's
		 * 2320 message.
		 */
		public synchronized void getDispatchedOrders() {
			
			Thread t = new Thread(this);
			t.start();
		}
		
		/**
		 * Runs on the worker thread and sends exactly one result message to the handler. That
		 * message is 2320 with the orders, or -1 with an Exception when preferences or the URL are
		 * missing, or when an encoding, URL, HTTP, I/O or parse error occurs.
		 */
		public void run() {
			
			InputStream input = null;
			HttpURLConnection conn = null;	
			
			try {
		
				/*
				 * Obtain the web service URL string from the application preferences
				 * 
				 */
				PreferenceSerializer serializer = new PreferenceSerializer(act);
				DriverCompletePreferences prefs = serializer.getApplicationPreferences();
		
				// Missing preferences or a blank URL are reported as error messages rather than
				// thrown.
				if (prefs != null) {
					
					String webServiceURL = prefs.getWebServiceURL();
					
					if (webServiceURL != null && webServiceURL.trim().length() != 0) {			
		
						/*
						 * format construction url
						 */
						UserLoginCredentials credentials = DriverCompleteSession.getUserLoginCredentials(getApplicationContext());
						// The driver number comes from the stored login session, not from
						// preferences.
						String driverNo = credentials.getDriverNo();
						
						// The base URL gets a query string appended; for driver "A 7" the result
						// is base + "?command=getdispatchedlist&drivernum=A+7". This assumes the
						// base has no query string of its own.
						webServiceURL += "?command=getdispatchedlist";
						webServiceURL += "&drivernum=" + URLEncoder.encode(driverNo, "UTF-8");
									
						URL url = new URL(webServiceURL);
						conn = (HttpURLConnection)url.openConnection();				
						conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
	    				conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
	    				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    				conn.setRequestProperty("Content-Language", "en-CA");
	    				conn.setRequestProperty("Accept", "text/xml");
	    				// Connect and read each time out after 20 seconds; a timeout ends in the
	    				// IOException handler and reaches the UI as -1.
	    				conn.setConnectTimeout(20000);
	    				conn.setReadTimeout(20000);						
	    				
	    				Log.d("DispatchedOrdersFetcher", "Opening url: " + webServiceURL);
	    				
	    				// Any status other than 200, including 304, is turned into an IOException
	    				// so it takes the same error path as network failures.
	    				int rc = conn.getResponseCode();					
	    				if (rc != HttpURLConnection.HTTP_OK) {				
	    					throw new IOException("HTTP Communication Error, DispatchedActivity.DispatchedOrdersFetcher.run: " + rc);
	    				}
	    				
	    				// This updates the spinner text while the fetch runs.
	    				Message msg = new Message();
	    				msg.what = PROGRESS_MESSAGE;
	    				msg.obj = "Receiving data from server";
	    				handler.sendMessage(msg);
	    			
	    				ByteArrayOutputStream out = new ByteArrayOutputStream();
				    		
	    		    	// The whole body is copied into memory in chunks of up to 1024 bytes until
	    		    	// read returns -1.
	    		    	byte buffer [] = new byte[1024];
	    		    	int count = -1;
				    			    	
	    		    	input = conn.getInputStream();
	    		    	while ((count = input.read(buffer)) != -1) {
	    		     		out.write(buffer, 0, count);
	    				}
				    			
	    		    	// Closed and nulled here so the finally block does not close the stream or
	    		    	// disconnect a second time.
	    		    	input.close();
	    		    	input = null;
	    		    	
	    		    	conn.disconnect();
	    		    	conn = null;
	    				
	    		    	byte response [] = out.toByteArray();
	    		    	out.close();
	    		    	// Decoded with the platform default charset only for logging; parsing uses
	    		    	// the raw bytes.
	    		    	Log.d("DispatchedOrdersFetcher", new String(response));
	    		    	// Parsing runs on the same worker thread and sends the final message, so
	    		    	// nothing more is sent from run after this returns.
	    		    	parseResponse(response);
					}
					else {
						
						Message msg = new Message();
				    	msg.what = -1;
				    	msg.obj = new Exception("Unable to fetch web service url");
				    	handler.sendMessage(msg);					
					}
				}
				else {
					
					Message msg = new Message();
			    	msg.what = -1;
			    	msg.obj = new Exception("Unable to fetch application preferences");
			    	handler.sendMessage(msg);
				}
				
			}
			
			catch (UnsupportedEncodingException e) {
				
				// Each failure path sends the exception itself so the handler can show its
				// message.
				Message msg = new Message();
		    	msg.what = -1;
		    	msg.obj = e;
		    	handler.sendMessage(msg);
		    	orders = null;
			}
			catch (MalformedURLException e) {
				
				Message msg = new Message();
		    	msg.what = -1;
		    	msg.obj = e;
		    	handler.sendMessage(msg);
		    	orders = null;
			}
			catch (IOException e) {
				
				Message msg = new Message();
		    	msg.what = -1;
		    	msg.obj = e;
		    	handler.sendMessage(msg);
		    	orders = null;
			}
			finally {
				
				// Only does work when an exception left the stream or connection open; close
				// errors here are ignored.
				try {
					
					if (input != null)
						input.close();
					if (conn != null)
						conn.disconnect();
				}
				catch (IOException e) {
				}
			}
		}
		
		/**
		 * Parses the response bytes as XML and builds one Order per order element. It then sends
		 * the resulting array to the handler as message 2320, or any parser or I/O exception as
		 * -1.
		 */
		private void parseResponse(byte response []) {
			
			ByteArrayInputStream in = new ByteArrayInputStream(response);

			try {
				
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// Refuse DTDs and entity expansion in the server response where the parser allows it
				try {
					factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				}
				catch (ParserConfigurationException e) {
					// feature not supported by this parser
				}
				factory.setExpandEntityReferences(false);
		    	DocumentBuilder builder = factory.newDocumentBuilder();
		    	
		    	Document doc = builder.parse(in);
		    	// Nulled after closing so the finally block skips it.
		    	in.close();
		    	in = null;
    		
		    	ArrayList<Order> orderList = new ArrayList<Order>();
		    	
		    	// Matches order elements at any depth, in document order.
		    	NodeList orderNodes = doc.getElementsByTagName("order");
		    	
		    	int size = orderNodes.getLength();
		    	for (int i = 0; i < size; i += 1) {
		    		Node orderNode = orderNodes.item(i);
		    		
		    		// The loop reads the num, address and mapAddress attributes from each element.
		    		// For example, an order element with num "1001" becomes an Order whose number
		    		// is "1001", with address and mapAddress copied the same way.
		    		Node orderNumNode = orderNode.getAttributes().getNamedItem("num");
		    		String ordernum = orderNumNode.getNodeValue();

		    		Node addressNode = orderNode.getAttributes().getNamedItem("address");
		    		String address = addressNode.getNodeValue();
		    		
		    		Node mapAddressNode = orderNode.getAttributes().getNamedItem("mapAddress");
		    		String mapAddress = mapAddressNode.getNodeValue();
		      		
		    		Order order = new Order();
		    		order.setOrderAddress(address);
		    		order.setOrderNumber(ordernum);
		    		order.setMapAddress(mapAddress);
		    		
		    		orderList.add(order);
		    	}

		    	// The array is sized exactly to the list, so toArray fills it. With no order
		    	// elements it is an empty array, not null.
		    	Order [] temp = new Order[orderList.size()];
		    	orderList.toArray(temp);
		    	orders = temp;
		    				    	
		    	Message msg = new Message();
		    	msg.what = 2320;
		    	// The handler casts obj back to Order[].
		    	msg.obj = orders;
		    	handler.sendMessage(msg);		
			}
		  	catch(ParserConfigurationException e) {

				Message msg = new Message();
		    	msg.what = -1;
		    	msg.obj = e;
		    	handler.sendMessage(msg);
		    	orders = null;
			}
			catch (SAXException e) {
				
				Message msg = new Message();
		    	msg.what = -1;
		    	msg.obj = e;
		    	handler.sendMessage(msg);
		    	orders = null;
			}
			catch (IOException e) {

				Message msg = new Message();
		    	msg.what = -1;
		    	msg.obj = e;
		    	handler.sendMessage(msg);
		    	orders = null;
			}
			finally {
				try {
					if (in != null)
						in.close();
				}
				catch (IOException e) {
				}
			}
		}
		
		public Order [] getOrders() {
			
			return orders;
		}
	}
	
	/**
	 * Returns null until the progress dialog has been created by the first refresh.
	 */
	public ProgressDialog getProgressDialog() {
	
		return progressDialog;
	}
	
	/**
	 * 
	 * Check if any selections have been made
	 * 
	 */
	private boolean checkSelection() {
		
		boolean status = false;

	    int size = adapter == null ? 0 : adapter.getCount();
	    if (size != 0) {
	    
	    	// The first pass copies each row's flag; the second stops at the first true flag.
	    	boolean selections [] = new boolean [size];
	    	boolean anySelected = false; 
	    
	    	int i = 0;
	    	while (i < size) {
	 
	    		Order order = adapter.getItem(i);
	    		if (order.isSelected()) {
	    	    		    			
	    			selections[i] = true;	    			
	    		}
	    		else {
	    	    			    			
	    			selections[i] = false;	    			    			
	    		}
	    		
	    		i += 1;
	    	}
	    		    
	    	i = 0;
	    	while (i < size) {
	    	
	    		if (selections[i]) { 
	    		
	    			anySelected = true;
	    			break;
	    		}
	    		
	    		i += 1;
	    	}
	    	
	    	if (!anySelected) {
	    		DriverCompleteUtility.showError("No orders selected", this);
	    	    status = false;
	    	}
	    	else 
	    		status = true;
	    }
	    else {
	    	DriverCompleteUtility.showError("Please select an order first", this);
	    	status = false;
	    }
	    
	    return status;
	}
	
	/**
	 * 
	 * Implementation of adding a note/notes to one 
	 * or more selected orders
	 * 
	 */
	private void addNote() {
				
		// The helper has already shown an error when this is false, so nothing more is done here.
		if(checkSelection()) {
			
			int size = adapter.getCount();
			// Builds a comma-separated list in row order; selecting 1001 and 1003 gives
			// "1001,1003," before the trailing comma is cut off below.
			String orders = "";
			//grab the order numbers
			for(int i=0; i<size; i++){
				
				Order order = adapter.getItem(i);
	    		if (order.isSelected())
	    			orders += order.getOrderNumber() + ",";
			}
			
			/*
			 * Go to the add note screen and input a note.
			 * 
			 */
			if(!orders.equals("")) {
				
				// Drops the trailing comma so the extra holds only numbers separated by commas.
				orders = orders.substring(0, orders.length()-1);
				DriverCompleteSession.setBackScreen(this);
			
				Intent addNoteIntent = new Intent(this, AddNoteActivity.class);
				addNoteIntent.putExtra("com.pelvenia.mitgun.AddNoteOrders", orders);
				startActivity(addNoteIntent);
			}
			else 
				DriverCompleteUtility.showError("No orders selected", this);
		}
	}

	/**
	 * 
	 * Implementation of scanning a picked up order
	 * 
	 */
	private void scanPickedUp() {
	
		// Needs only a non-empty list, not a selection. With no orders, or before the first fetch,
		// the call does nothing and shows no message.
		int size = adapter == null ? 0 : adapter.getCount();
		if(size != 0) {
			
			DriverCompleteSession.setBackScreen(this);
			Intent scanPUIntent = new Intent(this, ScanPickedUpActivity.class);
			startActivity(scanPUIntent);
		}
	}

	/**
	 * 
	 * Implementation of changing the status of an order to the 
	 * Picked Up status
	 * 
	 */
	private void markPickedUp() {
		
		// The status change only happens in the yes listener; the no listener does nothing.
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			
			 public void onClick(DialogInterface dialog, int which) {
				 
				 markPickedUp2();
			 }
		};
		
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			
			 public void onClick(DialogInterface dialog, int which) {
			 }
		};
			
		DriverCompleteUtility.confirm("Set Order Status to Picked Up?", "Confirmation", this, 
								       yesListener, noListener);		
	}

	/**
	 * Runs after the driver confirms. It collects the selected order numbers the same way as
	 * addNote and picks one of three paths.
	 */
	private void markPickedUp2() {
		
		if(checkSelection()) {
			
			int size = adapter.getCount();
			String orders = "";
			//grab the order numbers
			for(int i=0; i<size; i++){
				
				Order order = adapter.getItem(i);
	    		if (order.isSelected())
	    			orders += order.getOrderNumber() + ",";
			}
		
			if(!orders.equals("")) {
				
				orders = orders.substring(0, orders.length()-1);		
				DriverCompleteSession.setBackScreen(this);
			
				boolean wapWaybillRequired =
						DriverCompleteUtility.checkWaybillOnPickup(this);
				
				// The waybill screen gets the order list plus a true MarkPickup flag.
				if(wapWaybillRequired) { //go to the waybill activity
					Intent waybillIntent = new Intent(this, WaybillActivity.class);
					waybillIntent.putExtra("com.pelvenia.mitgun.waybillOrders", orders);
					waybillIntent.putExtra("com.pelvenia.mitgun.waybillOrders.MarkPickup", true);
					startActivity(waybillIntent);
				}
				else {
					//check if signature required on pickup
					PreferenceSerializer serializer = new PreferenceSerializer(this);
					DriverCompletePreferences prefs = serializer.getApplicationPreferences();
					// Preferences are read here only when no waybill is required, so the waybill
					// path skips the signature check in this method.
					boolean askSignature = prefs.isAskSignatureOnPickup();
				
					if(askSignature) {								
						Intent signIntent = new Intent(this, SignatureCaptureActivityForPickup.class);
						signIntent.putExtra("com.pelvenia.mitgun.signatureorderspickup", orders);
						startActivity(signIntent);
					}
					else {//mark as pickup
					
						// The null third argument is passed as given, and the list is queried
						// again right after executeMarkAsPickup returns.
						MarkPickedUpExecutorService pickupService = new MarkPickedUpExecutorService(
							              this,orders, null);
						pickupService.executeMarkAsPickup();
						queryDispatchedOrders();
					}
				}
			}
			else 
				DriverCompleteUtility.showError("No orders selected", this);
		}
	}

	/**
	 * 
	 * Implementation of transfer an order to another
	 * driver
	 * 
	 */
	private void transferOrder() {
		
		// Same selection and comma-joining steps as addNote, but the order string goes to the
		// transfer screen.
		if(checkSelection()) {
			
			int size = adapter.getCount();
			String orders = "";
			//grab the order numbers
			for(int i=0; i<size; i++){
				
				Order order = adapter.getItem(i);
	    		if (order.isSelected())
	    			orders += order.getOrderNumber() + ",";
			}

			if(!orders.equals("")) {
				
				orders = orders.substring(0, orders.length()-1);
				DriverCompleteSession.setBackScreen(this);
			
				Intent transferIntent = new Intent(this, TransferOrderActivity.class);
				transferIntent.putExtra("com.pelvenia.mitgun.TransferOrders", orders);			
				startActivity(transferIntent);
			}
			else 
				DriverCompleteUtility.showError("No orders selected", this);
		}
	}

	/**
	 * 
	 * Implementation of rejecting an order
	 * 
	 */
	private void rejectOrder() {
		
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			
			 public void onClick(DialogInterface dialog, int which) {
				 
				 rejectOrder2();
			 }
		};
		
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			
			 public void onClick(DialogInterface dialog, int which) {
			 }
		};
			
		DriverCompleteUtility.confirm("Reject Order?", "Confirmation", this, 
								       yesListener, noListener);				
	}

	/**
	 * Runs after confirmation. It stays on this screen, so no back screen is recorded, and it
	 * refreshes the list after calling the reject service.
	 */
	private void rejectOrder2() {
		
		if(checkSelection()) {
			
			int size = adapter.getCount();
			String orders = "";
			//grab the order numbers
			for(int i=0; i<size; i++){
				
				Order order = adapter.getItem(i);
	    		if (order.isSelected())
	    			orders += order.getOrderNumber() + ",";
			}
		
			if(!orders.equals("")) {
				
				orders = orders.substring(0, orders.length()-1);
			
				// The list is refreshed right after executeReject returns, through a new fetch
				// thread.
				OrderRejectExecutorService rejectService = new OrderRejectExecutorService(this, orders);
				rejectService.executeReject();
				queryDispatchedOrders();		
			}
			else 
				DriverCompleteUtility.showError("No orders selected", this);
		}
	}

	/**
	 * 
	 * Implementation of accepting an order
	 * 
	 */
	private void acceptOrder() {
		
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			
			 public void onClick(DialogInterface dialog, int which) {
				 
				 acceptOrder2();
			 }
		};
		
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			
			 public void onClick(DialogInterface dialog, int which) {
			 }
		};
			
		DriverCompleteUtility.confirm("Accept Order?", "Confirmation", this, 
								       yesListener, noListener);		
	}

	/**
	 * Runs after the accept confirmation. It builds the same comma list, calls the accept service
	 * and refreshes the list.
	 */
	private void acceptOrder2() {
			
			if(checkSelection()) {
				
				int size = adapter.getCount();
				String orders = "";
				//grab the order numbers
				for(int i=0; i<size; i++){
					
					Order order = adapter.getItem(i);
		    		if (order.isSelected())
		    			orders += order.getOrderNumber() + ",";
				}
			
				if(!orders.equals("")) {
					
					orders = orders.substring(0, orders.length()-1);
				
					OrderAcceptExecutorService acceptService = new OrderAcceptExecutorService(this, orders);
					acceptService.executeAccept();
					queryDispatchedOrders();
				}
				else 
					DriverCompleteUtility.showError("No orders selected", this);
			}
	}

	/**
	 * 
	 * Implementation of changing an orders weight
	 * 
	 */
	private void changeWeight() {
		
		// Unlike changePcs, every selected order is passed to the weight screen.
		if(checkSelection()) {
			
			int size = adapter.getCount();
			String orders = "";
			//grab the order numbers
			for(int i=0; i<size; i++){
				
				Order order = adapter.getItem(i);
	    		if (order.isSelected())
	    			orders += order.getOrderNumber() + ",";
			}

			if(!orders.equals("")) {
				
				orders = orders.substring(0, orders.length()-1);
				DriverCompleteSession.setBackScreen(this);
			
				Intent changeWeightIntent = new Intent(this, ChangeWeightActivity.class);
				changeWeightIntent.putExtra("com.pelvenia.mitgun.changeweightorders", orders);
				startActivity(changeWeightIntent);
			}
			else 
				DriverCompleteUtility.showError("No orders selected", this);
		}
	}

	/**
	 * 
	 * Implementation of changing the pcs of the first selected order
	 * 
	 */
	private void changePcs() {
		
		if(checkSelection()) {
			
			//always take the first order number
			int size = adapter.getCount();
			// Only one order is passed. With rows 1001 (not selected), 1002 and 1003 (both
			// selected), the loop stops at 1002.
			String orderNumber = null;
			
			for(int i=0; i<size; i++){
				
				Order order = adapter.getItem(i);
	    		if (order.isSelected()) {
	    			orderNumber = order.getOrderNumber();
	    			break;
	    		}
			}

			// A blank order number is reported with its value in the error text instead of opening
			// the screen.
			if(orderNumber != null && orderNumber.trim().length() != 0)	{
				
				DriverCompleteSession.setBackScreen(this);
			
				Intent changePcsIntent = new Intent(this, ChangePcsActivity.class);
				changePcsIntent.putExtra("com.pelvenia.mitgun.changepcsordernumber", orderNumber);
				startActivity(changePcsIntent);
			}
			else 
				DriverCompleteUtility.showError("orderNumber is " + orderNumber, this);
		}
	}

	/**
	 * 
	 * Implementation of setting the pickup arrival time
	 * for a set of pickup orders
	 *  
	 */
	private void pickupArrivalTime() {
		
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			
			 public void onClick(DialogInterface dialog, int which) {
				 
				 pickupArrivalTime2();
			 }
		};
		
		DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
			
			 public void onClick(DialogInterface dialog, int which) {
			 }
		};
			
		DriverCompleteUtility.confirm("Set Pickup Arrival Time?", "Confirmation", this, 
								       yesListener, noListener);		
	}

	/**
	 * Runs after confirmation. It sends the selected order numbers to pickupArrivalService and
	 * then refreshes the list.
	 */
	private void pickupArrivalTime2() {
			
			if(checkSelection()) {
			
				int size = adapter.getCount();
				String orders = "";
				//grab the order numbers
				for(int i=0; i<size; i++){
					
					Order order = adapter.getItem(i);
					if (order.isSelected())
						orders += order.getOrderNumber() + ",";
				}
			
				if(!orders.equals("")) {
			
					orders = orders.substring(0, orders.length()-1);
				
					pickupArrivalService svc = new pickupArrivalService(this, orders);
					// The refresh is started as soon as execute() returns.
					svc.execute();
					queryDispatchedOrders();
				}
				else 
					DriverCompleteUtility.showError("No orders selected", this);
			}
	}

	/**
	 * 
	 * Implementation of how to view the details of an order
	 *  
	 */
	private void viewOrderDetails() {
		
		// Opens the details screen for one order. It checks for rows, marks which rows are
		// selected, then takes the first selected row.
		int size = adapter == null ? 0 : adapter.getCount();
		if(size != 0) {
			
			boolean selections [] = new boolean [size];
			boolean multipleSelect = false;
			
			Order selectedOrder = null;
			int i = 0;
			
			while (i < size) {
			    
				Order order = adapter.getItem(i);
				if (order.isSelected())
					selections[i] = true;
				else
					selections[i] = false;
			   		
				i += 1;
			}
			    
			// Take the first selected order
			i = 0;
			while (i < size) {
			    	
				if (selections[i]) { 
			  
					if (multipleSelect) {
			    		
						DriverCompleteUtility.showError("Please select a single order to view details", this);
						return;
					}
					else {
			    			
						selectedOrder = adapter.getItem(i);
						break;
					}	
				}
				i += 1;
			}
			    
			// Still null when rows exist but none is selected.
			if (selectedOrder == null) {
				DriverCompleteUtility.showError("Please select an order first", this);
			}
			else {	
			
				DriverCompleteSession.setBackScreen(this);
			
				String orderNo = selectedOrder.getOrderNumber();
					
				Intent pickingDetailsIntent = new Intent(this, DispatchedDetailsActivity.class);
				pickingDetailsIntent.putExtra("com.pelvenia.mitgun.orderNo", orderNo);
				// The map address comes from the mapAddress attribute parsed for this order and is
				// passed along with its number.
				pickingDetailsIntent.putExtra("com.pelvenia.mitgun.mapAddress", selectedOrder.getMapAddress());
				startActivity(pickingDetailsIntent);
			}
		}
		else 
			DriverCompleteUtility.showError("Please select an order first", this);
	}
	
	/**
	 * 
	 * Implementation of how to go back to previous screen
	 *  
	 */
	private void goBack() {
	
		// Closes this activity, the same as the action-bar home button.
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog = null;
		
		switch(id) {
		
			// The framework calls this only the first time showDialog uses this id and reuses the
			// returned dialog afterwards, so progressDialog normally keeps pointing at that one
			// instance.
			case PROGRESS_DIALOG : 

								   if (progressDialog != null) {

									   progressDialog = null;
								   }
	
								   progressDialog = new ProgressDialog(this);
								   // Not cancelable by the user; it stays up until the fetch
								   // handler dismisses or cancels it.
								   progressDialog.setCancelable(false);
								   progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								   progressDialog.setMessage("Refreshing, please wait...");
								   
								   dialog = progressDialog;
								   break;
		}
		
		// Unknown ids return null, so no dialog is shown for them.
		return dialog;
	}
}
