/*
 * Sends a pickup-arrival notice for one order to the configured web service on a background thread
 * and reports the outcome on the thread that called execute. execute binds a Handler to the
 * caller's looper and starts run, which builds the request URL from the stored service URL, the
 * logged-in driver's number and the order number. run then reads the whole reply and passes it to
 * parseResponse, which posts success (2320) or an error (-1) based on the reply's code attribute.
 * A network or HTTP failure is stored through FailedDispatchHandler for a later resend, and
 * handleMessage turns the posted codes into a toast or an error display.
 */
package com.pelvenia.mitgun.webservice;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.pelvenia.mitgun.DispatchedActivity;
import com.pelvenia.mitgun.DispatchedDetailsActivity;
import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.FailedDispatchHandler;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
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

public class pickupArrivalService implements Runnable, Handler.Callback {
	private Activity act = null;
	private String orderNo = null ;
	/**
	 * Stays null until execute runs, and run posts every result through it, so run must only be
	 * started by execute.
	 */
	private Handler handler = null ;
	private final int PROGRESS_MESSAGE = 100 ;
	public pickupArrivalService(DispatchedActivity act,String orderNo){
		this.act = act ;
		this.orderNo = orderNo ;
	}
	
	public pickupArrivalService(DispatchedDetailsActivity act,String orderNo){
		this.act = act ;
		this.orderNo = orderNo ;
	}
	
