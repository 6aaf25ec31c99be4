/*
 * Lets a user change the piece counts of an order's packages and send them to a web service. The
 * work runs in three network steps, each on a worker thread that reports back through a Handler on
 * the UI thread. On every resume, run fetches the package types and parseResponse stores their ids
 * in packList; on completion handleMessage starts OrderPackagesFetcher, which fetches the order's
 * packages, keeps those whose type id is in packList and shows them in a ListView through
 * OrderPackagesAdapter. Each row's quantity field writes straight into its OrderPackages item, and
 * saveItems joins ids and quantities into comma-separated lists that OrderPackageSerializer sends
 * before the screen closes. In all three steps message what -1 carries an error, PROGRESS_MESSAGE
 * a status text and 2320 completion, and all of them share the one progressDialog.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.FailedDispatchHandler;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.util.ResponseParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Acts as its own worker (Runnable), message handler (Callback) and XML parser for the
 * package-type step; the nested classes repeat the same pattern for the later steps.
 */
public class ChangePcsActivity extends Activity implements Runnable,Callback,ResponseParser, OnClickListener{
	/**
	 * Id passed to showDialog; the Activity calls onCreateDialog only the first time for this id
	 * and reuses that dialog afterwards, so every step shares one progressDialog.
	 */
	private static final int PROGRESS_DIALOG = 0;
	/**
	 * what code for status text updates; 100 stays clear of the -1 error code and the 2320
	 * completion code that every handler here also uses.
	 */
	private static final int PROGRESS_MESSAGE = 100;
	/**
	 * Package type ids from the first request, read by OrderPackagesFetcher.parseResponse as a
	 * filter; missing or invalid ids are stored as 0. A repeated id changes nothing for the
	 * filter, which stops at its first match.
	 */
	private ArrayList<Integer> packList = null;
	/**
	 * Created in onCreate on the UI thread, so messages sent from the worker thread are handled
	 * there.
	 */
	private Handler handler = null;
	/**
	 * Shared by all three steps, whose handlers update, cancel or dismiss it; it stays null until
	 * the first showDialog(PROGRESS_DIALOG).
	 */
	private ProgressDialog progressDialog = null;
	/**
	 * Null until the order's packages arrive; saveItems does nothing while it is null.
	 */
	private OrderPackagesAdapter adapter = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.changepcs);
		// Show the overflow menu even on devices with a hardware menu key
		try{
			// getActionBar may return null; the resulting exception lands in the empty catch,
			// which skips the menu-key change but not the rest of onCreate.
			getActionBar().setDisplayHomeAsUpEnabled(true);
			ViewConfiguration config = ViewConfiguration.get(this);
			// Setting this private ViewConfiguration flag to false makes the framework act as if
			// there were no hardware menu key; any reflection failure is swallowed and the screen
			// still opens.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null){
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}catch(Exception nsf){}
		this.handler = new Handler(this);
		packList = new ArrayList<Integer>();
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		// The preference font size is applied in dip units, the same way getView sizes every list
		// row.
		int fontSize = prefs.getFontSize();
		TextView textView = (TextView)findViewById(R.id.changePcsSaveButton);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);
		
		
		findViewById(R.id.changePcsSaveButton).setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, not only the first, so returning to the screen refetches both
		// lists and builds a new adapter; quantities typed earlier are replaced by the server's
		// values.
		fetchPackageList();
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.changepcsmenu,menu);
		return true;
	}

	/**
	 * The Up button and the back item both just finish; the save item and the save button share
	 * saveItems.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
		case R.id.changePcsScreenSaveMenu:
			saveItems();
			break;
		case R.id.changePcsScreenBackMenu:
			finish();
			break;
		default:
			retVal = super.onOptionsItemSelected(item);
			break;
		}
		return retVal;
	}
	
	
	public void onClick(View view) {
		int id = view.getId();
		switch(id){
		case R.id.changePcsSaveButton:
			saveItems();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Only PROGRESS_DIALOG is handled and other ids return null. The spinner can't be cancelled by
	 * the user, so it goes away only when a handler message cancels or dismisses it.
	 */
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		switch(id){
		case PROGRESS_DIALOG:
			if(progressDialog != null){
				progressDialog = null;
			}
			dialog = new ProgressDialog(this);
			dialog.setCancelable(false);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("Please wait...");
			progressDialog = dialog;
			break;
		}
		return dialog;
	}
	
	/**
	 * The spinner is shown before the worker starts, so progressDialog exists by the time the
	 * first message arrives.
	 */
	private void fetchPackageList(){
		showDialog(PROGRESS_DIALOG);
		Thread thread = new Thread(this);
		thread.start();
	}
	
	
	
	/**
	 * Runs off the UI thread and reaches the UI only through handler messages. It fetches the
	 * package types as XML; a status other than 200 becomes an IOException and, like the other
	 * failures, reaches handleMessage as what -1.
	 */
	public void run() {
		HttpURLConnection conn = null;
		InputStream is = null;
		try{
			PreferenceSerializer serializer = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = serializer.getApplicationPreferences();
			if(prefs == null){
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch application preferences");
				handler.sendMessage(msg);
			}else{
				String webServiceURL = prefs.getWebServiceURL();
				if(webServiceURL == null || webServiceURL.trim().length() == 0){
					Message msg = new Message();
					msg.what = -1;
					msg.obj = new Exception("Unable to fetch web service url");
					handler.sendMessage(msg);
				}else{
					// The command is the only query parameter appended to the stored service URL.
					String packageURL = webServiceURL + "?command=getpackagetypes";
					URL url = new URL(packageURL);
					   conn = (HttpURLConnection)url.openConnection();
					   conn.setRequestProperty("IF-Modified-Since","05april 2005 15:17:19 GMT");
					   conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
					   conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					   conn.setRequestProperty("Content-Language", "en-CA");
					   conn.setRequestProperty("Accept", "text/xml");
					   // Both timeouts are 20 s here, unlike the five-minute connect timeout of
					   // the two later requests.
					   conn.setConnectTimeout(20000);
					   conn.setReadTimeout(20000);
					   Log.d("ChangePcsActivity", "Opening url: " + packageURL);
					   // getResponseCode sends the request; only 200 leads on to reading the body.
					   int rc = conn.getResponseCode();
					   if(rc != HttpURLConnection.HTTP_OK){
						   throw new IOException("HTTP Communication Error, ChangePcsActivity.run: " + rc);
					   }else{
						   // Tells the dialog that the body is now being read.
						   Message msg = new Message();
						   msg.what = PROGRESS_MESSAGE;
						   msg.obj = "Receiving data from server";
						   handler.sendMessage(msg);
						   ByteArrayOutputStream out = new ByteArrayOutputStream();
						   byte[] buffer = new byte[1024];
						   int i = 0;
						   is = conn.getInputStream();
						   // Copies the body 1024 bytes at a time until read returns -1 at end of
						   // stream.
						   while((i = is.read(buffer)) != -1){
							   out.write(buffer, 0, i);
						   }
						   // Closing and nulling here keeps the finally block from closing the
						   // stream and connection a second time.
						   is.close();
						   is = null;
						   conn.disconnect();
						   conn = null;
						   byte[] responseBytes = out.toByteArray();
						   out.close();
						   Log.d("ChangePcsActivity", new String(responseBytes));
						   // Parsing runs on this same worker thread and sends its own completion
						   // or error message.
						   parseResponse(responseBytes);
						   
					   }
				}
			}
		}catch(UnsupportedEncodingException use){
			// UnsupportedEncodingException and MalformedURLException are subclasses of
			// IOException, so they have to be caught before it; all three end in the same -1
			// message.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = use;
			handler.sendMessage(msg);
		}
		catch(MalformedURLException mue){
			Message msg = new Message();
			msg.what = -1;
			msg.obj = mue;
			handler.sendMessage(msg);
		}catch(IOException ioe){
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ioe;
			handler.sendMessage(msg);
		}
		finally{
			// Only finds open resources when an exception skipped the early close above.
			try{
				if(is != null){
				   is.close();	
				}
				if(conn != null) conn.disconnect();
			   }catch(IOException ioe){;}
		   }
	}
	
	
	
	
	
	
	/**
	 * Runs on the UI thread. -1 cancels the spinner and shows the error text, falling back to
	 * toString when the message is blank; PROGRESS_MESSAGE replaces the dialog text; 2320
	 * dismisses the spinner and starts the second request. Every code, known or not, is reported
	 * as handled.
	 */
	public boolean handleMessage(Message msg) {
		int code = msg.what;
		Object data = msg.obj;
		switch(code){
		case -1:
			Throwable err = (Throwable)data;
			String errMessage = err.getMessage();
			if(errMessage == null || errMessage.trim().length() == 0){
				errMessage = err.toString();
			}
			progressDialog.cancel();
			DriverCompleteUtility.showError(errMessage, this);
			break;
		case PROGRESS_MESSAGE:
			progressDialog.setMessage(data.toString());
			break;
		// The fetcher starts only after parsing has finished, so packList is complete when the
		// fetcher reads it.
		case 2320:
			progressDialog.dismiss();
			OrderPackagesFetcher fetcher = new OrderPackagesFetcher(this);
			fetcher.startFetcher();
			break;
		}
		return true;
	}
	
	
	/**
	 * Reads the direct children of the first response element. Only children named package,
	 * ignoring case and surrounding spaces, add an entry to packList; text and whitespace nodes
	 * are named #text and are skipped.
	 */
	public void parseResponse(byte[] responseBytes) {
		ByteArrayInputStream in = new ByteArrayInputStream(responseBytes);
		try{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder  builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
		    in.close();
		    in = null;
		    NodeList responseNodeList = doc.getElementsByTagName("response");
		    // A document with no response element, or with an empty one, is reported as an
		    // IOException and ends in the -1 error path.
		    if(responseNodeList == null || responseNodeList.getLength() == 0) throw new IOException("responseNodeList is null or zero length");
		    Node responseNode = responseNodeList.item(0);
		    if(responseNode == null) throw new IOException("responseNode is null"); 
		    NodeList kids = responseNode.getChildNodes();
		    if(kids == null || kids.getLength() == 0) throw new IOException("responseNode has no child nodes"); 
		    int size = kids.getLength();
		    for(int index = 0; index < size; index++){
		    	Node kid = kids.item(index);
		    	String nodeName = kid.getNodeName();
		    	if(nodeName != null && !(nodeName.trim().length() == 0)){
		    		if(nodeName.trim().equalsIgnoreCase("package")){
		    			Node idAttribute = kid.getAttributes().getNamedItem("id");
		    			if(idAttribute != null){
		    				String idValue = idAttribute.getNodeValue();
		    				Log.d("ChangePcsActivity_parseResponse","idValue: " + idValue);
		    				// Example: id="7" adds 7, while id="abc", id="" or no id attribute
		    				// adds 0. The value is parsed without trimming, so id=" 7" also adds
		    				// 0.
		    				int id = 0;
		    				if(idValue != null && (idValue.trim().length() > 0)){
		    					try{
		    						id = new Integer(idValue);
		    					}catch(NumberFormatException nfe){
		    						id = 0;
		    					}
		    				}else{
		    					id = 0;
		    				}
		    				packList.add(id);
		    			}else{
		    				packList.add(0);
		    			}
		    	    }
		    	}
		    }
		   
		    // Sent with no payload, since handleMessage only needs the signal.
		    Message msg = new Message();
			msg.what = 2320;
			handler.sendMessage(msg);
		    
		}catch(ParserConfigurationException pce){
			Message msg = new Message();
			msg.what = -1;
			msg.obj = pce;
			handler.sendMessage(msg);
		}catch(SAXException se){
			Message msg = new Message();
			msg.what = -1;
			msg.obj = se;
			handler.sendMessage(msg);
		}catch(IOException ie){
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ie;
			handler.sendMessage(msg);
		}finally{
			try{
			  if(in != null) in.close();
			 }catch(IOException ioe){;}
		  }
	}

	/**
	 * One row of the list: the type id as text, the description shown, and the quantity edited in
	 * the row. Only the fetcher's parseResponse creates these, and afterwards only the row's
	 * TextWatcher changes the quantity.
	 */
	static class OrderPackages implements Serializable{
		private static final long serialVersionUID = 4848192329412149503L;
		private String packageID = null;
		private String packageDescription = null;
		private OrderPackages(){}
		private void setPackageDescription(String packageDescription) {
			this.packageDescription = packageDescription;
		}
		private String getPackageDescription() {
			return packageDescription;
		}
		
		private int packageQty = 0;
		final void setPackageQty(int packageQty) {
			this.packageQty = packageQty;
		}
		private int getPackageQty() {
			return packageQty;
		}
		private void setPackageID(String packageID) {
			this.packageID = packageID;
		}
		private String getPackageID() {
			return packageID;
		}
	}
	
	/**
	 * Binds each OrderPackages item to a row with a description label and a quantity field. The
	 * list passed in is the one ArrayAdapter serves through getItem, so getCount and getItem
	 * agree.
	 */
	static class OrderPackagesAdapter extends ArrayAdapter<OrderPackages>{
		private LayoutInflater inflater = null;
		private Context ctx = null;
		private List<OrderPackages> list = null;
		public OrderPackagesAdapter(Context ctx, List<OrderPackages> list) {
			super(ctx, R.layout.changepcsitems, R.id.changePcsItemsPackageDescription, list);
			this.ctx = ctx;
			this.list = list;
			this.inflater = LayoutInflater.from(ctx);
		}		
		/**
		 * Giving every position its own view type means a recycled row is only handed back for the
		 * same position, so its one TextWatcher writes to the same item.
		 */
		public int getViewTypeCount(){
			// ListView requires at least one view type
			return Math.max(1, this.list.size());
		}
		/**
		 * Each position is its own view type; see getViewTypeCount.
		 */
		public int getItemViewType(int position){
		      return position;
		}
		public int getCount(){
			return this.list.size();
		}
		
	    /**
	     * Reuses the row's holder when convertView is recycled, refills both views from the item
	     * and replaces the quantity watcher with one bound to this position's item. Preferences
	     * are read on every call, so a font size change shows as rows are redrawn.
	     */
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	final OrderPackages packs =  getItem(position);
			PreferenceSerializer pref = new PreferenceSerializer(ctx);
			DriverCompletePreferences prefs = pref.getApplicationPreferences();
			int fontSize = prefs.getFontSize();
	    	TextView changePcsItemsPackageDescription = null;
	        EditText changePcsItemsPackageOrderQty = null;
	    	if(convertView == null){
		        convertView = inflater.inflate(R.layout.changepcsitems, null);
		        changePcsItemsPackageDescription = (TextView)convertView.findViewById(R.id.changePcsItemsPackageDescription);
		        changePcsItemsPackageOrderQty = (EditText)convertView.findViewById(R.id.changePcsItemsPackageOrderQty);
		        convertView.setTag(new OrderPackagesHolder(changePcsItemsPackageDescription,
		                                                   changePcsItemsPackageOrderQty));
	        }else{
	        	OrderPackagesHolder holder = (OrderPackagesHolder)convertView.getTag();
	        	changePcsItemsPackageDescription = holder.getTextView();
	        	changePcsItemsPackageOrderQty = holder.getEditText();
	        }
	        // The watcher of an earlier getView on this row goes first, so each row keeps only one.
	        changePcsItemsPackageOrderQty.removeTextChangedListener((TextWatcher)changePcsItemsPackageOrderQty.getTag());
	        changePcsItemsPackageDescription.setText(packs.getPackageDescription());
	        // The text is set while no watcher is attached, so filling the field doesn't call
	        // afterTextChanged and can't overwrite any item's quantity.
	        changePcsItemsPackageOrderQty.setText("" + packs.getPackageQty());
	        changePcsItemsPackageDescription.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);
	        changePcsItemsPackageOrderQty.setTextSize(TypedValue.COMPLEX_UNIT_DIP,fontSize);
	        TextWatcher watcher = new TextWatcher() {
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				// Every edit writes straight into the item, so saveItems reads the typed values
				// with no extra step. Empty or non-numeric text counts as 0: "12" stores 12, ""
				// and "1a" store 0, and a number beyond int range also stores 0.
				public void afterTextChanged(Editable value) {
					String qty = value.toString();
					int qtyNumber = 0;
					if(qty != null && !(qty.trim().length() == 0)){
						try{
							qtyNumber = Integer.parseInt(qty);
						}catch(NumberFormatException nfe){
							qtyNumber = 0;
						}
					}
					packs.setPackageQty(qtyNumber);
				}
				
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
			};
	        // The watcher is kept in the field's tag so the next getView for this row can remove
	        // it.
	        changePcsItemsPackageOrderQty.setTag(watcher);
	        changePcsItemsPackageOrderQty.addTextChangedListener(watcher);
	        return convertView;
	    }
	}
	/**
	 * Caches a row's two child views in the row's tag so recycled rows skip findViewById.
	 */
	private static class OrderPackagesHolder{
		private TextView changePcsItemsPackageDescription = null;
		private EditText changePcsItemsPackageOrderQty = null;
		private OrderPackagesHolder(TextView changePcsItemsPackageDescription,
				                    EditText changePcsItemsPackageOrderQty){
			this.changePcsItemsPackageDescription = changePcsItemsPackageDescription;
			this.changePcsItemsPackageOrderQty = changePcsItemsPackageOrderQty;
		}
		private TextView getTextView(){
			return changePcsItemsPackageDescription;
		}
		private EditText getEditText(){
			return changePcsItemsPackageOrderQty;
		}
	}	
	/**
	 * Second step: loads the order's packages once the package types are known. Its Handler is
	 * created on the UI thread inside the activity's handleMessage, so its callbacks run there and
	 * may touch the activity's views and fields.
	 */
	private static class OrderPackagesFetcher implements Runnable,Callback,ResponseParser{
		private ChangePcsActivity act = null;
		private Handler handler = null;
		private OrderPackagesFetcher(ChangePcsActivity act){
			this.act = act;
			handler = new Handler(this);
		}
		/**
		 * Reuses the activity's managed dialog: showDialog brings back the same progressDialog
		 * that the first step dismissed.
		 */
		private void startFetcher(){
			act.showDialog(PROGRESS_DIALOG);
			Thread thread = new Thread(this);
			thread.start();
		}
		public void run() {
			// The order number comes from the extra the activity was started with.
			Intent intent = act.getIntent();
			String orderNo = intent.getStringExtra("com.pelvenia.mitgun.changepcsordernumber");
			HttpURLConnection conn = null;
			InputStream is = null;
			try{
				PreferenceSerializer serializer = new PreferenceSerializer(act);
				DriverCompletePreferences prefs = serializer.getApplicationPreferences();
				if(prefs == null){
					Message msg = new Message();
					msg.what = -1;
					msg.obj = new Exception("Unable to fetch application preferences");
					handler.sendMessage(msg);
				}else{
					String webServiceURL = prefs.getWebServiceURL();
					if(webServiceURL == null || webServiceURL.trim().length() == 0){
						Message msg = new Message();
						msg.what = -1;
						msg.obj = new Exception("Unable to fetch web service url");
						handler.sendMessage(msg);
					}else{
						// URL-encoded before appending; for example, an order number with a space,
						// such as A 12, is sent as A+12.
						String packageURL = webServiceURL + "?command=getorderpackagedetails" +
						                    "&ordernum="+URLEncoder.encode(orderNo,"UTF-8");
						URL url = new URL(packageURL);
						   conn = (HttpURLConnection)url.openConnection();
						   conn.setRequestProperty("IF-Modified-Since","05april 2005 15:17:19 GMT");
						   conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
						   conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						   conn.setRequestProperty("Content-Language", "en-CA");
						   conn.setRequestProperty("Accept", "text/xml");
						   // 300000 ms is five minutes to connect; each read waits 20 s at most.
						   conn.setConnectTimeout(300000);
						   conn.setReadTimeout(20000);
						   Log.d("OrderPackagesFetcher", "Opening url: " + packageURL);
						   int rc = conn.getResponseCode();
						   if(rc != HttpURLConnection.HTTP_OK){
							   throw new IOException("HTTP Communication Error,OrderPackagesFetcher.run: " + rc);
						   }else{
							   Message msg = new Message();
							   msg.what = PROGRESS_MESSAGE;
							   msg.obj = "Receiving data from server";
							   handler.sendMessage(msg);
							   ByteArrayOutputStream out = new ByteArrayOutputStream();
							   byte[] buffer = new byte[1024];
							   int i = 0;
							   is = conn.getInputStream();
							   while((i = is.read(buffer)) != -1){
								   out.write(buffer, 0, i);
							   }
							   is.close();
							   is = null;
							   conn.disconnect();
							   conn = null;
							   byte[] responseBytes = out.toByteArray();
							   out.close();
							   Log.d("OrderPackagesFetcher", new String(responseBytes));
							   parseResponse(responseBytes);
						   }
					}
				}
			}catch(UnsupportedEncodingException use){
				Message msg = new Message();
				msg.what = -1;
				msg.obj = use;
				handler.sendMessage(msg);
			}
			catch(MalformedURLException mue){
				Message msg = new Message();
				msg.what = -1;
				msg.obj = mue;
				handler.sendMessage(msg);
			}catch(IOException ioe){
				Message msg = new Message();
				msg.what = -1;
				msg.obj = ioe;
				handler.sendMessage(msg);
			}
			finally{
				try{
				if(is != null){
				   is.close();	
				}
				if(conn != null) conn.disconnect();
			   }catch(IOException ioe){;}
		   }
		}
		/**
		 * Uses the same codes as the activity's handleMessage. Here 2320 carries the filtered
		 * list, which becomes a new adapter on the main ListView and replaces any earlier one.
		 */
		public boolean handleMessage(Message msg) {
			int code = msg.what;
			Object data = msg.obj;
			switch(code){
			case -1:
				Throwable err = (Throwable)data;
				String errMessage = err.getMessage();
				if(errMessage == null || errMessage.trim().length() == 0){
					errMessage = err.toString();
				}
				act.progressDialog.cancel();
				DriverCompleteUtility.showError(errMessage, act);
				break;
			case PROGRESS_MESSAGE:
				act.progressDialog.setMessage(data.toString());
				break;
			case 2320:
				act.progressDialog.dismiss();
				@SuppressWarnings("unchecked")
				ArrayList<OrderPackages> packages = (ArrayList<OrderPackages>)data;
				act.adapter = new OrderPackagesAdapter(act, packages);
				ListView changePcsScreenMainList = (ListView)act.findViewById(R.id.changePcsScreenMainList);
				changePcsScreenMainList.setAdapter(act.adapter);
				break;
			}
			return true;
		}
		/**
		 * Builds one OrderPackages for each package child of the first response element. A package
		 * lacking a non-blank typeid, qty or description aborts the whole parse with an
		 * IOException, so one bad entry shows an error and no list at all.
		 */
		public void parseResponse(byte[] responseBytes) {
			ByteArrayInputStream in = new ByteArrayInputStream(responseBytes);
			try{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder  builder = factory.newDocumentBuilder();
				Document doc = builder.parse(in);
			    in.close();
			    in = null;
			    NodeList responseNodeList = doc.getElementsByTagName("response");
			    if(responseNodeList == null || responseNodeList.getLength() == 0) throw new IOException("responseNodeList is null or zero length");
			    Node responseNode = responseNodeList.item(0);
			    if(responseNode == null) throw new IOException("responseNode is null"); 
			    NodeList kids = responseNode.getChildNodes();
			    if(kids == null || kids.getLength() == 0) throw new IOException("responseNode has no child nodes"); 
			    int size = kids.getLength();
			    ArrayList<OrderPackages> packages = new ArrayList<OrderPackages>();
			    for(int index = 0; index < size; index++){
			    	Node kid = kids.item(index);
			    	String nodeName = kid.getNodeName();
			    	if(nodeName != null && !(nodeName.trim().length() == 0)){
			    		if(nodeName.trim().equalsIgnoreCase("package")){
			    			Node typeidAttribute = kid.getAttributes().getNamedItem("typeid");
			    			if(typeidAttribute == null) throw new IOException("typeidAttribute is null");
			    			String typeidValue = typeidAttribute.getNodeValue();
			    			if(typeidValue == null || (typeidValue.trim().length() == 0)) throw new IOException("typeid is " + typeidValue);
			    			Node qtyAttribute = kid.getAttributes().getNamedItem("qty");
			    			if(qtyAttribute == null) throw new IOException("qtyAttribute is null");
			    			String qtyValue = qtyAttribute.getNodeValue();
			    			if(qtyValue == null || (qtyValue.trim().length() == 0)) throw new IOException("qty is " + qtyValue);
			    			Node descriptionAttribute = kid.getAttributes().getNamedItem("description");
			    			if(descriptionAttribute == null) throw new IOException("descriptionAttribute is null");
			    			String descriptionValue = descriptionAttribute.getNodeValue();
			    			if(descriptionValue == null || (descriptionValue.trim().length() == 0)) throw new IOException("description is " + descriptionValue);
			    			// If either number fails to parse, both fall back to 0: typeid="5"
			    			// with qty="x" gives typeid 0 and qty 0, and that entry is kept only
			    			// if packList holds 0.
			    			int typeid = 0;
			    			int qty = 0;
			    			try{
			    			  typeid = Integer.parseInt(typeidValue);
			    			  qty = Integer.parseInt(qtyValue); 
			    			}catch(NumberFormatException nfe){
			    				typeid = 0;
			    				qty = 0;
			    			}
			    			// Keeps the entry only when its type id is in packList, and the break
			    			// adds it once even if packList repeats the id. Example: packList [2,
			    			// 5] keeps typeid 5 and drops typeid 9.
			    			for(int id : act.packList){
			    				if(id == typeid){
			    					OrderPackages pack = new OrderPackages();
			    					pack.setPackageDescription(descriptionValue);
			    					pack.setPackageQty(qty);
			    					pack.setPackageID(typeid + "");
			    					packages.add(pack);
			    					break;
			    				}
			    			}
			    	    }
			    	}
			    }
			    // An empty list is still sent as success; the adapter then shows no rows and
			    // saveItems does nothing.
			    Message msg = new Message();
				msg.what = 2320;
				msg.obj = packages;
				handler.sendMessage(msg);
			}catch(ParserConfigurationException pce){
				Message msg = new Message();
				msg.what = -1;
				msg.obj = pce;
				handler.sendMessage(msg);
			}catch(SAXException se){
				Message msg = new Message();
				msg.what = -1;
				msg.obj = se;
				handler.sendMessage(msg);
			}catch(IOException ie){
				Message msg = new Message();
				msg.what = -1;
				msg.obj = ie;
				handler.sendMessage(msg);
			}finally{
				try{
				  if(in != null) in.close();
				 }catch(IOException ioe){;}
			  }
			
		}
		
	}
	/**
	 * Does nothing until the adapter exists and has rows. It builds two comma-separated lists in
	 * row order, so the n-th id pairs with the n-th quantity: rows (3, qty 2) and (5, qty 0) give
	 * "3,5" and "2,0".
	 */
	private void saveItems(){
		if(adapter != null){
			int count = adapter.getCount();
			if(count != 0){
				String packageIDS = "";
				String pcs = "";
				for(int index = 0; index < count; index++){
					OrderPackages pack = adapter.getItem(index);
					String packID = pack.getPackageID();
					int qty = pack.getPackageQty();
					String description = pack.getPackageDescription();
					packageIDS += packID + ",";
					pcs += qty + ",";
					Log.d("ChangePcsActivity_saveItems","packID: " + packID + " , qty: " + qty + " , description: " + description);
				}
				// Each item appended a trailing comma; this strips the last one, so "3,5," becomes
				// "3,5".
				if(!packageIDS.equals("")){
					packageIDS = packageIDS.substring(0, packageIDS.length() - 1);
				}
				if(!pcs.equals("")){
					pcs = pcs.substring(0, pcs.length() - 1);
				}
				
				// Copied into finals so the local class below can capture them.
				final String packTypes = packageIDS;
				final String quantities = pcs;
				Intent intent = getIntent();
				final String orderNo = intent.getStringExtra("com.pelvenia.mitgun.changepcsordernumber");
				// Third step: sends the edited counts and then closes the screen. It is built in
				// saveItems on the UI thread, so its Handler runs there.
				class OrderPackageSerializer implements Runnable,Callback{
					private ChangePcsActivity act = null;
					private Handler handler = null;
					OrderPackageSerializer(ChangePcsActivity act){
						this.act = act;
						handler = new Handler(this);
					}
					/**
					 * showDialog runs first so that progressDialog exists before its message is
					 * set.
					 */
					private void postChanges(){
						act.showDialog(PROGRESS_DIALOG);
						act.progressDialog.setMessage("Saving package details, please wait...");
						Thread thread = new Thread(this);
						thread.start();
						
					}
					public void run() {
						HttpURLConnection conn = null;
						// packageURL is declared outside the try so the IOException handler can
						// record the request it attempted.
						InputStream is = null;String packageURL = null;
						try{
							PreferenceSerializer serializer = new PreferenceSerializer(act);
							DriverCompletePreferences prefs = serializer.getApplicationPreferences();
							if(prefs == null){
								Message msg = new Message();
								msg.what = -1;
								msg.obj = new Exception("Unable to fetch application preferences");
								handler.sendMessage(msg);
							}else{
								String webServiceURL = prefs.getWebServiceURL();
								if(webServiceURL == null || webServiceURL.trim().length() == 0){
									Message msg = new Message();
									msg.what = -1;
									msg.obj = new Exception("Unable to fetch web service url");
									handler.sendMessage(msg);
								}else{
									// Every value is URL-encoded, so ids "3,5" go out as
									// packagetype=3%2C5. The driver number comes from the stored
									// login credentials, read through the enclosing activity's
									// application context.
									packageURL =  webServiceURL + "?command=changepcs" +
									                               "&drivernum="+URLEncoder.encode(DriverCompleteSession.getUserLoginCredentials(getApplicationContext()).getDriverNo(),"UTF-8") +
									                               "&ordernum="+URLEncoder.encode(orderNo,"UTF-8") +
									                               "&packagetype="+URLEncoder.encode(packTypes,"UTF-8") +
									                               "&pcs="+URLEncoder.encode(quantities,"UTF-8");
									URL url = new URL(packageURL);
									   conn = (HttpURLConnection)url.openConnection();
									   conn.setRequestProperty("IF-Modified-Since","05april 2005 15:17:19 GMT");
									   conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
									   conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
									   conn.setRequestProperty("Content-Language", "en-CA");
									   conn.setRequestProperty("Accept", "text/xml");
									   conn.setConnectTimeout(300000);
									   conn.setReadTimeout(20000);
									   Log.d("OrderPackageSerializer", "Opening url: " + packageURL);
									   int rc = conn.getResponseCode();
									   if(rc != HttpURLConnection.HTTP_OK){
										   throw new IOException("HTTP Communication Error OrderPackageSerializer.run: " + rc);
									   }else{
										   Message msg = new Message();
										   msg.what = PROGRESS_MESSAGE;
										   msg.obj = "Receiving data from server";
										   handler.sendMessage(msg);
										   ByteArrayOutputStream out = new ByteArrayOutputStream();
										   byte[] buffer = new byte[1024];
										   int i = 0;
										   is = conn.getInputStream();
										   while((i = is.read(buffer)) != -1){
											   out.write(buffer, 0, i);
										   }
										   is.close();
										   is = null;
										   conn.disconnect();
										   conn = null;
										   byte[] responseBytes = out.toByteArray();
										   out.close();
										   Log.d("OrderPackageSerializer", new String(responseBytes));
										   parseResponse(responseBytes, packageURL);
										   
									   }
								}
							}
						}catch(UnsupportedEncodingException use){
							Message msg = new Message();
							msg.what = -1;
							msg.obj = use;
							handler.sendMessage(msg);
						}
						catch(MalformedURLException mue){
							Message msg = new Message();
							msg.what = -1;
							msg.obj = mue;
							handler.sendMessage(msg);
						}catch(IOException ioe){
							// A network or HTTP failure is recorded through FailedDispatchHandler
							// under CHANGE_PCS with the full request URL. The screen then closes
							// through the 2320 path, as on success, and no error is shown.
							FailedDispatchHandler.FailedDispatch dispatch = new FailedDispatchHandler.FailedDispatch(packageURL, null,
									                                     "CHANGE_PCS", handler);
							FailedDispatchHandler fdHandler = new FailedDispatchHandler(act);
							fdHandler.serialize(dispatch);
							
							Message msg = new Message();
							msg.what = 2320;
							msg.obj = ioe;
							handler.sendMessage(msg);
						}
						finally{
							try{
							if(is != null){
							   is.close();	
							}
							if(conn != null) conn.disconnect();
						   }catch(IOException ioe){;}
					   }
					}
					/**
					 * Uses the same codes as the other handlers, but 2320 closes the activity; the
					 * exception that run may attach to 2320 is not read.
					 */
					public boolean handleMessage(Message msg) {
						int code = msg.what;
						Object data = msg.obj;
						switch(code){
						case -1:
							Throwable err = (Throwable)data;
							String errMessage = err.getMessage();
							if(errMessage == null || errMessage.trim().length() == 0){
								errMessage = err.toString();
							}
							progressDialog.cancel();
							DriverCompleteUtility.showError(errMessage, act);
							break;
						case PROGRESS_MESSAGE:
							progressDialog.setMessage(data.toString());
							break;
						case 2320:
							progressDialog.dismiss();
							act.finish();
							break;
						}
						return true;
					}
					/**
					 * Success needs a response element whose description attribute is present and
					 * not blank. A description of FAILED, ignoring case and surrounding spaces,
					 * means the driver lacks rights.
					 */
					public void parseResponse(byte[] responseBytes, String packageURL) {
						ByteArrayInputStream in = new ByteArrayInputStream(responseBytes);
						try{
							DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
							DocumentBuilder  builder = factory.newDocumentBuilder();
							Document doc = builder.parse(in);
						    in.close();
						    in = null;
						    NodeList responseNodeList = doc.getElementsByTagName("response");
						    if(responseNodeList == null || responseNodeList.getLength() == 0) throw new IOException("responseNodeList is null or zero length");
						    Node responseNode = responseNodeList.item(0);
						    if(responseNode == null) throw new IOException("responseNode is null"); 
						    Node descriptionNode = responseNode.getAttributes().getNamedItem("description");
						    if(descriptionNode == null) throw new IOException("descriptionNode is null");
						    String description = descriptionNode.getNodeValue();
						    if(description == null || (description.trim().length() == 0)) throw new IOException("description is " + description);
						    description = description.trim();
						    if(description.equalsIgnoreCase("FAILED")){
						    	// The catch below recognises this case by comparing this exact
						    	// text, so the two strings must stay identical.
						    	throw new IOException("No rights.\nYou dont have sufficient rights to change the pcs of an order");
						    }
						    Message msg = new Message();
							msg.what = 2320;
							handler.sendMessage(msg);
						    
						}catch(ParserConfigurationException pce){
							Message msg = new Message();
							msg.what = -1;
							msg.obj = pce;
							handler.sendMessage(msg);
						}catch(SAXException se){
							Message msg = new Message();
							msg.what = -1;
							msg.obj = se;
							handler.sendMessage(msg);
						}catch(IOException ie){
							// A rights failure shows the error and keeps the screen open. Any
							// other IOException, such as a missing description, is recorded for
							// CHANGE_PCS and closes the screen, while the parser errors above only
							// show the error.
							Message msg = new Message();
							String m = ie.getMessage();
							if(!m.equalsIgnoreCase("No rights.\nYou dont have sufficient rights to change the pcs of an order")){
								FailedDispatchHandler.FailedDispatch dispatch = new FailedDispatchHandler.FailedDispatch(packageURL, null,
                                        "CHANGE_PCS", handler);
								FailedDispatchHandler fdHandler = new FailedDispatchHandler(act);
								fdHandler.serialize(dispatch);
								msg.what = 2320;
							}else{
								msg.what = -1;
							}
							msg.obj = ie;
							handler.sendMessage(msg);
						}finally{
							try{
							  if(in != null) in.close();
							 }catch(IOException ioe){;}
						  }
					}
					

				}
				
				// Created here on the UI thread so that its Handler delivers the worker's messages
				// back to this thread.
				OrderPackageSerializer serializer = new OrderPackageSerializer(this);
				serializer.postChanges();
			}
		}
	}
}
