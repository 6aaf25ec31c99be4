/*
 * Lets a driver post a chat message for an order to the web service named in the application
 * preferences. onCreate takes the order number from the launching intent, applies the preferred
 * font size and wires the button. The button and the menu item both lead to addChatMessage, which
 * checks the text, shows the progress dialog and starts a worker thread that runs run(). run()
 * sends the message as a GET request and passes the reply to parseResponse. Results return to the
 * main thread as Handler messages: -1 shows an error, 2320 closes the screen and PROGRESS_MESSAGE
 * changes the dialog text.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

public class ChatMessageActivity extends Activity implements Runnable, Handler.Callback, View.OnClickListener
{
    /**
     * Built in onCreate with this activity as its callback, so messages sent from the worker
     * thread are handled by handleMessage on the main thread.
     */
    private Handler handler = null;
    /**
     * The message code for status text, kept apart from -1 (error) and 2320 (close screen).
     */
    private final int PROGRESS_MESSAGE = 100;
    
    /**
     * Set by onCreateDialog. handleMessage uses it without a null check, so it must exist before
     * the worker sends any message, which addChatMessage ensures by showing the dialog before
     * starting the thread.
     */
    private ProgressDialog progressDialog = null;
    private static final int PROGRESS_DIALOG = 0;
    /**
     * Holds the intent's order number, or an empty string so that URLEncoder.encode in run() is
     * never given null.
     */
    private String chatOrderNo = null;
    /**
     * Written on the main thread before Thread.start and read by the worker; the start call makes
     * the write visible to that thread.
     */
    private String chatMessage = null;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.chatmessage);
        
        Intent intent = getIntent();
        String orderNo = intent.getStringExtra("com.pelvenia.mitgun.ChatMessageOrderNo");
        
        // When the extra is absent, the order field keeps its layout default and an empty order
        // number is sent.
        if(orderNo != null) {
        	chatOrderNo = orderNo;
        	EditText chatMessageScreenOrderNoField = (EditText) findViewById(R.id.chatMessageScreenOrderNoField);
        	chatMessageScreenOrderNoField.setText(orderNo);
        } else {
        	chatOrderNo = "";
        }
        
        Button chatMessageScreenAddMessageButton = (Button)findViewById(R.id.chatMessageScreenAddMessageButton);
        chatMessageScreenAddMessageButton.setOnClickListener(this);
        
        // getting application preferences to read the font size
        PreferenceSerializer pref = new PreferenceSerializer(this);
        DriverCompletePreferences prefs = pref.getApplicationPreferences();
        
        // The same size is applied in dip units to both labels, both fields and the button.
        int fontSize = prefs.getFontSize();
        
        TextView chatMessageScreenOrderNoLabel = (TextView) findViewById(R.id.chatMessageScreenOrderNoLabel);
        chatMessageScreenOrderNoLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        
        EditText chatMessageScreenOrderNoField = (EditText) findViewById(R.id.chatMessageScreenOrderNoField);
        chatMessageScreenOrderNoField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        
        TextView chatMessageScreenMessageLabel = (TextView) findViewById(R.id.chatMessageScreenMessageLabel);
        chatMessageScreenMessageLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        
        EditText chatMessageScreenMessageField = (EditText) findViewById(R.id.chatMessageScreenMessageField);
        chatMessageScreenMessageField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        
        chatMessageScreenAddMessageButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        handler = new Handler(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// function to create the options menu
    	super.onCreateOptionsMenu(menu);
    	
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.chatmessagemenu, menu);
    	
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {	
    	// function is called anytime that user selects any menu.
    	int menuID = item.getItemId();
    	
    	// Back closes the screen; the add item follows the same path as the button.
    	if(menuID == R.id.chatMessageScreenBackMenu) {
    		finish();
    	} else if(menuID == R.id.chatMessageScreenAddMessageMenu) {
    		addChatMessage();
    	}

    	return false;
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// this method is called by the Android framework the very first time a dialog
    	// needs to be shown (as well as when Activity.removeDialog has been called).
    	ProgressDialog dialog = null;
    	
    	// Only PROGRESS_DIALOG builds a dialog; other ids return null. The new dialog is also kept
    	// in progressDialog so that handleMessage can close it.
    	if(id == PROGRESS_DIALOG)
    	{
    		if (progressDialog != null) {
    			progressDialog = null;
            }
            
    		dialog = new ProgressDialog(this);
            // The dialog cannot be cancelled by the user; only handleMessage closes it, once the
            // worker reports back.
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Adding message, please wait...");

            progressDialog = dialog;
    	}
    	
    	return dialog;
    }

	@Override
	public void run()
	{
		// Kept outside the try so that finally can release them if a read fails partway; both are
		// set to null after a normal close so that finally does not close them twice.
		HttpURLConnection conn = null;
		InputStream is = null;
		
		try
		{
			String addChatMessageURL = null;
			
			try
			{
				PreferenceSerializer pref = new PreferenceSerializer(ChatMessageActivity.this);
				DriverCompletePreferences prefs = pref.getApplicationPreferences();
			
				// Each early return sends -1, so the dialog is cancelled and an error is shown
				// instead of leaving the spinner up.
				if(prefs == null) {
					
					Message msg = new Message();
					msg.what = -1;
					
					msg.obj = new Exception("Unable to fetch application preferences");
					handler.sendMessage(msg);
					
					return;
				}
				
				String webServiceURL = prefs.getWebServiceURL();
				
				if(webServiceURL == null || webServiceURL.trim().length() == 0) {
					
					Message msg = new Message();
					msg.what = -1;
					
					msg.obj = new Exception("Unable to fetch web service url");
					handler.sendMessage(msg);
					
					return;
				}
				
				String driverNo = DriverCompleteSession.getUserLoginCredentials(this).getDriverNo();
				
										
				// Example: base S, order "A 1", driver "7" and text "hi" give
				// S?command=postchatmessage&orderno=A+1&sender=7&text=hi, because URLEncoder turns
				// a space into '+'.
				addChatMessageURL = new StringBuilder(webServiceURL).append("?command=postchatmessage")
										.append("&orderno=").append(URLEncoder.encode(chatOrderNo, "UTF-8"))
										.append("&sender=").append(URLEncoder.encode(driverNo, "UTF-8"))
										.append("&text=").append(URLEncoder.encode(chatMessage, "UTF-8")).toString();
				
				conn = (HttpURLConnection)(new URL(addChatMessageURL).openConnection());
				
				// setting request properties
				conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
				conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			    conn.setRequestProperty("Content-Language", "en-CA");
			    conn.setRequestProperty("Accept", "text/xml");
			    // A connect or read timeout raises a SocketTimeoutException, an IOException, so it
			    // takes the stored-dispatch path below.
			    conn.setConnectTimeout(20000);
			    conn.setReadTimeout(20000);
			    
				Log.d("ChatMessageActivity", new StringBuilder("Opening url: ").append(addChatMessageURL).toString());
				
				int responseCode = conn.getResponseCode();
				
				// A non-200 status is turned into an IOException on purpose, so it is handled like
				// a network failure.
				if(responseCode != HttpURLConnection.HTTP_OK)
					throw new IOException(new StringBuilder("HTTP Communication Error, ChatMessageActivity.run: " ).append(responseCode).toString());
				
				// The two status texts are sent one after another; the handler applies them in
				// order, so the second one replaces the first.
				Message msg = new Message();
				msg.what = PROGRESS_MESSAGE;
				msg.obj = "Connected to server";
				handler.sendMessage(msg);
				
				msg = new Message();
				msg.what = PROGRESS_MESSAGE;
				msg.obj = "Receiving data from server";
				handler.sendMessage(msg);

				ByteArrayOutputStream out = new ByteArrayOutputStream();
					
				int size = 0;
				byte[] buffer = new byte[1024];
					
				is = conn.getInputStream();
					
				// read returns -1 at end of stream; each pass copies only the size bytes actually
				// read.
				for(;true;) {
					size = is.read(buffer);
						
					if(size == -1)
						break; 
						
					out.write(buffer, 0, size);
				}
					
				is.close();
				is = null;
			
				conn.disconnect();
				conn = null;

				byte[] chatResponsebytes = out.toByteArray();
				out.close();

				// Uses the platform default charset; the result is only written to the log.
				Log.d("ChatMessageActivity", new String(chatResponsebytes));
				
				// Runs on the worker thread and sends its own result message, so run() sends
				// nothing after this call.
				parseResponse(chatResponsebytes, addChatMessageURL);
			}
			catch(UnsupportedEncodingException e) {
				Message msg = new Message();
				msg.what = -1;
				msg.obj = e;
				
				handler.sendMessage(msg);
			}
			catch (MalformedURLException e) {
				// MalformedURLException is a subclass of IOException, so this catch must come
				// before the IOException catch; it is reported as an error and not stored.
				Message msg = new Message();
				msg.what = -1;
				msg.obj = e;
				
				handler.sendMessage(msg);
			}
			catch (IOException e) {
				// Network, timeout and status failures store the full request URL under
				// "ADD_CHAT_MESSAGE" through FailedDispatchHandler, then send 2320, so the screen
				// closes just as it does on success.
				FailedDispatchHandler.FailedDispatch dispatch = new FailedDispatchHandler.FailedDispatch(addChatMessageURL, null, "ADD_CHAT_MESSAGE", handler);
				
				FailedDispatchHandler fdHandler = new FailedDispatchHandler(this);
				fdHandler.serialize(dispatch);
				
				Message msg = new Message();
				msg.what = 2320;
				msg.obj = e;
			
				handler.sendMessage(msg);
			}
		
		} finally {
			// Releases whatever the normal path did not close; errors raised while closing are
			// ignored.
			try {
				if(is != null) is.close();
				if(conn != null) conn.disconnect();
			} catch (IOException e) {}
		}
	}
	
	/**
	 * Reads the code attribute of the first response element. Example: code="0" sends 2320;
	 * code="5" with description="Bad order" sends -1 carrying "Error: Bad order".
	 */
	private void parseResponse(byte[] response, String addChatMessageURL)
	{
		ByteArrayInputStream in = new ByteArrayInputStream(response);
		
		try {
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(in);
			
			in.close();
			in = null;
			
			// Searches the whole document, so response need not be the root element; only the
			// first match is used.
			NodeList responseNodeList = doc.getElementsByTagName("response");
			
			// A missing element or attribute is thrown as an IOException on purpose, so the
			// request is stored in the same way as a network failure.
			if(responseNodeList == null || responseNodeList.getLength() == 0)
				throw new IOException("responseNodeList is null or zero length");
			
			Node responseNode = responseNodeList.item(0);
			Node codeAttribute = responseNode.getAttributes().getNamedItem("code");
			
			if(codeAttribute == null)
				throw new IOException("codeAttribute is null");
			
			String errCode = codeAttribute.getNodeValue();
			int errorCode = Integer.parseInt(errCode);
			
			// Only code 0 counts as success. A non-numeric code makes parseInt throw, which is
			// shown as an error.
			if(errorCode != 0) {
				Node descriptionAttribute = responseNode.getAttributes().getNamedItem("description");
				
				if(descriptionAttribute == null)
					throw new IOException("description node not found for error value");
				
				String errorMessage = descriptionAttribute.getNodeValue();
				
				if(errorMessage == null || errorMessage.trim().length() == 0)
					throw new IOException("No description found for error");
				
				// A non-zero server code is the server's refusal: it is shown in the error dialog,
				// not queued for resend like a network failure.
				Message msg = new Message();
				msg.what = -1;
				msg.obj = new Exception(new StringBuilder("Error: ").append(errorMessage).toString());
				handler.sendMessage(msg);
				return;
			}
	
			// No obj is attached, because handleMessage does not read obj for 2320.
			Message msg = new Message();
			msg.what = 2320;
			handler.sendMessage(msg);
		}
		catch (ParserConfigurationException exception) {
			// Parser setup errors, malformed XML and a non-numeric code are all shown as errors
			// and not stored.
			Message msg = new Message();
			msg.what = -1;
			msg.obj = exception;
			
			handler.sendMessage(msg);
		}
		catch (SAXException exception) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = exception;
			
			handler.sendMessage(msg);
		}
		catch (NumberFormatException exception) {
			Message msg = new Message();
			msg.what = -1;
			msg.obj = exception;
			
			handler.sendMessage(msg);
		}
		catch (IOException exception) {
			// Same store-then-close handling as the IOException path in run().
			FailedDispatchHandler.FailedDispatch dispatch = new FailedDispatchHandler.FailedDispatch(addChatMessageURL, null, "ADD_CHAT_MESSAGE", handler);
			
			FailedDispatchHandler fdHandler = new FailedDispatchHandler(this);
			fdHandler.serialize(dispatch);

			Message msg = new Message();
			msg.what = 2320;
			msg.obj = exception;
		
			handler.sendMessage(msg);
		} finally {
			try {
				if(in != null) in.close();
			} catch (IOException e) {}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		
        // Runs on the main thread; returning true marks every message as handled.
        int filtercode = msg.what;
        Object data = msg.obj;
        
        switch(filtercode)
        {
        case -1:
        	{
        		// Every -1 message in this class carries a Throwable. When its message is empty,
        		// toString is used instead; for example, new Exception() shows as
        		// "java.lang.Exception".
        		Throwable throwable = (Throwable)data;	
	        	String errmsg = throwable.getMessage();
				
	            if(errmsg == null || errmsg.trim().length() == 0)
	                errmsg = throwable.toString();
	            
	            // The dialog is cancelled but the activity stays open, so the user can edit the
	            // text and send again.
	            progressDialog.cancel();
	            
	            DriverCompleteUtility.showError(errmsg, ChatMessageActivity.this);	            
	        }
	        break;
	        
        // 2320 covers both a confirmed post and a stored failure; both close the screen.
        case 2320:
        	progressDialog.dismiss();
        	finish();        	
	        break;
	        
        case PROGRESS_MESSAGE:
        	// PROGRESS_MESSAGE always carries a String.
        	progressDialog.setMessage(data.toString());
        	break;
        }
        return true;
	}
	
	private void addChatMessage()
	{
		EditText chatMessageScreenMessageField = (EditText) findViewById(R.id.chatMessageScreenMessageField);
		
		String message = chatMessageScreenMessageField.getText().toString();
		// getText().toString() yields a string, so the trim check is what rejects empty or
		// whitespace-only input.
		if(message == null || message.trim().length() == 0) {
			DriverCompleteUtility.showError("Please enter the message", ChatMessageActivity.this);
			chatMessageScreenMessageField.requestFocus();
			
			return;
		}
		
		chatMessage = message;
		
		// showDialog builds the dialog on first use, before the worker exists; handler messages
		// can only be processed after this method returns to the main loop.
		showDialog(PROGRESS_DIALOG);
		// Each accepted send starts a new thread; while it runs, the non-cancellable dialog covers
		// the screen.
		Thread thread = new Thread(this);
      	thread.start();
	}

	@Override
	public void onClick(View view) {
		int viewID = view.getId();
		
		// The button follows the same path as the menu's add item.
		if(viewID == R.id.chatMessageScreenAddMessageButton)
		{
			addChatMessage();
		}
	}
}