	/**
	 * new Handler(this) binds to the calling thread's Looper, so execute must be called on a
	 * thread that has one, such as the UI thread. Each call starts a new thread and replaces the
	 * handler.
	 */
	public void execute(){
		handler = new Handler(this);
		Thread thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void run() {
		HttpURLConnection conn = null ;
		String requestURL = null;
		InputStream is = null ;
		try {
			// A missing preference set or a blank service URL is reported as -1, and nothing is
			// sent or queued.
			DriverCompletePreferences appPreferences = new PreferenceSerializer(act).getApplicationPreferences();
			if(appPreferences == null){
				Message msg = new Message();
				msg.what = -1 ;
				msg.obj = new Exception("Unable to fetch application preferences");
				handler.sendMessage(msg);
				return ;
			}
			
			String baseURL = appPreferences.getWebServiceURL();
			if(baseURL == null || baseURL.trim().length() ==0){
				Message msg = new Message();
				msg.what = -1 ;
				msg.obj = new Exception("Unable to fetch web service url");
				handler.sendMessage(msg);
				return ;
			}

			String drivernum = DriverCompleteSession.getUserLoginCredentials(act).getDriverNo() ;
			// For example, driver "7" and order "A 1" give baseURL +
			// "?command=pickuparrival&drivernum=7&ordernum=A+1", because URLEncoder turns a space
			// into "+".
			requestURL = baseURL+"?" +
					"command=pickuparrival" 
					+"&drivernum=" + URLEncoder.encode(drivernum, "UTF-8") +
					"&ordernum=" + URLEncoder.encode(orderNo, "UTF-8");
			
			
			URL url = new URL(requestURL);
			conn = (HttpURLConnection)url.openConnection();
			conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
			conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-CA");
			conn.setRequestProperty("Accept", "text/xml");
			// A connect or read taking more than 20 seconds raises an IOException, which sends the
			// request to the retry branch below.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			
		    
		    Log.d("pickupArrivalService" , "Opening url: " + requestURL);

			// Any status other than 200 becomes the IOException at the else branch, so the request
			// is queued for a resend.
			int resCode = conn.getResponseCode();
			if (resCode == HttpURLConnection.HTTP_OK){
				Message msg = new Message();
				msg.what = PROGRESS_MESSAGE ;
				msg.obj = "Receiving data from server" ;
				handler.sendMessage(msg);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] byteBuffer=new byte[1024];
				int bytesRead=-1;
				
				is = conn.getInputStream();
				while((bytesRead=is.read(byteBuffer))!= -1){
					baos.write(byteBuffer,0,bytesRead);
				}
				
				// Both are closed and nulled here so the finally block does not close them a
				// second time.
				is.close();
				is = null ;
				conn.disconnect();
				conn = null ;
				
				byte[] data = baos.toByteArray();
				baos.close(); 
				
				
				Log.d("pickupArrivalService", new String(data));
				
					
					
				// parseResponse catches its own failures, so an error in the reply is never queued
				// for a resend.
				parseResponse(data,requestURL);
				
				
				
				
			
				}else{
					throw new IOException("HTTP Communication Error, pickupArrivalService: " + resCode);
			}
			
		
		
		} catch(UnsupportedEncodingException e) {
			
			// Encoding and URL errors are reported as -1 without being queued.
			Message msg = new Message();
			msg.what = -1 ;
			msg.obj = e;
			handler.sendMessage(msg);
			return ;
		} catch(MalformedURLException e) {
			Message msg = new Message();
			msg.what = -1 ;
			msg.obj = e;
			handler.sendMessage(msg);
			return ;
		}
		catch (IOException e) {
			
			
			// keep the request so it can be sent again later
			FailedDispatchHandler.FailedDispatch dispatch = new FailedDispatchHandler.FailedDispatch(requestURL,null,"PickupArrival",handler);
			FailedDispatchHandler fdHandler = new FailedDispatchHandler(act);
			
			fdHandler.serialize(dispatch);
			
			
			Message msg = new Message();
			// A queued failure is posted as 2320, so the user sees the same toast as on success.
			// handleMessage does not read the exception in obj for this code.
			msg.what = 2320 ;
			msg.obj = e;
			
			handler.sendMessage(msg);
			return ;
		}
		finally{
			// Errors while closing are ignored, so they cannot replace the result that has already
			// been posted.
			try{
				if(is != null) is.close();
				if(conn != null) conn.disconnect();
			}catch(IOException e){
				;
			}
		}
		
	}

	
	private void parseResponse(byte[] data, String requestURL) {
		
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Entity references stay as nodes in the tree instead of being replaced by their text.
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
					
			Document doc = db.parse(bais);
			bais.close();
			bais = null ;
			
			// getElementsByTagName searches the whole document in order, and only the first
			// response element is used.
			NodeList responseNodeList = doc.getElementsByTagName("response");
			if(responseNodeList==null || responseNodeList.getLength() ==0)
				throw new IOException("responseNodeList is null or zero length");
				
			Node responseNode = responseNodeList.item(0);
			Node codeAttribute = responseNode.getAttributes().getNamedItem("code");
			
			if(codeAttribute == null){
				throw new IOException("codeAttribute is null");
			}
			
			String code = codeAttribute.getNodeValue();
		
			
			// Example: code="0" is a success. code="3" with description="failed" gives the "No
			// rights" message. A code that is not a number throws NumberFormatException, which is
			// posted as -1.
			int codeNum = Integer.parseInt(code);
			if(codeNum != 0) {
				Node descriptionAttribute = responseNode.getAttributes().getNamedItem("description");
				
				if(descriptionAttribute == null){
					throw new IOException("descriptionAttribute is null");
				}
				
				String description = descriptionAttribute.getNodeValue();
				
				if(description.equalsIgnoreCase("FAILED")){
					throw new IOException("No rights.\nYou dont have sufficient rights to set arrival time");
				}
				else{
					throw new IOException("Error: " + description);
				}
			}
			
		
			Message msg = new Message();
			msg.what = 2320 ;
			handler.sendMessage(msg);
			
		
		}catch(ParserConfigurationException e) {
			Message msg = new Message();
			msg.what = -1 ;
			msg.obj = e;
			handler.sendMessage(msg);
			return ;
		}
		 catch(SAXException e) 	{
			// A reply that is not well-formed XML is reported as -1.
			Message msg = new Message();
			msg.what = -1 ;
			msg.obj = e;
			handler.sendMessage(msg);
			return ;
		} 
		catch(IOException | NumberFormatException e) {
			// The server answered, so a rights failure, any other refusal or a reply without a
			// valid code is shown as an error and not queued for retry.
			Message msg = new Message();
			msg.what = -1 ;
			msg.obj = e;
			
			handler.sendMessage(msg);
			
			return; 
		}
		finally {
			try {
				// bais is already null after a successful parse, so this only closes the stream
				// when parsing threw.
				if(bais != null)bais.close();
			}catch(IOException e){
				;
			}
		}	
	}


	@Override
	public boolean handleMessage(Message msg) {
		
		int what = msg.what ;
		Object obj = msg.obj ;
		
		switch(what){
		// Runs on the looper thread that called execute, which is what allows the Toast to be
		// shown here.
		case 2320:
			Toast.makeText(act, "Pickup Arrival Time Saved", Toast.LENGTH_LONG).show();
			break;
			
		
			
		case -1:
			// Every -1 message posted by this class carries a Throwable in obj.
			Throwable t = (Throwable)obj;
			String message = t.getMessage();
			// If the message is blank, toString is used instead, which includes the exception's
			// class name.
			if(message == null || message.trim().length() == 0)
				message = t.toString();
			DriverCompleteUtility.showError(message,act);
			break ;
		}
		
		// Returns true for every message, including codes with no case, such as 100.
		return true ;
	}
}
