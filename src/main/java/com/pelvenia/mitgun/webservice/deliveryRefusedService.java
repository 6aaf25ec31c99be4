/*
 * Posts a deliveryrefused command for one order to the configured web service from a background
 * thread and returns the outcome to the caller's thread via a Handler. Calling execute creates
 * that Handler and starts run, which loads preferences and the driver number, sends a GET request,
 * collects the reply and hands it to parseResponse. Each result is a Message: what -1 holds a
 * Throwable for the error dialog, 2320 triggers the saved toast, and 100 marks progress and is
 * otherwise unhandled. Network and HTTP failures are stored for a later retry by
 * FailedDispatchHandler yet reported with the success code 2320.
 */
package com.pelvenia.mitgun.webservice;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.pelvenia.mitgun.PickedupActivity;
import com.pelvenia.mitgun.PickedupDetailsActivity;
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

public class deliveryRefusedService implements Runnable, Handler.Callback
{
	private Activity act = null;
	private String orderNo = null;
	/**
	 * Assigned only in execute; run sends results through it, so run needs execute to have been
	 * called first.
	 */
	private Handler handler = null;
	
	/**
	 * Posted after a 200 status; handleMessage has no case for it, so it is absorbed without
	 * effect.
	 */
	private final int PROGRESS_MESSAGE = 100;
	
	/**
	 * The three constructors assign the same two fields; the specific overloads just restrict the
	 * activity type.
	 */
	public deliveryRefusedService(PickedupActivity a, String orderNo)
	{
		act = a;
		this.orderNo = orderNo;
	}
	
	public deliveryRefusedService(PickedupDetailsActivity a, String orderNo)
	{
		act = a;
		this.orderNo = orderNo;
	}

	public deliveryRefusedService(Activity a, String orderNo)
	{
		act = a;
		this.orderNo = orderNo;
	}
	
	public void execute()
	{
		// A Handler built this way uses the Looper of the thread calling execute, so results are
		// handled there and that thread must own a Looper; building it before start keeps run from
		// seeing null.
		handler = new Handler(this);
		Thread th = new Thread(this);
		th.start();
	}
	
	public void run()
	{
		InputStream is = null;
		HttpURLConnection conn = null;
		
		String requestURL = null;
		
		try
		{	
			DriverCompletePreferences prefs = (new PreferenceSerializer(act)).getApplicationPreferences();
    		// Absent preferences or a blank service URL produce an error and stop before any
    		// request, so there is nothing to queue.
    		if(prefs == null)
    		{
    			Message msg = new Message();
    			msg.what = -1;
    			msg.obj = new Exception("Unable to fetch application preferences");
    			handler.sendMessage(msg);
    			return;
    		}
    		String webServiceURL = prefs.getWebServiceURL();
    		if(webServiceURL == null || webServiceURL.trim().length() == 0)
    		{
    			Message msg = new Message();
    			msg.what = -1;
    			msg.obj = new Exception("Unable to fetch web service url");
    			handler.sendMessage(msg);
    			return;
    		}
			
			String driverNo = DriverCompleteSession.getUserLoginCredentials(act).getDriverNo();
			
			// driverNo and orderNo are form-encoded; with service URL U, driver 12 and order A 7
			// the request is U?command=deliveryrefused&drivernum=12&ordernum=A+7.
			requestURL = webServiceURL + 
						"?command=deliveryrefused" +
						"&drivernum=" + URLEncoder.encode(driverNo,"UTF-8") +
						"&ordernum=" + URLEncoder.encode(orderNo,"UTF-8");
			
			conn = (HttpURLConnection)(new URL(requestURL)).openConnection();
	        conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
	        conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
	        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        conn.setRequestProperty("Content-Language", "en-CA");
	        conn.setRequestProperty("Accept", "text/xml");
	        // Each timeout is 20000 ms; an expired timeout raises an IOException, which leads to
	        // the queuing handler.
	        conn.setConnectTimeout(20000);
	        conn.setReadTimeout(20000);
	          
	        Log.d("deliveryRefusedService","Opening url: " + requestURL);
	        
	        // getResponseCode performs the request; a status other than 200, for example 503,
	        // becomes an IOException and is queued instead of shown.
	        int rc = conn.getResponseCode();
	        
	        if(rc != 200) throw new IOException("HTTP Communication Error, deliveryRefusedService: " + rc);
	        
	        Message msg = new Message();
			msg.what = PROGRESS_MESSAGE;
			msg.obj = "Receiving data from server";
			handler.sendMessage(msg);
	        
	        // The reply is gathered into memory in 1024-byte chunks before parsing; a read failure
	        // partway is also an IOException and is queued.
	        ByteArrayOutputStream bout = new ByteArrayOutputStream();	
			
			byte[] buffer = new byte[1024];
			int bytes = 0;
		
			is = conn.getInputStream();
			while((bytes = is.read(buffer)) != -1)
			{
				bout.write(buffer, 0, bytes);
			}
			
			// Releasing the stream and connection here, then nulling them, limits the finally
			// block to what an exception skipped.
			is.close();
			is = null;
			
	        conn.disconnect();
	        conn = null;
	        
	        byte[] response = bout.toByteArray();
	        bout.close();

	        // Converted with the platform default charset purely for logging.
	        Log.d("deliveryRefusedService", new String(response));
	        
	        // Failures in the reply content are caught inside parseResponse, so they are shown as
	        // errors and never queued.
	        parseResponse(response, requestURL);
		}
		catch(UnsupportedEncodingException uee)
		{
			// UnsupportedEncodingException and MalformedURLException both extend IOException;
			// keeping these handlers above the IOException one is what makes them show an error
			// rather than queue.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = uee;
			handler.sendMessage(msg);
		}
		catch(MalformedURLException mue)
		{
			Message msg = new Message();
			msg.what = -1;
			msg.obj = mue;
			handler.sendMessage(msg);
		}
		catch(IOException ioe)
		{
			//queue this dispatch
			FailedDispatchHandler.FailedDispatch dispatch = new FailedDispatchHandler.FailedDispatch(requestURL, null, "deliveryRefused", handler);
			// The dispatch holds the complete request URL, the label deliveryRefused and this
			// handler, and is serialized via the activity.
			FailedDispatchHandler fdHandler = new FailedDispatchHandler(act);
			fdHandler.serialize(dispatch);
			
			// Queuing reports 2320 just like success, so the saved toast appears; the exception
			// placed in obj is not used by handleMessage.
			Message msg = new Message();
			msg.what = 2320;
			msg.obj = ioe;
			handler.sendMessage(msg);
		}
		finally
		{
			try
			{
				// Values are non-null here only if an exception skipped the normal close; errors
				// while closing are discarded.
				if(is != null) is.close();
		        if(conn != null)  conn.disconnect();
			}
	        catch(IOException ioe) { }
		}
	}
	
