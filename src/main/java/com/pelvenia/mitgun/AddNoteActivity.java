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
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.FailedDispatchHandler;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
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
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AddNoteActivity extends Activity implements Handler.Callback, Runnable, View.OnClickListener {
    
    private static final int PROGRESS_DIALOG = 0;
    
    private String orderNumbers = null;
    private ProgressDialog progressDialog = null;
    /**
     * Must differ from the -1 and 2320 codes handled in handleMessage.
     */
    private final int PROGRESS_MESSAGE = 100;
    private Handler handler = null;
    private String noteText = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the content view
        setContentView(R.layout.addnote);

        // Remove the menu soft key and show the home up button
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            final ViewConfiguration config = ViewConfiguration.get(this);
            // Setting this private platform flag to false makes the device report no hardware menu
            // key, so the menu items appear in the action bar overflow. If the field or the action
            // bar is missing, the exception is swallowed and the screen still works.
            final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (final Exception e) {
            // If there's no sHasPermanentMenuKey or no action bar, do nothing.
        }
      
        // Get the order numbers from the intent
        orderNumbers = getIntent().getStringExtra("com.pelvenia.mitgun.AddNoteOrders");

        // Set the activity title
        setTitle("Note for " + orderNumbers);

        // Set up the save note button click listener
        Button addNoteScreenSaveNoteButton = (Button)findViewById(R.id.addNoteScreenSaveNoteButton);
        addNoteScreenSaveNoteButton.setOnClickListener(this);

        // Set up the scan barcode button listener
        Button addNoteScreenScanBarcodeButton = (Button)findViewById(R.id.addNoteScreenScanBarcodeButton);
        addNoteScreenScanBarcodeButton.setOnClickListener(this);
        
        // Load application preferences
        PreferenceSerializer pref = new PreferenceSerializer(this);
        DriverCompletePreferences prefs = pref.getApplicationPreferences();

        // Set the font sizes for various controls
        int fontSize = prefs.getFontSize();

        // Set the size of the text in the controls
        TextView addNoteScreenNotesTextLabel = (TextView)findViewById(R.id.addNoteScreenNotesTextLabel);
        // Sizes are in dip, so the preferred font size scales with screen density.
        addNoteScreenNotesTextLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        EditText addNoteScreenNotesTextField = (EditText)findViewById(R.id.addNoteScreenNotesTextField);
        addNoteScreenNotesTextField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        addNoteScreenSaveNoteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        addNoteScreenScanBarcodeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);

        // The handler is created on the UI thread, so handleMessage runs there even though run()
        // and parseResponse post from the worker thread.
        handler = new Handler(this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Create the menu items 
        super.onCreateOptionsMenu(menu);
        
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.addnotemenu, menu);
        
        // Returning true makes the inflated menu visible.
        return true;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        // Retrieve the selected menu ID and process
        switch(item.getItemId()) {
        // The up button and the Back menu item both just close the screen, and no note is saved.
        case android.R.id.home:
        	finish();
        	break;
        case R.id.addNoteScreenSaveNoteMenu:
            // Save the note
            saveNote();
            break;
            
        case R.id.addNoteScreenScanBarcodeMenu:
            // Start a barcode scan
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
            break;
            
        case R.id.addNoteScreenBackMenu:
            // Go to previous screen
            finish();
            break;
            
        default:
            // This is not a menu item that we handle, so sent it to the parent
            retValue = super.onOptionsItemSelected(item);
            break;
        }
        
        return retValue;
    }
        
    /* (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        
        // Log the activity result event
        Log.d("addnote_onActivityResult", "Called onActivityResult");
        
        // Only the scanner's request code is handled; any other activity result is ignored.
        if (requestCode == IntentIntegrator.REQUEST_CODE) { 
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (result != null) {
                String barcodeReading = result.getContents();
                
                // Get the notes text control and append the barcode scan value to it's contents
                EditText txt = (EditText)findViewById(R.id.addNoteScreenNotesTextField);
                // Each scan appends "barcode=<value>," to the existing text, so repeated scans add
                // up in one note.
                txt.setText(txt.getText() + "barcode=" + barcodeReading + ",");
            }
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onCreateDialog(int)
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retAlert = null;
        switch (id) {
        case PROGRESS_DIALOG:
            // showDialog caches the dialog per id, so this normally runs once. Later saves reuse
            // the same instance.
            if (progressDialog != null) {
                progressDialog = null;
            }

            // Create the progress dialog with the configuration
            ProgressDialog dialog = new ProgressDialog(this);

            // Set the dialog parameters
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Adding note, please wait...");

            // And save the instance to the state id variable
            progressDialog = dialog;

            // Assign the dialog to the return alert
            retAlert = dialog;
            break;
        }
        return retAlert;
    }

    /* (non-Javadoc)
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean retValue = true;
        // Message codes: -1 carries a Throwable to show as an error, PROGRESS_MESSAGE carries text
        // for the dialog, and 2320 closes the dialog and the activity. For 2320, obj is ignored
        // even when it carries an exception.
        switch (msg.what) {
        case -1:
            Throwable err = (Throwable)msg.obj;
            String errMessage = err.getMessage();
            // Some exceptions carry no message. Fall back to toString so the error box always
            // shows at least the exception type.
            if ((errMessage == null) || (errMessage.trim().length() == 0)) {
                errMessage = err.toString();
            }
            // Cancel the dialog and show the error message
            progressDialog.cancel();
            DriverCompleteUtility.showError(errMessage, this);
            break;
        case PROGRESS_MESSAGE:
            // A message to update the progress dialog
            progressDialog.setMessage(msg.obj.toString());
            break;
        case 2320:
            // All done, dismiss the progress dialog and finish the activity
            progressDialog.dismiss();
            finish();
            break;
        }
        
        return retValue;
    }

    /**
     * Saves the text that was added to the order.
     */
    private void saveNote() { 
        // Get the order text control and it's contents
        EditText addNoteScreenNotesTextField = (EditText)findViewById(R.id.addNoteScreenNotesTextField);
        String text = addNoteScreenNotesTextField.getText().toString();
        
        // Check to make sure it's not null or empty
        if ((text == null) || (text.trim().length() == 0)) {
            // Show error message and return focus to the text edit view
            DriverCompleteUtility.showError("Enter the note text", this);
            addNoteScreenNotesTextField.requestFocus();
        } else {
            // Get the text and assign it to the note text
            this.noteText = text;
            // Show a progress dialog box during this activity
            showDialog(PROGRESS_DIALOG);
            
            // Kick off the note saving in the background
            Thread completeThread = new Thread(this);
            completeThread.start();
        }
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        HttpURLConnection urlConnection = null;
        InputStream in = null;
        
        try {
            URL dispatchURL = null;
            String addNoteURL = null;
            try {
            	
                // Load application preferences
                PreferenceSerializer pref = new PreferenceSerializer(this);
                DriverCompletePreferences prefs = pref.getApplicationPreferences();

                // Get the web service URL from the application preferences
                if (prefs != null) {
                    String webServiceURL = prefs.getWebServiceURL();
                    if ((webServiceURL != null) && (webServiceURL.trim().length() != 0)) {
                        // Fetch the driver
                    	String drivernum = DriverCompleteSession.getUserLoginCredentials(this).getDriverNo();

                        // Build the URL
                        addNoteURL = webServiceURL + "?command=addnote" +
                                                     "&drivernum=" + URLEncoder.encode(drivernum, "UTF-8") +
                                                     "&ordernum=" + URLEncoder.encode(this.orderNumbers, "UTF-8") +
                                                     "&notetext=" + URLEncoder.encode(this.noteText, "UTF-8");
                        dispatchURL = new URL(addNoteURL);
                        
                        // Create an instance of the HttpURLConnection 
                        urlConnection = (HttpURLConnection)dispatchURL.openConnection();
                        
                        // Set the request properties
                        urlConnection.setRequestProperty("IF-Modified-Since","05april 2005 15:17:19 GMT");
                        urlConnection.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                        urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
                        urlConnection.setRequestProperty("Content-Language", "en-CA");
                        urlConnection.setRequestProperty("Accept", "text/xml");

                        // Set the connection timeouts
                        urlConnection.setConnectTimeout(20000);
                        urlConnection.setReadTimeout(20000);
                        
                        // Log the url connection open event
                        Log.d("AddNoteActivity", "Opening url: " + addNoteURL);

                        // Fetch the resulting response code
                        int responseCode = urlConnection.getResponseCode();
                        // Only HTTP 200 continues. Any other status is turned into an IOException
                        // so it takes the retry path below.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP Communication Error, AddNoteActivity.run: " + responseCode);
                        } else {
                            // Send a message indicating the content is being processed
                            Message m1 = new Message();
                            m1.what = PROGRESS_MESSAGE;
                            m1.obj = "Connected to server";
                            handler.sendMessage(m1);

                            // Send a message indicating the content is being processed
                            m1 = new Message();
                            m1.what = PROGRESS_MESSAGE;
                            m1.obj = "Receiving data from server";
                            handler.sendMessage(m1);
                            
                            // Read response from server   
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            in = null;
                            // The body is read in 1 KB chunks until read returns -1, and the whole
                            // reply is kept in memory for parsing.
                            byte[] inBuff = new byte[1024];
                            in = urlConnection.getInputStream();
                            int bCnt = 0;
                            
                            // Read the contents of the input stream
                            while (true) {
                                // Read a set of bytes
                                bCnt = in.read(inBuff);
                                
                                if (bCnt == -1) {
                                    break;
                                }
                                
                                // Write the buffer to the byte output stream
                                bos.write(inBuff, 0, bCnt);
                            }

                            // Close the input stream and disconnect from the URL connection
                            in.close();
                            in = null;
                            urlConnection.disconnect();
                            urlConnection = null;
                            
                            // Fetch the byte buffer and parse the response
							byte responseBuffer[] = bos.toByteArray();
							bos.close();
                            
                            // Log the response
                            Log.d("AddNoteActivity", new String(responseBuffer));
                            // parseResponse runs on the worker thread and sends its own done or
                            // error message. run() sends nothing more after this call.
                            parseResponse(responseBuffer, addNoteURL);
                        }
                    } else {
                        // Report the error
                        Throwable err = new Exception("Unable to fetch web service url");
                        Message m = new Message();
                        m.what = -1;
                        m.obj = err;
                        handler.sendMessage(m);
                    }
                } else {
                    // Report the error
                    Throwable err = new Exception("Unable to fetch application preferences");
                    Message m = new Message();
                    m.what = -1;
                    m.obj = err;
                    handler.sendMessage(m);
                }
            } catch (UnsupportedEncodingException err) {
                // Report the error
                Message m = new Message();
                m.what = -1;
                m.obj = err;
                handler.sendMessage(m);
            } catch (MalformedURLException err) {
                // Report the error
                Message m = new Message();
                m.what = -1;
                m.obj = err;
                handler.sendMessage(m);
            } catch (IOException err) {
                // Store the dispatch URL for a later retry
                FailedDispatchHandler.FailedDispatch dispatch = new FailedDispatchHandler.FailedDispatch(addNoteURL,null,"ADD_NOTE",handler);
                FailedDispatchHandler dispatchHandler = new FailedDispatchHandler(this);
                dispatchHandler.serialize(dispatch);
                
                // Finish the activity
                Message m = new Message();
                m.what = 2320;
                m.obj = err;
                handler.sendMessage(m);

            }
        } finally {
            // This runs on every exit path and closes whatever the success path left open. Errors
            // while closing are ignored.
            try {
                if (in != null) {
                    in.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            } catch (IOException err) { }
        }
        
    }

    /**
     * The response will be in xml format and must be parsed accordingly 
     */
    private void parseResponse(byte[] responseBuffer, String dispatchURL) {
        // Create an input stream from the response buffer
        ByteArrayInputStream in = new ByteArrayInputStream(responseBuffer);

        try {
            // Parse the XML document
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // Never resolve external entities from the server response
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document document = builder.parse(in);
            
            // Finished with the input stream
            in.close();
            in = null;
            
            // Process the child elements
            NodeList responseNodeList = document.getElementsByTagName("response");
            if ((responseNodeList == null) || (responseNodeList.getLength() == 0)) {
                throw new IOException("responseNodeList is null or zero length");
            }
        	
            // Fetch this response element
            Node responseNode = responseNodeList.item(0);
            
            // fetch the error code and error description attributes
            Node codeAttribute = responseNode.getAttributes().getNamedItem("code");

            if (codeAttribute == null) {
                throw new IOException("codeAttribute is null");
            }
            
            // Fetch attribute value
            String codeValue = codeAttribute.getNodeValue();
            int errorCode = Integer.parseInt(codeValue);
            
            // If error code is non zero then process error
            if (errorCode != 0) {
                Node descriptionAttribute = responseNode.getAttributes().getNamedItem("description");
                if (descriptionAttribute == null) {
                    throw new IOException("descriptionAttribute is null");
                }
                
                // Fetch attribute value
                String descriptionValue = descriptionAttribute.getNodeValue();
                
                // Check if the description is FAILED for the order, don't allow dispatch to be stored again
                if (descriptionValue.trim().equalsIgnoreCase("FAILED")) {
                    // This exact text is matched at the catch below to tell a refused note from a
                    // transport failure. Change both strings together, or refused notes will be
                    // queued for retry.
                    throw new IOException("No rights.\nYou dont have sufficient rights to add notes to an order");
                }
                
                // Any other description is the server's refusal: show it, don't store the dispatch
                Message m = new Message();
                m.what = -1;
                m.obj = new Exception(descriptionValue);
                handler.sendMessage(m);
                return;
            } 
            
            // Send a message to the handler
            Message m = new Message();
            m.what = 2320;
            handler.sendMessage(m);
            
        } catch (ParserConfigurationException err) {
            // Report the error
            Message m = new Message();
            m.what = -1;
            m.obj = err;
            handler.sendMessage(m);
        } catch (SAXException err) {
            // Report the error
            Message m = new Message();
            m.what = -1;
            m.obj = err;
            handler.sendMessage(m);
        } catch (NumberFormatException err) {
            // A code that is not a number: report the error
            Message m = new Message();
            m.what = -1;
            m.obj = err;
            handler.sendMessage(m);
        } catch (IOException err) {
        	// Any other IOException (read failure, missing response element, or a missing code or
        	// description attribute) queues the URL for retry and then finishes, just like the
        	// network path in run().
        	Message m = new Message();
        	String errMessage = err.getMessage();
            // if message doesnt match then its a network failure
            if(!errMessage.equalsIgnoreCase("No rights.\nYou dont have sufficient rights to add notes to an order")) {
	            // Store the dispatch URL for a later retry
	            FailedDispatchHandler.FailedDispatch dispatch = new FailedDispatchHandler.FailedDispatch(dispatchURL,null,"ADD_NOTE",handler);
	            FailedDispatchHandler dispatchHandler = new FailedDispatchHandler(this);
	            dispatchHandler.serialize(dispatch);
	            
	            // Finish the activity
	            m.what = 2320;
            } else {
            	m.what = -1;
            }
            m.obj = err;
            handler.sendMessage(m);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException err) { }
            }
        }
    }
    
    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // The button and the menu item run the same code paths, so saving and scanning behave the
        // same from either.
        int id = v.getId();
        switch (id) {
        case R.id.addNoteScreenSaveNoteButton:
            saveNote();
            break;
        case R.id.addNoteScreenScanBarcodeButton:
            // Start a barcode scan
            IntentIntegrator integrator = new IntentIntegrator(this);
            integrator.initiateScan();
            break;
        }
    }
    
}
