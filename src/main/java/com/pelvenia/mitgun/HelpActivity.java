/*
 * Shows help text fetched from the configured web service. onResume shows a spinner that cannot be
 * cancelled and starts a background thread running run, which downloads the response with an HTTP
 * GET and then calls parseResponse on that same thread to read the XML. Worker code never touches
 * views; it posts Messages to the Handler created in onCreate. handleMessage then runs on the main
 * thread and updates the dialog text, renders the parsed text or shows an error. The helpText
 * field carries the parsed text from the worker to handleMessage, so it must be set before the
 * helpXMLParsed message is sent.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.util.ResponseParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements Runnable so the activity itself is the worker body, and Handler.Callback so it
 * receives the worker's messages.
 */
public class HelpActivity extends Activity implements Runnable, Handler.Callback, ResponseParser {
	
	/**
	 * Id passed to showDialog and matched in onCreateDialog for the spinner.
	 */
	private static final int PROGRESS_DIALOG = 0;
	
	private Handler handler = null;
	
	/**
	 * Message code for status text updates; errors use -1 and a parsed result uses
	 * R.id.helpXMLParsed.
	 */
	private final int PROGRESS_MESSAGE = 100;
	
	/**
	 * Set by onCreateDialog and used by handleMessage; the dialog is shown before the thread
	 * starts, so it exists when the first message arrives.
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * Written on the worker thread in parseResponse and read on the main thread only after the
	 * helpXMLParsed message.
	 */
	private String helpText = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		// Handler bound to the main thread's looper with this activity as callback, so messages
		// sent from the worker run handleMessage on the UI thread.
		handler = new Handler(this);
		
		PreferenceSerializer pref = new PreferenceSerializer(this);
		DriverCompletePreferences prefs = pref.getApplicationPreferences();
		
		int fontSize = prefs.getFontSize();
		