	/**
	 * Reads only the first response element, where code 0 is success. Parser errors, refusals and
	 * replies without a valid code are shown and not queued.
	 */
	private void parseResponse(byte[] response, String requestURL)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(response);
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// reject DOCTYPEs where the parser supports it, and never expand entities
			try { dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); }
			catch(ParserConfigurationException unsupported) { }
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(in); 
			in.close();
			in = null;
			
			// The search covers the whole document in order, so item(0) is the first response
			// element at any depth and later ones are not read.
			NodeList responseNodeList = doc.getElementsByTagName("response");
			if(responseNodeList == null || responseNodeList.getLength() == 0) throw new IOException("responseNodeList is null or zero length");
			
			Node responseNode = responseNodeList.item(0);
			
			Node codeAttribute = responseNode.getAttributes().getNamedItem("code");
			if(codeAttribute == null) throw new IOException("codeAttribute is null");
			
			String code = codeAttribute.getNodeValue(); 
			// No trimming happens before parseInt, so " 0" or an empty code raises
			// NumberFormatException and is shown; "0" means success, while "5" with description
			// Failed in any case yields the rights message.
			int codeValue = Integer.parseInt(code);
			if(codeValue != 0)
			{
				Node descriptionAttribute = responseNode.getAttributes().getNamedItem("description");
				if(descriptionAttribute == null) throw new IOException("descriptionAttribute is null");
				
				String description = descriptionAttribute.getNodeValue();
				if(description.equalsIgnoreCase("FAILED"))
					throw new IOException("No rights.\nYou dont have sufficient rights to set Delivery Refused");
				
				throw new IOException("Error: " + description);
			}
			
			// Success sends 2320 without obj, and handleMessage shows the saved toast for it.
			Message msg = new Message();
			msg.what = 2320;
			handler.sendMessage(msg);
		}
		catch(ParserConfigurationException pce)
		{
			// Because setFeature swallows its own ParserConfigurationException above, this handler
			// only sees the one from newDocumentBuilder.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = pce;
			handler.sendMessage(msg);
			return;
		}
		catch(SAXException se)
		{
			// Badly formed XML, or a DOCTYPE the parser is set to reject, is reported here as an
			// error.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = se;
			handler.sendMessage(msg);
			return;
		}
		catch(IOException | NumberFormatException ioe)
		{	
			// The server answered, so a rights refusal, any other refusal or a reply without a
			// valid code is shown as an error and not queued.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = ioe;
			handler.sendMessage(msg);
		}
		finally
        {
            // in remains non-null only when parsing failed before the earlier close.
            try	{ if(in != null) { in.close(); } }
            catch(IOException ioe)	{ }
        }
	}
	
	
	/**
	 * Returning true for all codes keeps the Handler from forwarding the message to its own
	 * handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) 
	{
		int what = msg.what;
		Object obj = msg.obj;
		
		if(what == -1)
		{
			// The cast depends on every -1 sender in this class storing a Throwable in obj.
			Throwable e = (Throwable)obj;
			String message = e.getMessage();
			// A null or blank message is replaced by toString, so the dialog shows at least the
			// exception class name.
			if(message == null || message.trim().length() == 0) message = e.toString();
			DriverCompleteUtility.showError(message, act);
			return true;
		}
		
		// 2320: refusal saved on the server or queued for a later retry
		if(what == 2320)
		{
			Toast.makeText(act, "Delivery Refused Saved", Toast.LENGTH_LONG).show();
		}
		
		return true;
	}

}
