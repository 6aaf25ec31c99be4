/*
 * Lets a user replace the weight recorded for an order. The order number arrives as an intent
 * extra, and the typed weight is sent as a GET query to the configured web service on a background
 * thread. The XML reply is then read for a description attribute. The worker thread reaches the UI
 * only through a Handler built on the main thread, using message codes 100 for progress text, 2320
 * for completion and -1 for errors. Requests that fail on the network, or that return an unusable
 * reply, are handed to FailedDispatchHandler under the tag CHANGE_WEIGHT, and the screen then
 * closes as if the change were complete.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import java.lang.reflect.Field;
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
 * Serves as its own click listener, its own Handler callback and, through run, the body of the
 * worker thread, so all three share the orders and weight fields.
 */
public class ChangeWeightActivity extends Activity implements Runnable, Handler.Callback, View.OnClickListener {

    /**
     * Message code for progress text; handleMessage matches it alongside the literal codes 2320
     * and -1, so it must stay distinct from them.
     */
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private final int PROGRESS_MESSAGE = 100;
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog; as a constant-initialized
     * final field it can serve as a case label.
     */
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private final int PROGRESS_DIALOG = 0;
    /**
     * Created in onCreate on the main thread, so messages sent from run or parseResponse are
     * handled there.
     */
    private Handler handler = null;
    /**
     * Set only by onCreateDialog; handleMessage dereferences it, so it must be non-null before any
     * message arrives.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Order number from the intent extra, shown in the label and sent as the ordernum parameter.
     */
    private String orders = null;
    /**
     * Trimmed weight written by saveWeight on the main thread just before the worker thread
     * starts; run reads it when building the URL.
     */
    private String weight = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.changeweight);
        // Reflection sets the private sHasPermanentMenuKey flag of ViewConfiguration to false; any
        // exception, including a missing action bar or field, is swallowed so the screen still
        // opens.
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ignored) {}
        handler = new Handler(this);
        Button changeWeightScreenSaveButton = (Button) findViewById(R.id.changeWeightScreenSaveButton);
        changeWeightScreenSaveButton.setOnClickListener(this);
        orders = getIntent().getStringExtra("com.pelvenia.mitgun.changeweightorders");
        TextView changeWeightScreenTopLabel = (TextView) findViewById(R.id.changeWeightScreenTopLabel);
        changeWeightScreenTopLabel.setText("Enter the new weight for order # " + orders);
        // The saved font size is applied in density-independent pixels to the label, the entry
        // field and the button alike.
        PreferenceSerializer pref = new PreferenceSerializer(this);
        DriverCompletePreferences prefs = pref.getApplicationPreferences();
        int fontSize = prefs.getFontSize();
        changeWeightScreenTopLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        EditText changeWeightScreenWeightField = (EditText) findViewById(R.id.changeWeightScreenWeightField);
        changeWeightScreenWeightField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
        changeWeightScreenSaveButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.changeweightmenu, menu);
        return true;
    }

    /**
     * Home and the back menu item both finish without saving; the save item takes the same path as
     * the button.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.changeWeightScreenSaveMenu:
                saveWeight();
                break;
            case R.id.changeWeightScreenBackMenu:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Called by the framework for showDialog(PROGRESS_DIALOG); builds a non-cancelable spinner and
     * stores it in the field so handleMessage can update and close it. Any other id returns null.
     */
    protected Dialog onCreateDialog(int DIALOG_ID) {
        ProgressDialog progressDialog = null;
        switch (DIALOG_ID) {
            case PROGRESS_DIALOG:
                if (this.progressDialog != null) {
                    this.progressDialog = null;
                }
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Please wait...");
                this.progressDialog = progressDialog;
                break;
            default:
                break;
        }
        return progressDialog;
    }

    /**
     * Runs on the worker thread started by saveWeight. Builds the request URL, requires HTTP 200,
     * reads the whole body into memory and hands it to parseResponse; each outcome ends in a
     * Handler message.
     */
    @SuppressWarnings({"NullableProblems"})
    public void run() {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        String weightURL = null;
        try {
            PreferenceSerializer prefSerializer = new PreferenceSerializer(this);
            DriverCompletePreferences prefs = prefSerializer.getApplicationPreferences();
            if (prefs != null) {
                String webServiceURL = prefs.getWebServiceURL();
                // A null or blank service URL is reported as an error without any network call.
                if (webServiceURL != null && webServiceURL.trim().length() != 0) {
                    // Each value is URL-encoded after the fixed command=changeweight parameter;
                    // for example order A 1 with weight 12.5 ends in &ordernum=A+1&weight=12.5.
                    weightURL = webServiceURL +
                            "?command=changeweight" +
                            "&drivernum=" + URLEncoder.encode(DriverCompleteSession.getUserLoginCredentials(this).getDriverNo(), "UTF-8") +
                            "&ordernum=" + URLEncoder.encode(orders, "UTF-8") +
                            "&weight=" + URLEncoder.encode(weight, "UTF-8");
                    URL url = new URL(weightURL);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
                    conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Language", "en-CA");
                    conn.setRequestProperty("Accept", "text/xml");
                    // Connect and read each time out after 20000 ms, that is 20 seconds, and the
                    // timeout surfaces as an IOException.
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(20000);
                    Log.d("ChangeWeightActivity", "Opening url: " + weightURL);
                    // getResponseCode performs the request; any status other than 200 is thrown as
                    // IOException so it takes the failed-dispatch path below.
                    int rc = conn.getResponseCode();
                    if (rc != HttpURLConnection.HTTP_OK) {
                        throw new IOException("HTTP Communication Error, ChangeWeightActivity.run: " + rc);
                    }
                    // Both progress messages are queued back to back, so the dialog shows the
                    // second text almost at once.
                    Message msg = new Message();
                    msg.what = PROGRESS_MESSAGE;
                    msg.obj = "Connected to server";
                    handler.sendMessage(msg);
                    msg = new Message();
                    msg.what = PROGRESS_MESSAGE;
                    msg.obj = "Receiving data from server";
                    handler.sendMessage(msg);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte b[] = new byte[1024];
                    inputStream = conn.getInputStream();
                    // Copies in 1024-byte chunks until read returns -1, so the reply size is
                    // bounded only by memory.
                    while(true) {
                        int bytesRead = inputStream.read(b);
                        if (bytesRead == -1) break;
                        out.write(b, 0, bytesRead);
                    }
                    // Closing and nulling here keeps the finally block from closing the stream or
                    // connection a second time.
                    inputStream.close();
                    inputStream = null;
                    conn.disconnect();
                    conn = null;
                    byte[] response = out.toByteArray();
                    out.close();
                    // new String decodes with the platform default charset for the log only;
                    // parsing works on the raw bytes.
                    Log.d("ChangeWeightActivity", new String(response));
                    parseResponse(response, weightURL);
                } else {
                    Message msg = new Message();
                    msg.what = -1;
                    msg.obj = new Exception("Unable to fetch web service url");
                    handler.sendMessage(msg);
                }
            } else {
                Message msg = new Message();
                msg.what = -1;
                msg.obj = new Exception("Unable to fetch application preferences");
                handler.sendMessage(msg);
            }
        } catch (UnsupportedEncodingException e) {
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
            // Network failures, timeouts and non-200 codes are saved with the built URL for later
            // resending, then reported with code 2320, which closes the screen instead of showing
            // an error.
            FailedDispatchHandler.FailedDispatch changeWeightFailedDispatch = new FailedDispatchHandler.FailedDispatch(weightURL, null, "CHANGE_WEIGHT", handler);
            FailedDispatchHandler fdHandler = new FailedDispatchHandler(this);
            fdHandler.serialize(changeWeightFailedDispatch);
            Message msg = new Message();
            msg.what = 2320;
            msg.obj = e;
            handler.sendMessage(msg);
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (conn != null) conn.disconnect();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Runs on the main thread. Unknown codes are ignored, and every case returns true to mark the
     * message handled.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case PROGRESS_MESSAGE:
                String info = msg.obj.toString();
                progressDialog.setMessage(info);
                break;
            case 2320: // Change weight command complete
                // Success and queued failures both land here: the spinner is dismissed and the
                // screen closes.
                progressDialog.dismiss();
                finish();
                break;
            case -1: // Error occurred
                Throwable throwable = (Throwable) msg.obj;
                // Falls back to toString when the message is null or blank, so an IOException
                // without text shows as java.io.IOException.
                String error = throwable.getMessage();
                if (error == null || error.trim().length() == 0) error = throwable.toString();
                // cancel closes the spinner but keeps the activity open, so the user can correct
                // the weight and try again.
                progressDialog.cancel();
                DriverCompleteUtility.showError(error, this);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Called from run on the worker thread. Expects a response element whose description attribute
     * decides the outcome: FAILED in any case means the driver lacks rights, and any other
     * non-blank value means success. Structural problems are thrown as IOException so they share
     * one catch block.
     */
    public void parseResponse(byte[] response, String url) {
        ByteArrayInputStream in = new ByteArrayInputStream(response);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(in);
            in.close();
            in = null;
            // Only the first response element in the document is read; any others are ignored.
            NodeList responseNodeList = document.getElementsByTagName("response");
            if (responseNodeList != null && responseNodeList.getLength() != 0) {
                Node responseNode = responseNodeList.item(0);
                if (responseNode != null) {
                    NamedNodeMap attributes = responseNode.getAttributes();
                    Node descriptionNode = attributes.getNamedItem("description");
                    if (descriptionNode != null) {
                        String description = descriptionNode.getNodeValue();
                        if (description != null && description.trim().length() != 0) {
                            description = description.trim();
                            // For example, a description of " failed " trims to "failed" and
                            // matches, while "OK" sends 2320.
                            if (description.equalsIgnoreCase("FAILED")) {
                                throw new IOException("No rights.\nYou dont have sufficient rights to change the weight of an order");
                            } else {
                                Message msg = new Message();
                                msg.what = 2320;
                                handler.sendMessage(msg);
                            }
                        } else {
                            throw new IOException("description is " + description);
                        }
                    } else {
                        throw new IOException("descriptionNode is null");
                    }
                } else {
                    throw new IOException("responseNode is null");
                }
            } else {
                throw new IOException("responseNodeList is null or zero length");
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
        } catch (IOException e) {
            // The rights error is the only IOException shown to the user with code -1. It is
            // recognised by comparing message text, so the two strings must stay identical. Every
            // other structural problem is queued for resending and closes the screen with 2320.
            Message msg = new Message();
            String m = e.getMessage();
            if (!m.equalsIgnoreCase("No rights.\nYou dont have sufficient rights to change the weight of an order")) {
                FailedDispatchHandler.FailedDispatch changeWeightFailedDispatch = new FailedDispatchHandler.FailedDispatch(url, null, "CHANGE_WEIGHT", handler);
                FailedDispatchHandler fdHandler = new FailedDispatchHandler(this);
                fdHandler.serialize(changeWeightFailedDispatch);
                msg.what = 2320;
            } else {
                msg.what = -1;
            }
            msg.obj = e;
            handler.sendMessage(msg);
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {}
        }
    }

    /**
     * Only the save button is registered with this listener, in onCreate.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.changeWeightScreenSaveButton) {
            saveWeight();
        }
    }

    /**
     * Validates on the main thread: blank or whitespace-only input shows an error and refocuses
     * the field without any network call.
     */
    private void saveWeight() {
        EditText changeWeightScreenWeightField = (EditText) findViewById(R.id.changeWeightScreenWeightField);
        String weight = changeWeightScreenWeightField.getText().toString();
        if (weight == null || weight.trim().length() == 0) {
            DriverCompleteUtility.showError("Please enter the weight", this);
            changeWeightScreenWeightField.requestFocus();
        } else {
            weight = weight.trim();
            this.weight = weight;
            // showDialog must come before the thread starts so that progressDialog exists before
            // the worker sends its first message.
            showDialog(PROGRESS_DIALOG);
            // A new thread is started for each save; run reads the this.weight value set just
            // above.
            Thread thread = new Thread(this);
            thread.start();
        }
    }

}
