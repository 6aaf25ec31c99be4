/*
 * Sends a driver's mark-as-picked-up command for one order to the configured web service on a
 * background thread, and reports the outcome through a Handler. executeMarkAsPickup creates the
 * Handler on the calling thread and then starts run. run reads the service URL from stored
 * preferences and the driver number from the session, builds a GET query, reads the whole reply
 * and hands it to parseResponse. Neither run nor parseResponse touches the UI: they post Messages
 * whose what code selects the outcome, and handleMessage shows errors (what -1) through
 * DriverCompleteUtility. A network-level IOException instead posts 2320 and stores the request URL
 * with FailedDispatchHandler under the type MARK_AS_PICKUP.
 */
package com.pelvenia.mitgun.webservice;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One instance is both the worker (Runnable) and the receiver of its own Messages
 * (Handler.Callback), and run writes to the pop field, so each instance drives one execution.
 */
public class MarkPickedUpExecutorService implements Handler.Callback, Runnable {

	private Activity act;

	/**
	 * Assigned only in executeMarkAsPickup; run and parseResponse post to it, so run must be
	 * started through that method.
	 */
	private Handler handler;

	private static final int PROGRESS_DIALOG = 0;

	/**
	 * Posted once a 200 status is seen, but handleMessage has no case for it, so it has no visible
	 * effect.
	 */
	private final int PROGRESS_MESSAGE = 100;

	private String orderNo;

	/**
	 * Sent as the pop query parameter; run replaces null with an empty string before encoding it.
	 */
	private String pop;

	/**
	 * Only stores the arguments; nothing is checked or sent until executeMarkAsPickup.
	 */
	public MarkPickedUpExecutorService(Activity act, String orderNo, String pop) {
		this.act = null;

		this.handler = null;

		this.orderNo = null;

		this.pop = null;

		this.act = act;
		this.orderNo = orderNo;
		this.pop = pop;
	}

	public void executeMarkAsPickup() {
		// new Handler(this) binds to the calling thread's Looper, so this must be called on a
		// thread that has one, normally the UI thread. Messages posted from the worker are then
		// handled there. The field is assigned before start, so run always sees it.
		handler = new Handler(this);
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Runs on the thread that created handler. Only what -1 is acted on: showError gets the
	 * Throwable's message, or its toString when the message is null or blank (an Exception with no
	 * message shows just its class name). Codes 100 and 2320 are consumed silently, and returning
	 * true marks the message handled.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		int msgWhat = msg.what;
		Object msgObj = msg.obj;

		switch (msgWhat) {
		case -1:
			// exception
			Throwable t = (Throwable) msgObj;
			String errMessage = t.getMessage();

			if (errMessage == null || errMessage.trim().length() == 0)
				errMessage = t.toString();

			DriverCompleteUtility.showError(errMessage, act);
			break;
		}

