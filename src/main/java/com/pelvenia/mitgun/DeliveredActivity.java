/*
 * Shows the driver's delivered orders in a list and sends the selected ones on to follow-up
 * screens. On each resume with a live network connection, fillOrders shows a spinner dialog and
 * starts a background thread that fetches an XML order list over HTTP. parseResponse turns that
 * XML into an Order array and posts it to the UI thread through the Handler, where handleMessage
 * dismisses the dialog and binds a new OrderAdapter to the list view. Failures arrive as message
 * code -1 and are shown as an error. Menu actions read the selection flags from the adapter and
 * start the matching activity with the chosen order numbers, after recording this screen as the
 * session's back screen.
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.Order;
import com.pelvenia.mitgun.util.OrderAdapter;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.util.ResponseParser;
import com.pelvenia.mitgun.util.UserLoginCredentials;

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

public class DeliveredActivity extends Activity implements Runnable,Handler.Callback,ResponseParser,View.OnClickListener{
	/**
	 * Stays null until the first successful download and is reset to null at the start of every
	 * refresh; the selection helpers treat null as an empty list.
	 */
	private OrderAdapter adapter=null;
	private static final int PROGRESS_DIALOG=0;
	/**
	 * Holds the dialog built by onCreateDialog so handleMessage can change its text and close it;
	 * showDialog runs before the worker thread starts, so it is set before any message arrives.
	 */
	private ProgressDialog progressDialog=null;
	/**
	 * Created in onCreate on the main thread, so its callbacks run on the UI thread while the
	 * worker thread posts to it.
	 */
	private Handler handler=null;
	/**
	 * Message code for status text; errors use -1 and a finished download uses 2320.
	 */
	private final int PROGRESS_MESSAGE=100;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the satellite provider counts here; network-based location does not satisfy the
        // check.
        boolean satelliteBased=((LocationManager)getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
        if(!satelliteBased){
        	Toast.makeText(getBaseContext(), "Driver Complete.\nGPS satellites MUST be turned on.", Toast.LENGTH_LONG).show();
        	// Opens the location settings on top of this screen but does not stop setup, so the
        	// list still loads when the user returns.
        	Intent intent=new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        	startActivity(intent);
        }
        {//set up the screen either way, so the list loads when the user comes back
        	setContentView(R.layout.deliveredscreen);
			try {
				// Get the action bar
			    android.app.ActionBar actionBar = getActionBar();
	
			    // Enabling Up / Back navigation
			    actionBar.setDisplayHomeAsUpEnabled(true);
				// Sets a private framework flag through reflection so that the menu appears as an
				// action-bar overflow even on devices with a hardware menu key. Any failure,
				// including a missing field or a null action bar, is swallowed and the screen
				// still loads.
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
			// Must exist before the first onResume, because fillOrders starts a thread that posts
			// to it.
			handler=new Handler(this);
        }
    }
    
    /**
     * Runs after onCreate and again whenever the user returns from a child screen or from
     * settings, so the list is fetched again each time.
     */
    @Override
    protected void onResume(){
    	super.onResume();
        
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
        	fillOrders();//fill this screen with the latest delivered orders
        }
        else{
        	// Without a connection, the rows already on screen stay as they were.
        	Toast.makeText(getApplicationContext(), "Driver Complete.\nInternet connection failure.\nScreen data has not been refreshed.", Toast.LENGTH_LONG).show();
        }
    }
    
	public void onClick(View v) {}
	
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.deliveredmenu,menu);
		
		// Items the preferences switch off are removed from the inflated menu, so their actions
		// can't be picked.
		PreferenceSerializer pref=new PreferenceSerializer(this);
		DriverCompletePreferences prefs=pref.getApplicationPreferences();
		if(prefs.getdisableReturnOrder()){
			menu.removeItem(R.id.deliveredScreenCreateReturnOrderMenu);
		}
		if(prefs.getdisablePcsWeight()){
			menu.removeItem(R.id.deliveredScreenChangePcsMenu);
			menu.removeItem(R.id.deliveredScreenChangeWeightMenu);
		}
		if(prefs.getdisableWaitTime())
			menu.removeItem(R.id.deliveredScreenChangeWaitTimesMenu);
		if(prefs.getdisableNotes())
			menu.removeItem(R.id.deliveredScreenAddNoteMenu);
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item){
		// Stays true for every item handled here; only unknown items get the framework's answer.
		boolean flag=true;
		switch(item.getItemId()){
			case android.R.id.home:finish();break;
			case R.id.deliveredScreenViewOrderDetailsMenu:viewOrderDetails();break;
			case R.id.deliveredScreenCreateReturnOrderMenu:createReturnOrder();break;
			case R.id.deliveredScreenChangePcsMenu:changePcs();break;
			case R.id.deliveredScreenChangeWeightMenu:changeWeight();break;
			case R.id.deliveredScreenChangeWaitTimesMenu:changeWaitingTime();break;
			case R.id.deliveredScreenUpdatePODMenu:updatePOD();break;
			case R.id.deliveredScreenAddNoteMenu:addNote();break;
			case R.id.deliveredScreenCaptureSignatureMenu:captureSignature();break;
			case R.id.deliveredScreenRefreshMenu:fillOrders();break;
			case R.id.deliveredScreenBackMenu:finish();break;				
			default:flag=super.onOptionsItemSelected(item);
		}
		return flag;
	}
	
	private void createReturnOrder(){
		DialogInterface.OnClickListener yesListener=new DialogInterface.OnClickListener(){
		  	public void onClick(DialogInterface dialog,int which){
		  		createReturnOrder2();
		  	}
		};
		
		DialogInterface.OnClickListener noListener=new DialogInterface.OnClickListener(){
		  	public void onClick(DialogInterface dialog,int which){}
		};
		
		// Only the yes button goes on to createReturnOrder2; the no listener does nothing.
		DriverCompleteUtility.confirm("Create Return Order?","Confirmation",this,yesListener,noListener);
	}
	
	private void createReturnOrder2(){
		// checkSelection has already shown its own error when it returns false.
		if(checkSelection()){//make sure user has selected at least one order
			int size=adapter.getCount();
			// Selected order numbers are joined with a trailing comma, e.g. orders 101 and 205
			// give "101,205,".
			String orders="";
			for(int i=0;i<size;i++){
				Order order=adapter.getItem(i);
				if(order.isSelected()){
					orders+=order.getOrderNumber()+",";
				}
			}
			// Guards the substring below, which on an empty string would be called with an end
			// index of -1.
			if(!orders.equals("")); else{
				DriverCompleteUtility.showError("No orders selected",this);
				return;
			}
			// Drops the last comma: "101,205," becomes "101,205".
			orders=orders.substring(0,orders.length()-1);
			
			// Recorded before the new screen starts so that screen can come back here.
			DriverCompleteSession.setBackScreen(this);
			
			Intent croIntent=new Intent(this,CreateReturnOrderActivity.class);
			// Each target activity reads the list under its own extra key, so the key must match
			// the receiver's.
			croIntent.putExtra("com.pelvenia.mitgun.orders",orders);
			startActivity(croIntent);			
		}
	}
	
	private void captureSignature(){
		if(checkSelection()){//make sure user has selected at least one order
			int size=adapter.getCount();
			String orders="";
			for(int i=0;i<size;i++){
				Order order=adapter.getItem(i);
				if(order.isSelected()){
					orders+=order.getOrderNumber()+",";
				}
			}
			if(!orders.equals("")); else{
				DriverCompleteUtility.showError("No orders selected",this);
				return;
			}
			orders=orders.substring(0,orders.length()-1);
			
			DriverCompleteSession.setBackScreen(this);
			
			//launch the signature capture activity
			Intent signatureCaptureIntent=new Intent(this,SignatureCaptureActivity.class);
			// Same comma-joined list as the other actions, under the signature screen's own key.
			signatureCaptureIntent.putExtra("com.pelvenia.mitgun.signatureorders",orders);
			startActivity(signatureCaptureIntent);
		}
	}
	
	private void addNote(){
		if(checkSelection()){
			int size=adapter.getCount();
			String orders="";
			for(int i=0;i<size;i++){
				Order order=adapter.getItem(i);
				if(order.isSelected()){
					orders+=order.getOrderNumber()+",";
				}
			}
			if(!orders.equals("")); else{
				DriverCompleteUtility.showError("No orders selected",this);
				return;
			}
			orders=orders.substring(0,orders.length()-1);
			
			DriverCompleteSession.setBackScreen(this);
			
			Intent addNoteIntent=new Intent(this,AddNoteActivity.class);
			// Notes can cover several orders at once, passed as one comma-joined string.
			addNoteIntent.putExtra("com.pelvenia.mitgun.AddNoteOrders",orders);
			startActivity(addNoteIntent);
		}
	}
	
	private void updatePOD(){
		if(checkSelection()){//make sure selection has been made
			int size=adapter.getCount();
			String orders="";
			for(int i=0;i<size;i++){
				Order order=adapter.getItem(i);
				if(order.isSelected()){
					orders+=order.getOrderNumber()+",";
				}
			}
			if(!orders.equals("")); else{
				DriverCompleteUtility.showError("No orders selected",this);
				return;
			}
			
			orders=orders.substring(0,orders.length()-1);
			
			DriverCompleteSession.setBackScreen(this);
			
			Intent updatePODIntent=new Intent(this,UpdatePODActivity.class);
			// Same comma-joined list built the same way, under the POD screen's key.
			updatePODIntent.putExtra("com.pelvenia.mitgun.updatepodorders",orders);
			startActivity(updatePODIntent);
		}
	}
	
	private void changeWaitingTime(){
		if(checkSelection()){//make sure selection has been made
			int size=adapter.getCount();
			String orders="";
			for(int i=0;i<size;i++){
				Order order=adapter.getItem(i);
				if(order.isSelected()){
					orders+=order.getOrderNumber()+",";
				}
			}
			if(!orders.equals("")); else{
				DriverCompleteUtility.showError("No orders selected",this);
				return;
			}
			
			orders=orders.substring(0,orders.length()-1);
			
			DriverCompleteSession.setBackScreen(this);
			
			Intent changeWaitingTimeIntent=new Intent(this,ChangeWaitingTimeActivity.class);
			// Same comma-joined list, under the waiting-time screen's key.
			changeWaitingTimeIntent.putExtra("com.pelvenia.mitgun.changewaitingtimeorders",orders);
			startActivity(changeWaitingTimeIntent);
		}
	}
	
	private void changeWeight(){
		if(checkSelection()){//make sure selection has been made
			int size=adapter.getCount();
			String orders="";
			for(int i=0;i<size;i++){
				Order order=adapter.getItem(i);
				if(order.isSelected()){
					orders+=order.getOrderNumber()+",";
				}
			}
			if(!orders.equals("")); else{
				DriverCompleteUtility.showError("No orders selected",this);
				return;
			}
			
			orders=orders.substring(0,orders.length()-1);
			
			DriverCompleteSession.setBackScreen(this);
			
			Intent changeWeightIntent=new Intent(this,ChangeWeightActivity.class);
			// Same comma-joined list, under the weight screen's key.
			changeWeightIntent.putExtra("com.pelvenia.mitgun.changeweightorders",orders);
			startActivity(changeWeightIntent);
		}
	}
	
	private void changePcs(){
		if(checkSelection()){//make sure selection has been made
			int size=adapter.getCount();
			// Unlike the other actions, only the first selected order is passed on; any later
			// selections are ignored.
			String orderNumber=null;
			for(int i=0;i<size;i++){
				Order order=adapter.getItem(i);
				if(order.isSelected()){
					orderNumber=order.getOrderNumber();
					break;
				}
			}
			// Rejects a null or blank order number and shows its value in the error.
			if(orderNumber!=null && orderNumber.trim().length()!=0); else{
				DriverCompleteUtility.showError("orderNumber is "+orderNumber,this);
				return;
			}
		
			DriverCompleteSession.setBackScreen(this);
			
			Intent changePcsIntent=new Intent(this,ChangePcsActivity.class);
			changePcsIntent.putExtra("com.pelvenia.mitgun.changepcsordernumber",orderNumber);
			startActivity(changePcsIntent);
		}
	}
	
	private void viewOrderDetails(){
		// Needs exactly one selected order; a null adapter, as during a refresh, counts as an
		// empty list.
		int size=adapter==null?0:adapter.getCount();
		if(size==0){//refuse to entertain a request where no items in the list have been selected by the driver
			DriverCompleteUtility.showError("Please select an order first",this);
			return;
		}
		boolean flags[]=new boolean[size];
		boolean entertainRequest=false;
		Order selectedOrder=null;
		for(int i=0;i<size;i++){
			Order order=adapter.getItem(i);
			if(order.isSelected()){
				flags[i]=true;
			}
			else{
				flags[i]=false;
			}
		}
		// Example: flags false, true, true; index 1 sets selectedOrder, and index 2 finds
		// entertainRequest already true and rejects the request.
		for(int i=0;i<size;i++){
			if(flags[i]){
				if(entertainRequest){//arrgh, more than one order has been selected, we're gonna reject the request
					DriverCompleteUtility.showError("Please select a single order to view details",this);
					return;
				}
				else{
					//yippie, we've found the first selected order
					entertainRequest=true;
					selectedOrder=adapter.getItem(i);	
				}
			}
		}	
		
		// Reached when the list has rows but none are selected.
		if(selectedOrder==null){
			DriverCompleteUtility.showError("Please select an order first",this);
			return;
		}
		
		String orderNo=selectedOrder.getOrderNumber();
		
		Intent detailsIntent=new Intent(this,OrderDetailsActivity.class);
		detailsIntent.putExtra("com.pelvenia.mitgun.orderNo",orderNo);
		startActivity(detailsIntent);
	}
	
	
	/**
	 * Returns true only when the adapter exists and at least one row is selected; every false
	 * return has already shown an error.
	 */
	private boolean checkSelection(){
		int size=adapter==null?0:adapter.getCount();
		if(size==0){
			DriverCompleteUtility.showError("Please select an order first",this);
			return false;
		}
		boolean flags[]=new boolean[size];
		boolean entertainRequest=false;
		for(int i=0;i<size;i++){
			Order order=adapter.getItem(i);
			if(order.isSelected()){
				flags[i]=true;
			}
			else{
				flags[i]=false;
			}
		}
		for(int i=0;i<size;i++){
			if(flags[i]){
				entertainRequest=true;
				break;
			}
		}
		
		if(!entertainRequest){
			DriverCompleteUtility.showError("No orders selected",this);
			return false;
		}
		return true;
	}
	
	/**
	 * Dropping the adapter makes the selection actions refuse while loading. The method is
	 * synchronized, but the download itself runs on a separate thread, so two quick refreshes
	 * start two downloads.
	 */
	public synchronized void fillOrders(){
		if(adapter!=null)
			adapter=null;
		// The dialog is shown before the thread starts so progressDialog is set before
		// handleMessage can touch it.
		showDialog(PROGRESS_DIALOG);
		Thread thread=new Thread(this);
		thread.start();
	}

    /**
     * The framework calls this only the first time an id is shown and then reuses the result, so
     * later refreshes show the same non-cancelable dialog.
     */
    protected Dialog onCreateDialog(int id){
		ProgressDialog dialog=null;
		switch(id){
			case PROGRESS_DIALOG:
				if(progressDialog!=null)
					progressDialog=null;
				dialog=new ProgressDialog(this);
				dialog.setCancelable(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage("Refreshing, please wait...");
				progressDialog=dialog;
			break;
		}
		return dialog;
	}
    
    /**
     * Runs on the worker thread and must not touch views; every result or error leaves through the
     * handler.
     */
    public void run(){
		HttpURLConnection conn=null;
		InputStream is=null;
		try{
			PreferenceSerializer serializer=new PreferenceSerializer(this);
			DriverCompletePreferences prefs=serializer.getApplicationPreferences();
			// Missing preferences or a blank service URL end the run with a -1 message and no
			// network call.
			if(prefs==null){
				Message msg=new Message();
				msg.what=-1;
				msg.obj=new Exception("Unable to fetch application preferences");
				handler.sendMessage(msg);				
			}
			else{
				String webServiceURL=prefs.getWebServiceURL();
				if(webServiceURL==null || webServiceURL.trim().length()==0){
					Message msg=new Message();
					msg.what=-1;
					msg.obj=new Exception("Unable to fetch web service url");
					handler.sendMessage(msg);
				}
				else{
					UserLoginCredentials credentials=DriverCompleteSession.getUserLoginCredentials(this);          
					String driverNo=credentials.getDriverNo();
					// The driver number is URL-encoded before being put into the query, e.g. "A
					// 12" becomes "A+12".
					driverNo=URLEncoder.encode(driverNo,"UTF-8");
					String dispatchURL=webServiceURL+"?command=getdeliveredlist&drivernum="+driverNo;
		            URL url=new URL(dispatchURL);
		            conn=(HttpURLConnection)url.openConnection();
		            conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
		            conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
		            conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		            conn.setRequestProperty("Content-Language","en-CA");
		            conn.setRequestProperty("Accept","text/xml");	        
		            // A connect or read that takes longer than 20 seconds throws an IOException,
		            // which becomes a -1 message.
		            conn.setConnectTimeout(20000);
		            conn.setReadTimeout(20000);
		            Log.d("DeliveredActivity","Opening url: "+dispatchURL);
		            int rc=conn.getResponseCode();
		            // Any status other than 200 is turned into an IOException carrying the code,
		            // so the -1 path reports it.
		            if(rc==HttpURLConnection.HTTP_OK); else{
		            	throw new IOException("HTTP Communication Error, DeliveredActivity.run: "+rc);
		            }
		                         
		            // Both status texts are sent back to back before reading starts, so the second
		            // one soon replaces the first.
		            Message msg=new Message();
		            msg.what=PROGRESS_MESSAGE;
		            msg.obj="Connected to server";
		            handler.sendMessage(msg);
		            msg=new Message();
		            msg.what=PROGRESS_MESSAGE;
		            msg.obj="Receiving data from server";
		            handler.sendMessage(msg);
		            		            	
		            ByteArrayOutputStream out=new ByteArrayOutputStream();
		            byte buffer[]=new byte[1024];
		            is=conn.getInputStream();
		            // Reads in 1024-byte chunks until read returns -1, collecting the whole body
		            // in memory before parsing.
		            while(true){
		            	int count=is.read(buffer);
		            	if(count==-1)
		            		break;
		            	else
		            		out.write(buffer,0,count);
		            }
		            is.close();
		            is=null;
		            conn.disconnect();
		            conn=null;
		            
		            byte responsebytes[]=out.toByteArray();
		            out.close();
		            out=null;
		            Log.d("DeliveredActivity",new String(responsebytes));
		            // Parsing also runs on this worker thread, and parseResponse posts its own
		            // result or error.
		            parseResponse(responsebytes);
				}
			}
		}
		catch(UnsupportedEncodingException uEx){
			// Each checked failure is sent to the UI thread as a -1 message carrying the
			// exception.
			Message msg=new Message();
			msg.what=-1;
			msg.obj=uEx;
			handler.sendMessage(msg);
		}
		catch(MalformedURLException muEx){
			Message msg=new Message();
			msg.what=-1;
			msg.obj=muEx;
			handler.sendMessage(msg);
		}
		catch(IOException ioEx){
			Message msg=new Message();
			msg.what=-1;
			msg.obj=ioEx;
			handler.sendMessage(msg);
		}//General Communication Failure
		finally{
			// On success the stream and connection were already nulled, so this only closes them
			// after an exception.
			try{
				if(is!=null)
					is.close();
				is=null;
				if(conn!=null)
					conn.disconnect();
				conn=null;
			}
			catch(IOException ioEx){}
		}
	}
    
    /**
     * Runs on the UI thread for messages from run and parseResponse; unknown codes are ignored and
     * still reported as handled.
     */
    public boolean handleMessage(Message msg){
    	boolean flag=true;    	
    	int code=msg.what;
    	Object data=msg.obj;
    	switch(code){
    		case PROGRESS_MESSAGE:
    			// The text is replaced, not added to.
    			progressDialog.setMessage(data.toString());
    		break;
    		case 2320://orders downloaded and parsed
    			// A successful load closes the spinner before the list is rebuilt from the posted
    			// array.
    			progressDialog.dismiss();
    			Order tempOrders[]=(Order[])data;
    			fillOrders(tempOrders);
    		break;
    		case -1://exception while downloading order changes
    			Throwable err=(Throwable)data;
    			String errMessage=err.getMessage();
    			// Falls back to toString when the message is null or blank, e.g. an exception with
    			// no message shows its class name.
    			if(errMessage==null||errMessage.trim().length()==0)
    				errMessage=err.toString();
    			// Cancelled rather than dismissed on error; either way the spinner closes before
    			// the error is shown.
    			progressDialog.cancel();
    			DriverCompleteUtility.showError(errMessage,this);
    		break;
    	}
    	return flag;
    }
    
    /**
     * A null array changes nothing; otherwise a new adapter replaces whatever the list showed.
     */
    private void fillOrders(Order orders[]){
    	if(orders!=null){
	    	int length=orders.length;
	    	Log.d("fillOrders","Orders length " + length);
	    	
	    	// An empty result still binds an empty adapter, which clears the old rows.
	    	if(length==0) {
	    		Toast.makeText(this, "No delivered orders found", Toast.LENGTH_LONG).show();
	    	}
	    	// Arrays.asList gives a fixed-size list backed by the array.
	    	List l=Arrays.asList(orders);
	    	adapter=new OrderAdapter(this,l);
	    	ListView mainListView=(ListView)findViewById(R.id.mainListView);
			mainListView.setAdapter(adapter);
    	}
    }
    
    /**
     * Parses the body as XML and collects one Order per order element.
     */
    public void parseResponse(byte responseBytes[]){
    	ByteArrayInputStream in=new ByteArrayInputStream(responseBytes);
    	try{
    		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
    		DocumentBuilder builder=factory.newDocumentBuilder();
    		Document doc = builder.parse(in);
    		in.close();
    		in=null;
    		ArrayList orderList=new ArrayList();
    		// getElementsByTagName matches order elements at any depth, in document order.
    		NodeList orderNodes=doc.getElementsByTagName("order");
    		int size=orderNodes.getLength();
    		for(int i=0;i<size;i++){
    			Node orderNode=orderNodes.item(i);
    			// Every order element must carry num, address and mapAddress attributes, because
    			// getNamedItem returns null for a missing one.
    			Node orderNumNode=orderNode.getAttributes().getNamedItem("num");
    			String ordernum=orderNumNode.getNodeValue();
    			Node addressNode=orderNode.getAttributes().getNamedItem("address");
    			String address=addressNode.getNodeValue();
    			Node mapAddressNode=orderNode.getAttributes().getNamedItem("mapAddress");
    			String mapAddress=mapAddressNode.getNodeValue();
    			
    			Order order=new Order();
    			order.setOrderAddress(address);
    			order.setOrderNumber(ordernum);
    			order.setMapAddress(mapAddress);
    			orderList.add(order);
    		}
    		Order tempOrders[]=new Order[orderList.size()];
    		orderList.toArray(tempOrders);
    		orderList=null;
    		
    		// Code 2320 tells handleMessage that the array is ready to be shown.
    		Message msg=new Message();
        	msg.what=2320;
        	msg.obj=tempOrders;
        	handler.sendMessage(msg);
        	tempOrders=null;
    	}
    	catch(ParserConfigurationException pEx){
    		// Parser setup, XML syntax and stream errors all reach the UI as -1 messages.
    		Message msg=new Message();
    		msg.what=-1;
    		msg.obj=pEx;
    		handler.sendMessage(msg);
    	}
    	catch(SAXException sEx){
    		Message msg=new Message();
    		msg.what=-1;
    		msg.obj=sEx;
    		handler.sendMessage(msg);
    	}
    	catch(IOException ioEx){
    		Message msg=new Message();
    		msg.what=-1;
    		msg.obj=ioEx;
    		handler.sendMessage(msg);
    	}
    	finally{
    		try{
    			if(in!=null)
    				in.close();
    			in=null;
    		}
    		catch(IOException ioEx){}
    	}
    }

}


//======this screen shows a list of delivered orders,
//======with associated options like Create Return Order, Capture POD and Signature etc======//
