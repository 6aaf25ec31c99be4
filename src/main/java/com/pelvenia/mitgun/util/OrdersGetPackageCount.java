/*
 * Totals the packages for one or more comma-separated order numbers by querying a web service once
 * per order and summing the qty attributes it returns. getPackageCount runs each request on a new
 * worker thread and joins it, so the caller blocks until every request ends. The worker writes
 * packCount and counted, and the caller reads them after the join. Failures in the worker or
 * parser are posted as what -1 messages to a Handler created on the calling thread, and
 * handleMessage shows them as an error once that thread's looper runs; success posts 2320, which
 * is ignored. getPackageCount must create the handler before any request runs.
 */
package com.pelvenia.mitgun.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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

public class OrdersGetPackageCount implements Runnable, ResponseParser, Handler.Callback {
	
	private String refnum = null ;
	private Handler handler = null ;
	private int packCount = 0 ;
	private boolean counted = false ;
	private Activity act = null ;
	private Context mContext = null ;
	
	/**
	 * The context must be an Activity, since it is cast to one here and later passed to the
	 * preference reader and the error display.
	 */
	public OrdersGetPackageCount(Context con) {
		mContext = con ;
		act = (Activity) con ;
	}

	/**
	 * Returns "unknown" for a null or blank input, with no active network or when a request fails.
	 * Otherwise returns the summed count as text. For example "A,B" with counts 3 and 2 gives "5".
	 */
	public String getPackageCount(String refNum){
		
		String count = "unknown" ;
		int totalCnt = 0 ;
		
		if(refNum != null && refNum.trim().length() != 0){
			ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE) ;
			NetworkInfo network = cm.getActiveNetworkInfo();
			if (network != null && network.isConnected()) {
				// The Handler binds to this thread's Looper, so errors posted by workers are shown
				// on this thread, after this method returns control to its loop.
				handler = new Handler(this) ;
				// The pattern matches a single comma. Tokens are not trimmed, and split drops
				// trailing empty tokens, so "A,B," queries only A and B.
				String[] refNums = refNum.split("[,]");
				if(refNums != null){
					for(String ref : refNums){
						int cnt = getPackageCountForOrder(ref);
						// a failed request makes the whole count unknown
						if(cnt < 0){
							return count ;
						}
						totalCnt += cnt;
					}
				}
			}
			else{
				return count ;
			}
		}
		else{
			return count ;
		}
		