		return true;

	}

	/**
	 * Runs on the background thread. Every outcome is posted as a Message rather than thrown, and
	 * the finally block releases the stream and connection whatever happens.
	 */
	@Override
	public void run() {

		InputStream is = null;
		HttpURLConnection conn = null;
		String requestURL = null;

		try {
			// fetch the webservice url from application preferences
			PreferenceSerializer serializer = new PreferenceSerializer(act);

			String webServiceURL = null;
			DriverCompletePreferences applicationPreferences = serializer
					.getApplicationPreferences();

			// These early returns post -1 and send nothing; configuration failures are never
			// queued.
			if (applicationPreferences == null) {

				Message msg = new Message();
				msg.what = -1; //exception
				msg.obj = new Exception(
						"Unable to fetch application preferences");
				handler.sendMessage(msg);
				return;
			}
			webServiceURL = applicationPreferences.getWebServiceURL();
			if (webServiceURL == null || webServiceURL.trim().length() == 0) {

				Message msg = new Message();
				msg.what = -1; //exception
				msg.obj = new Exception("Unable to fetch web service url");
				handler.sendMessage(msg);
				return;
			}

			// fetch the user credentials
			String driverNo = DriverCompleteSession
					.getUserLoginCredentials(act).getDriverNo();
			// construct url
			if (pop == null)
				pop = "";
			// Each value is URL-encoded as UTF-8. For example, drivernum D12, ordernum A/7 and pop
			// "front desk" append
			// ?command=markaspickup&drivernum=D12&ordernum=A%2F7&pop=front+desk to the service
			// URL.
			requestURL = webServiceURL + "?" + "command="
					+ "markaspickup" + "&" + "drivernum="
					+ URLEncoder.encode(driverNo, "UTF-8") + "&" + "ordernum="
					+ URLEncoder.encode(orderNo, "UTF-8") +  "&" + "pop="
					+ URLEncoder.encode(pop, "UTF-8");	

			URL url = new URL(requestURL);

			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestProperty("IF-Modified-Since",
					"05april 2005 15:17:19 GMT");
			conn.setRequestProperty("User-Agent",
					"Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Content-Language", "en-CA");
			conn.setRequestProperty("Accept", "text/xml");
			// Hitting either 20-second limit throws a SocketTimeoutException, which is an
			// IOException, so the request takes the queueing branch below.
			conn.setConnectTimeout(20000); //In milliseconds (20 sec)
			conn.setReadTimeout(20000); //In milliseconds (20 sec)
			Log.d("MarkPickedUpExecutorService", "Opening url: " + requestURL);
			// getResponseCode performs the request; any status other than 200 becomes an
			// IOException and is treated like a network failure.
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {

				throw new IOException(
						"HTTP Communication Error, MarkPickedUpExecutorService: "
								+ responseCode);
			}
			// receiving data

			Message msg = new Message();
			msg.what = PROGRESS_MESSAGE;
			msg.obj = "Receiving data from server";
			handler.sendMessage(msg);

			// The body is copied in 1024-byte chunks; each write uses the count actually read, so
			// a short final read of, say, 300 bytes adds only those 300.
			int read = 0;
			byte[] data = new byte[1024];

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			is = conn.getInputStream();

			try {
				while ((read = is.read(data)) != -1) {
					baos.write(data, 0, read);
				}
				// Nulling after close lets both finally blocks skip these resources. If a read
				// throws instead, the inner finally releases them and the exception continues to
				// the outer IOException catch.
				is.close();// release the resources
				is = null;
				conn.disconnect();
				conn = null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException _ex) {
						_ex = null;
					}
					is = null;
				}
				if (conn != null) {
					try {
						conn.disconnect();
					} catch (Exception _ex) {
						_ex = null;
					}
					conn = null;
				}
			}

			data = baos.toByteArray();
			baos.close();
			// new String uses the platform default charset and is only for the log; the parser
			// receives the raw bytes.
			Log.d("MarkPickedUpExecutorService", new String(data));

			baos = null;
			// IOExceptions raised while interpreting the reply are caught inside parseResponse, so
			// they never reach the queueing branch of run.
			parseResponse(data, requestURL);

			data = null;
		} catch (UnsupportedEncodingException e) {

			// UnsupportedEncodingException and MalformedURLException are subclasses of
			// IOException, so they must be caught before it; here they are shown as errors and not
			// queued.
			Message msg = new Message();
			msg.what = -1; //exception
			msg.obj = e;
			handler.sendMessage(msg);
		} catch (MalformedURLException e) {

			Message msg = new Message();
			msg.what = -1; //exception
			msg.obj = e;
			handler.sendMessage(msg);
		} catch (IOException e) {
			
			
			// The exception is attached, but handleMessage has no 2320 case, so the driver sees
			// nothing here.
			Message msg = new Message();
			msg.what = 2320; //fake success message
			msg.obj = e;
			handler.sendMessage(msg);
			
			// The queued entry keeps the full request URL, the MARK_AS_PICKUP type and this
			// handler.
			FailedDispatchHandler.FailedDispatch fdd = new FailedDispatchHandler.FailedDispatch(requestURL, null, "MARK_AS_PICKUP", handler);
			FailedDispatchHandler failedDispatchHandler = new FailedDispatchHandler(act);
			failedDispatchHandler.serialize(fdd);
			fdd = null;
			failedDispatchHandler = null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException _ex) {
					_ex = null;
				}
				is = null;
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception _ex) {
					_ex = null;
				}
				conn = null;
			}

		}

	}

	/**
	 * Expects XML whose first response element carries a numeric code attribute. Code 0 counts as
	 * success unless the return attribute, trimmed and compared ignoring case, is FAILED. Any
	 * other code is reported as "Error: " plus the description attribute; for example, code="4"
	 * description="Closed" shows "Error: Closed". A code of "x" fails Integer.parseInt and is
	 * shown through the NumberFormatException branch.
	 */
	private void parseResponse(byte[] data, String requestURL) {

		// create xml document instance and parse data
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try {

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document response = db.parse(bais);
			bais.close();
			bais = null;

			// getElementsByTagName searches the whole document in order, so only the first
			// response element, at any depth, is read.
			NodeList responseNodeList = response
					.getElementsByTagName("response");
			if (responseNodeList == null || responseNodeList.getLength() == 0) {
				throw new IOException("responseNodeList is null or zero length");
			}
			Node responseNode = responseNodeList.item(0);

			NamedNodeMap responseNodeAttributes = responseNode.getAttributes();

			Node codeAttribute = responseNodeAttributes
					.getNamedItem("code");

			if (codeAttribute == null) {
				throw new IOException("codeAttribute is null");
			}

			String code = codeAttribute.getNodeValue();
			//check for code (0 = success)
			if(Integer.parseInt(code) == 0){
				
				//success
				Node returnNode = responseNodeAttributes
						.getNamedItem("return");
				// A success code without a return attribute is still reported as an error.
				if (returnNode == null) {
					throw new IOException("returnNode is null");
				}
				String status = returnNode.getNodeValue();
				if(status!=null){
					if(status.trim().equalsIgnoreCase("FAILED"))
						throw new IOException("Unable to commit changes. Order may be open by others. Please try again");
					else{
						//success
						Message msg = new Message();
						msg.what = 2320;
						handler.sendMessage(msg); 
					}
				}
				Message msg = new Message();
				msg.what = 2320;
				handler.sendMessage(msg); 
			}else {
				//error
				Node descriptionAttribute = responseNodeAttributes.getNamedItem("description");
				if(descriptionAttribute != null){
					String description = descriptionAttribute.getNodeValue();
					throw new IOException("Error: " +description);
				}
				throw new IOException("descriptionAttribute is null");
			}

		} catch (ParserConfigurationException e) {
			Message msg = new Message();
			msg.what = -1; //exception
			msg.obj = e;
			handler.sendMessage(msg);
		} catch (SAXException e) {
			Message msg = new Message();
			msg.what = -1; //exception
			msg.obj = e;
			handler.sendMessage(msg);
		} catch (IOException | NumberFormatException e) {
			
			// the server answered, so "open by others", a refusal or a reply without a valid code
			// is an error, not a request to send again
			Message msg = new Message();
			msg.what = -1; //exception
			msg.obj = e;
			handler.sendMessage(msg);
		} finally {
			// bais is nulled after the normal close, so this runs only when parsing threw first.
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException _ex) {
					_ex = null;
				}
				bais = null;
			}
		}

	}

}