		TextView helpScreenHelpView = (TextView)findViewById(R.id.helpScreenHelpView);
		// Applies the user's preferred font size, in dip units, to the help view.
		helpScreenHelpView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
	}//end onCreate
	
	@Override
	protected void onResume() {
		super.onResume();
		// Fetches on every resume, so returning to this screen reloads the text.
		showHelp();
	}//end onResume
	
	private synchronized void showHelp() {
		// Managed dialog: the first call builds it through onCreateDialog, and later calls reuse
		// the same instance.
		showDialog(PROGRESS_DIALOG);
		Thread thread = new Thread(this);
		thread.start();
	}//end showHelp
	
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		// Any other id falls through and returns null.
		switch(id) {
			case PROGRESS_DIALOG:
				if(progressDialog != null) {
					progressDialog = null;
				}//end if
				dialog = new ProgressDialog(this);
				// Not cancelable, so the spinner stays until handleMessage dismisses or cancels
				// it.
				dialog.setCancelable(false);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage("Fetching help text, please wait...");
				progressDialog = dialog;
				
				break;
		}//end switch
		return dialog;
	}//end onCreateDialog
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.helpmenu, menu);
		return true;
	}//end onCreateOptionsMenu
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.helpScreenBackMenu:
				finish();
		}//end switch
		return false;
	}//end onOptionsItemSelected
	
	@Override
	public void run() {
		HttpURLConnection conn;
		InputStream is;
		int rc;
		conn = null;
		is = null;
		try {
			ByteArrayOutputStream out;
			
			PreferenceSerializer serializer = new PreferenceSerializer(this);
			DriverCompletePreferences prefs = serializer.getApplicationPreferences();
			// Errors use what = -1 with the exception in obj, which handleMessage turns into an
			// error dialog.
			if(prefs == null) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch application preferences");
				handler.sendMessage(msg);
				return;
			}//end if
			String webServiceURL = prefs.getWebServiceURL();
			if(webServiceURL == null || webServiceURL.trim().length() == 0) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception("Unable to fetch web service url");
				handler.sendMessage(msg);
				return;
			}//end if
			
			// The command is appended as a query string to the configured URL.
			String helpURL = webServiceURL+"?command=gethelptext";
			URL url = new URL(helpURL);
			
			conn = (HttpURLConnection)url.openConnection();
			
			// Configure the connection
			conn.setRequestProperty ("IF-Modified-Since", "05april 2005 15:17:19 GMT");
			conn.setRequestProperty ("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
			conn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty ("Content-Language", "en-CA");
			conn.setRequestProperty ("Accept", "text/xml");
			// 20 second connect and read timeouts; a timeout is an IOException and reaches the
			// error path below.
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
	
			Log.d("HelpActivity", "Opening url: "+helpURL);
			// Check the response
			rc = conn.getResponseCode();
			// Any status other than 200 is reported as an error.
			if (rc != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP Communication Error, HelpActivity.run: "+rc);
			}//end if
			
			// Both status updates are sent before any body bytes are read.
			Message msg = new Message();
			msg.what = PROGRESS_MESSAGE;
			msg.obj = "Connected to server";
			handler.sendMessage(msg);
			
			msg = new Message();
			msg.what = PROGRESS_MESSAGE;
			msg.obj = "Receiving data from server";
			handler.sendMessage(msg);
			
			out = new ByteArrayOutputStream();
			byte buf[] = new byte[1024];
			
			is = conn.getInputStream();
			// Reads 1024-byte chunks until read returns -1 at end of stream, collecting the whole
			// body in memory.
			while(true) {
				int bytes = is.read(buf);
				if(bytes == -1) {
					break;
				}//end if
				out.write(buf, 0, bytes);
			}//end while
			// Closed here on success; nulling the references keeps the finally block from closing
			// them a second time.
			is.close();
			is = null;
			conn.disconnect();
			conn = null;
			
			byte responseBytes[] = out.toByteArray();
			out.close();
			out = null;
			buf = null;
			// Logs the body decoded with the platform default charset.
			Log.d("HelpActivity", new String(responseBytes));
			// Parsing happens on this worker thread; parseResponse reports its own result or error
			// through the handler.
			parseResponse(responseBytes);
			
		} catch (UnsupportedEncodingException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			return;
		} catch (MalformedURLException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			return;
		} catch (IOException e) {
			// Also covers timeouts and the non-200 status thrown above.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			return;
		} finally {
			// Closes whatever is still open when an exception skipped the normal close.
			try {
				if(is != null) {
					is.close();
					is = null;
				}//end if
				if(conn != null) {
					conn.disconnect();
					conn = null;
				}//end if
			} catch (IOException e) {
				//Ignored
			}//end catch
		}//end finally
	}//end run
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean handleMessage(Message msg) {
		int code = msg.what;
		Object data = msg.obj;
		String errMessage;
		switch(code) {
			case PROGRESS_MESSAGE:
				// Status text from run replaces the dialog message.
				progressDialog.setMessage(data.toString());
				break;
			case R.id.helpXMLParsed:
				progressDialog.dismiss();
				TextView helpScreenHelpView = (TextView)findViewById(R.id.helpScreenHelpView);
				// Each CRLF, lone CR or lone LF becomes <br> before HTML parsing; CRLF is replaced
				// first so it gives one break, not two, e.g. "a\r\nb" becomes "a<br>b".
				helpScreenHelpView.setText(Html.fromHtml(helpText.replace("\r\n", "<br>").replace("\r", "<br>").replace("\n", "<br>")));
				// Makes links in the rendered HTML clickable.
				helpScreenHelpView.setMovementMethod(LinkMovementMethod.getInstance());
				break;
			case -1:
				Throwable err = (Throwable)data;
				errMessage = err.getMessage();
				// Falls back to toString when the exception has no message text, so the error
				// dialog still names the exception.
				if(errMessage == null || errMessage.trim().length() == 0) {
					errMessage = err.toString();
				}//end if
				progressDialog.cancel();
				DriverCompleteUtility.showError(errMessage, this);
				break;
		}//end switch
		return true;
	}//end handleMessage

	@Override
	public void parseResponse(byte[] responseBytes) {
		ByteArrayInputStream is = new ByteArrayInputStream(responseBytes);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not expand entity references from the server response
			factory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			
			// Parses the whole response; malformed XML raises SAXException, which is sent as an
			// error.
			Document doc = docBuilder.parse(is);
			is.close();
			is = null;
			
			NodeList responseNodeList = doc.getElementsByTagName("response");
			if(responseNodeList == null || responseNodeList.getLength() == 0) {
				throw new IOException("responseNodeList is null or zero length");
			}//end if
			
			// Only the first response element is used.
			Node responseNode = responseNodeList.item(0);
			
			Node codeAttribute = responseNode.getAttributes().getNamedItem("code");
			if(codeAttribute == null) {
				throw new IOException("codeAttribute is null");
			}//end if
			
			String code = codeAttribute.getNodeValue();
			
			// A non-numeric code throws NumberFormatException, which is caught below and reported
			// like the other errors.
			int codeValue = Integer.parseInt(code);
			// Any non-zero code is a server error and its description attribute becomes the
			// message, e.g. description "X" gives "Error: X".
			if(codeValue != 0) {
				//There was an error
				Node descriptionNode = responseNode.getAttributes().getNamedItem("description");
				if(descriptionNode == null) {
					throw new IOException("description node not found for error value");
				}//end if
				String description = descriptionNode.getNodeValue();
				if(description == null || description.trim().length() == 0) {
					throw new IOException("No description found for error");
				} else {
					throw new IOException("Error: "+description);
				}//end else
			}//end if
			
			// The help text is the value of the response element's first child, so it must sit
			// directly inside that element.
			Node helpNode = responseNode.getFirstChild();
			if(helpNode == null) {
				throw new IOException("helpNode is null");
			}//end if
			
			String help = helpNode.getNodeValue();
			// Stored before the message is sent so that handleMessage finds it set.
			helpText = help;
			
			Message msg = new Message();
			msg.what = R.id.helpXMLParsed;
			handler.sendMessage(msg);
			
		} catch (ParserConfigurationException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			return;
		} catch (SAXException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			return;
		} catch (NumberFormatException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			return;
		} catch (IOException e) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = e;
			handler.sendMessage(msg);
			return;
		} finally {
			// Still non-null only if parsing threw before the stream was closed above.
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					//ignore
				}//end catch
			}//end if
		}//end finally
	}//end parseResponse
	
}//end class HelpActivity