		count = totalCnt + "" ;
		return count ;
		
	}
	
	private int  getPackageCountForOrder(String refNum){
		this.refnum = refNum ;
		// Reset so that a success left over from the previous order cannot be taken as this
		// order's result.
		this.counted = false ;
		Thread t = new Thread(this);
		t.start();
		try{
			// The join also makes the worker's writes to packCount and counted visible to this
			// thread.
			t.join();
		}
		catch(InterruptedException ie){
			// If interrupted, an error is posted, and the returned value depends on whether the
			// worker had already finished parsing.
			Message m = new Message() ;
			m.what = -1 ;
			m.obj = new Exception("Unable to fetch web service url");
			handler.sendMessage(m);
		}
		// -1 when the request or its parsing failed
		return counted ? packCount : -1 ;
	}
	
	public void run() {
		HttpURLConnection conn = null ;
		InputStream is = null ;
		try{
			PreferenceSerializer ps = new PreferenceSerializer(act);
			DriverCompletePreferences dp = ps.getApplicationPreferences();
			
			if(dp == null){
				Message m = new Message() ;
				m.what = -1 ;
				m.obj = new Exception("Unable to fetch application preferences");
				handler.sendMessage(m);
				return ;
			}
			
			String webServiceUrl = dp.getWebServiceURL(); 
			if(webServiceUrl == null || webServiceUrl.trim().length() == 0){
				Message m = new Message() ;
				m.what = -1 ;
				m.obj = new Exception("Unable to fetch web service url");
				handler.sendMessage(m);
				return ;
			}
			
			// Builds baseUrl?command=getorderpackagedetails&ordernum=<order>, with the order
			// number URL-encoded as UTF-8, so "A 1" is sent as "A+1".
			StringBuilder urlBuilder = new StringBuilder(webServiceUrl);
			urlBuilder.append("?");
			urlBuilder.append("command").append("=").append("getorderpackagedetails");
			urlBuilder.append("&").append("ordernum").append("=").append(URLEncoder.encode(refnum,"UTF-8"));
			
			String urlString = urlBuilder.toString() ;
			URL url = new URL(urlString);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
			conn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-CA");
			conn.setRequestProperty("Accept", "text/xml");
			// Each connect and each read is limited to 20 seconds, which bounds how long the
			// joined caller waits on a stalled server.
			conn.setConnectTimeout(20000) ;
			conn.setReadTimeout(20000) ;
			Log.d("PackageCountFetcher","Opening url: " + urlString) ;
			int responseCode = conn.getResponseCode();
			// Any status other than 200 becomes an IOException and is reported through the
			// handler, leaving counted false so the caller gets -1.
			if(responseCode != HttpURLConnection.HTTP_OK){
				throw new IOException("HTTP Communication Error, OrdersGetPackageCount.run: " + responseCode) ;
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			is = conn.getInputStream();
			int length = -1 ;
			// The whole body is buffered in 1024-byte chunks before it is parsed.
			while((length = is.read(buf)) != -1){
				os.write(buf,0, length);
			}
			// Nulling the stream and the connection keeps the finally block from closing them a
			// second time.
			is.close();
			is = null ;
			conn.disconnect();
			conn = null ;
			byte[] response = os.toByteArray();
			os.close();
			Log.d("PackageCountFetcher",new String(response));
			parseResponse(response) ;
			
		}
		catch(UnsupportedEncodingException uee){
			Message m = new Message() ;
			m.what = -1 ;
			m.obj = uee ;
			handler.sendMessage(m);
		}
		catch(MalformedURLException me){
			Message m = new Message() ;
			m.what = -1 ;
			m.obj = me ;
			handler.sendMessage(m);
		}
		catch(IOException ioe){
			Message m = new Message() ;
			m.what = -1 ;
			m.obj = ioe ;
			handler.sendMessage(m);
		}
		finally{
			try{
				if(is != null) is.close();
				if(conn != null) conn.disconnect();
			}
			catch(IOException ioe){
				//Do nothing.
			}
		}
	}

	public void parseResponse(byte[] response) {
		ByteArrayInputStream bis = new ByteArrayInputStream(response);
		// The count restarts at zero for each order; getPackageCount does the summing across
		// orders.
		packCount = 0 ;
		try{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try{
				// Refusing DOCTYPE declarations blocks external entity expansion; a parser without
				// this feature simply continues without it.
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch(ParserConfigurationException pce){
				//the parser does not support this feature
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document dom = db.parse(bis);
			bis.close() ;
			bis = null ;
					
			NodeList responseList = dom.getElementsByTagName("response");
			if(responseList == null || responseList.getLength() == 0){
				throw new IOException("responseNodeList is null or zero length");
			}
			
			// Only direct children of the first response element are counted. For <package
			// qty="2"/><package qty="x"/><package qty="3"/> the total is 5, because the
			// non-numeric qty is skipped.
			Node responseNode = responseList.item(0);
			NodeList children = responseNode.getChildNodes();			
			int totalChildNodes = children.getLength();
			for (int i = 0; i < totalChildNodes; i++) {
				Node node = children.item(i);
				String nodeName = node.getNodeName();
				if(nodeName != null && nodeName.trim().equalsIgnoreCase("package")){
					Node qty = node.getAttributes().getNamedItem("qty") ;
					if(qty != null){
						String qtyString = qty.getNodeValue();
						if(qtyString != null && qtyString.trim().length() != 0){
							try{
								int intQty = Integer.parseInt(qtyString);
								Log.d("PackageCountFetcher_parseResponse","Qty: " + intQty) ;
								packCount += intQty ;
							}
							catch(NumberFormatException nfe){
								//This is ok, the qty was not a number. we unfortunately have no choice but to move on.
							}
						}
					}
				}
			}
			
			// Set only after a full parse, so a response element with no packages counts as 0
			// rather than as a failure.
			counted = true ;
			Message m = new Message() ;
			m.what = 2320 ;
			handler.sendMessage(m);
			
		}
		catch(ParserConfigurationException pce){
			Message m = new Message() ;
			m.what = -1 ;
			m.obj = pce ;
			handler.sendMessage(m);
		}
		catch(SAXException se){
			Message m = new Message() ;
			m.what = -1 ;
			m.obj = se ;
			handler.sendMessage(m);
		}
		catch(IOException ie){
			Message m = new Message() ;
			m.what = -1 ;
			m.obj = ie ;
			handler.sendMessage(m);
		}
		finally{
			if(bis != null){
				try{
					bis.close();
				}
				catch(IOException ie){
					//ignore
				}	
			}
		}

	}

	public boolean handleMessage(Message m) {
		int what = m.what ;
		Object obj = m.obj ; 
		
		switch(what){
		case -1:
			final Throwable cause = (Throwable)obj ;
			String message = cause.getMessage();
			// Falls back to the exception's toString when it carries no usable message.
			if(message == null || message.trim().length() == 0){
				message = cause.toString();
			}
			DriverCompleteUtility.showError(message, act) ;
			break ;

		case 2320:
			//ignore
			break ;
		}

		// Returning true marks every message as handled, including unknown codes.
		return true ;
	}

}
