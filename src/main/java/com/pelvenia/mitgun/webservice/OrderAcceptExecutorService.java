/*
 * Sends an accept-order command, or another order command chosen through its protected fields, for
 * one order to the configured web service on a background thread. It reports the result through a
 * Handler. executeAccept creates the Handler on the calling thread and starts run, which builds
 * the query from stored preferences, the session's driver number and the order number, then reads
 * the reply and passes it to parseResponse. Outcomes are posted as Messages: -1 shows an error,
 * and 2320 shows successMessage as a long toast. A network-level IOException stores the request
 * with FailedDispatchHandler under dispatchType and still posts 2320.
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OrderAcceptExecutorService implements Runnable, Handler.Callback {
	private Activity act;
	private String orderNo;
	/**
	 * Assigned only in executeAccept, which must come before run, since both run and parseResponse
	 * post to it.
	 */
	private Handler handler;
	/**
	 * Posted after a 200 status; handleMessage has no case for it.
	 */
	private final int PROGRESS_MESSAGE = 100;
	// the command, queue type and toast of this action; OrderRejectExecutorService sets its own
	protected String command = "acceptorder";
	protected String dispatchType = "ACCEPT_ORDER";
	protected String successMessage = "Order accepted successfully";

	/**
	 * Both constructors store the screen as a plain Activity; accepting only these two types
	 * limits which screens can start the command.
	 */
	public OrderAcceptExecutorService(DispatchedActivity act, String orderNo) {
		this.act = null;

		this.orderNo = null;

		this.handler = null;

		this.act = act;
		this.orderNo = orderNo;
	}

	public OrderAcceptExecutorService(DispatchedDetailsActivity act,
			String orderNo) {
		this.act = null;

		this.orderNo = null;

		this.handler = null;

		this.act = act;
		this.orderNo = orderNo;
	}

	public void executeAccept() {
		// The Handler binds to the calling thread's Looper, normally the UI thread, so toasts and
		// errors posted from the worker appear there. It is set before start so run always sees
		// it.
		handler = new Handler(this);
		Thread thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
		InputStream is = null;
		HttpURLConnection conn = null;
		String requestURL = null;
		try {
			PreferenceSerializer serializer = new PreferenceSerializer(act);
			String webServiceURL = null;
			DriverCompletePreferences applicationPreferences = serializer
					.getApplicationPreferences();
			// Missing preferences or a blank URL post -1 and send nothing; neither case is queued.
			if (applicationPreferences != null) {
				webServiceURL = applicationPreferences.getWebServiceURL();
				if ((webServiceURL == null)
						|| (webServiceURL.trim().length() == 0)) {
					Message msg = new Message();

					msg.what = -1;
					msg.obj = new Exception("Unable to fetch web service url");

					handler.sendMessage(msg);
				} else {
					String driverNo = DriverCompleteSession
							.getUserLoginCredentials(this.act).getDriverNo();

					// With the default command and order A/7, this appends
					// ?command=acceptorder&drivernum=D12&ordernum=A%2F7 to the service URL. The
					// char constants join as characters because a String is already on the left.
					requestURL = webServiceURL + '?' + "command"
							+ '=' + command + '&' + "drivernum" + '='
							+ URLEncoder.encode(driverNo, "UTF-8") + '&'
							+ "ordernum" + '='
							+ URLEncoder.encode(this.orderNo, "UTF-8");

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
					conn.setConnectTimeout(20000);
					conn.setReadTimeout(20000);
					Log.d("OrderAcceptExecutorService", "Opening url: "
							+ requestURL);

					// Any status other than 200, like a connect or read timeout of 20 seconds,
					// surfaces as an IOException and so takes the queueing branch.
					int responseCode = conn.getResponseCode();
					if (responseCode != 200) {
						throw new IOException(
								"HTTP Communication Error, OrderAcceptExecutorService: "
										+ responseCode);
					}

					Message msg = new Message();

					msg.what = PROGRESS_MESSAGE;
					msg.obj = "Receiving data from server";

					handler.sendMessage(msg);

					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] data = new byte[1024];

					is = conn.getInputStream();
					// The inner finally releases the stream and connection even if a read throws.
					// After a clean read both are nulled, so the outer finally does nothing.
					try {
						int read = 0;
						while ((read = is.read(data)) != -1) {
							baos.write(data, 0, read);
						}
						is.close();
						is = null;
						conn.disconnect();
						conn = null;
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException _ex) {
							}
							is = null;
						}
						if (conn != null) {
							try {
								conn.disconnect();
							} catch (Exception _ex) {
							}
							conn = null;
						}
					}
					data = baos.toByteArray();

					baos.close();

					// The default-charset String is only for the log; parseResponse gets the raw
					// bytes.
					Log.d("OrderAcceptExecutorService", new String(data));

					parseResponse(data, requestURL);
					data = null;
				}
			} else {
				Message msg = new Message();

				msg.what = -1;
				msg.obj = new Exception(
						"Unable to fetch application preferences");

				handler.sendMessage(msg);
			}
		} catch (UnsupportedEncodingException e) {
			// Encoding and URL errors are IOException subclasses, so they are caught first; they
			// are shown as errors and never queued.
			Message msg = new Message();

			msg.what = -1;
			msg.obj = e;

			handler.sendMessage(msg);
		} catch (MalformedURLException e) {
			Message msg = new Message();

			msg.what = -1;
			msg.obj = e;

			handler.sendMessage(msg);
		} catch (IOException e) {

			// Serialized before the message is posted; the queued entry keeps the URL,
			// dispatchType and handler.
			FailedDispatchHandler.FailedDispatch fdd = new FailedDispatchHandler.FailedDispatch(
					requestURL, null, dispatchType, handler);
			FailedDispatchHandler failedDispatchHandler = new FailedDispatchHandler(
					this.act);
			failedDispatchHandler.serialize(fdd);
			fdd = null;
			failedDispatchHandler = null;

			Message msg = new Message();

			// The driver sees successMessage even though the server was not reached, because
			// handleMessage toasts for every 2320 and ignores the attached exception.
			msg.what = 2320;
			msg.obj = e;

			handler.sendMessage(msg);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException _ex) {
				}
				is = null;
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception _ex) {
				}
				conn = null;
			}
		}
	}

	/**
	 * Reads the code attribute of the first response element. 0 posts 2320; anything else becomes
	 * "Error: " plus description, so code="2" description="Order closed" shows "Error: Order
	 * closed". Unlike the pick-up flow, no return attribute is checked. A non-numeric code throws
	 * NumberFormatException, which is handled with the IOExceptions below. Every failure here is
	 * posted as -1 without queueing.
	 */
	private void parseResponse(byte[] data, String requestURL) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

			DocumentBuilder db = dbf.newDocumentBuilder();

			Document response = db.parse(bais);
			bais.close();
			bais = null;

			NodeList responseNodeList = response
					.getElementsByTagName("response");
			if ((responseNodeList == null) || (responseNodeList.getLength() == 0)) {
				throw new IOException("responseNodeList is null or zero length");
			}
			Node responseNode = responseNodeList.item(0);

			NamedNodeMap responseNodeAttributes = responseNode.getAttributes();

			Node codeAttribute = responseNodeAttributes.getNamedItem("code");

			if (codeAttribute == null) {
				throw new IOException("codeAttribute is null");
			}

			String code = codeAttribute.getNodeValue();

			if (Integer.parseInt(code) == 0) {
				Message msg = new Message();
				msg.what = 2320;
				handler.sendMessage(msg);
			} else {
				Node descriptionAttribute = responseNodeAttributes
						.getNamedItem("description");
				if (descriptionAttribute != null) {
					String description = descriptionAttribute.getNodeValue();
					throw new IOException("Error: " + description);
				}
				throw new IOException("descriptionAttribute is null");
			}
		} catch (ParserConfigurationException e) {
			Message msg = new Message();

			msg.what = -1;
			msg.obj = e;

			handler.sendMessage(msg);
		} catch (SAXException e) {
			Message msg = new Message();

			msg.what = -1;
			msg.obj = e;

			handler.sendMessage(msg);
		} catch (IOException | NumberFormatException e) {
			// the server answered, so a refusal or a reply without a valid code is an error,
			// not a request to send again
			Message msg = new Message();

			msg.what = -1;
			msg.obj = e;

			handler.sendMessage(msg);
		} finally {
			// bais is nulled after the normal close, so this runs only when parsing threw first.
			if (bais != null) {
				try {
					bais.close();
				} catch (IOException _ex) {
				}
				bais = null;
			}
		}
	}

	/**
	 * Runs on the thread that created handler. For -1, the Throwable's message is shown, falling
	 * back to toString when it is null or blank. 2320 shows successMessage as a long toast, and
	 * other codes such as 100 are consumed silently.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		int msgWhat = msg.what;
		Object msgObj = msg.obj;

		switch (msgWhat) {
		case -1:
			Throwable t = (Throwable) msgObj;
			String errMessage = t.getMessage();
			if ((errMessage == null) || (errMessage.trim().length() == 0)) {
				errMessage = t.toString();
			}
			DriverCompleteUtility.showError(errMessage, this.act);
			break;
		case 2320:
			Toast.makeText(this.act, successMessage, Toast.LENGTH_LONG).show();
		}

		return true;
	}
}
