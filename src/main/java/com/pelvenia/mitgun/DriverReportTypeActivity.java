/*
 * Shows the list of report types available to the logged-in driver, fetched as XML from the web
 * service URL stored in the application preferences. Each resume and each press of the refresh
 * menu shows a spinner dialog and starts a worker thread that runs run(), which downloads the
 * reply and hands the bytes to parseResponse() on that same thread. The worker never touches
 * views. It posts Handler messages (100 for progress text, 2320 for the parsed list, -1 for an
 * error), and handleMessage() applies them on the main thread, updating or closing the shared
 * progressDialog and binding a new ReportTypeAdapter. Each list row is a button that opens
 * DriverReportActivity for its report.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.util.ResponseParser;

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
 * The activity is its own worker Runnable, its own Handler callback and the parser of the
 * downloaded bytes, so the fields below are shared between the main thread and the fetch thread.
 */
public class DriverReportTypeActivity extends Activity 
                                      implements Runnable, Handler.Callback,
                                      ResponseParser,
                                      AdapterView.OnItemClickListener {

    private final static int PROGRESS_DIALOG = 0;
    private ProgressDialog progressDialog = null;
    /**
     * Code for progress text messages; handleMessage() also uses 2320 for a finished list and -1
     * for an error.
     */
    private final int PROGRESS_MESSAGE = 100;
    /**
     * Built in onCreate() on the main thread, so every message the worker sends is handled there;
     * run() relies on it being set before the first fetch.
     */
    private Handler handler = null;
    /**
     * Replaced with a new adapter each time a list arrives, never updated in place.
     */
    private ReportTypeAdapter adapter = null;
    
    public DriverReportTypeActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.driverreporttype);
        
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            //this forces an action bar if the equipped device happens to have a menu button.
            ViewConfiguration config = ViewConfiguration.get(this);
            // The private field sHasPermanentMenuKey is forced to false through reflection so the
            // options menu appears as an action bar overflow even on devices with a hardware menu
            // key. Any failure here, such as a missing field or no action bar, is swallowed, and
            // the screen still loads.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch(Exception ex) {
            
        }
        
        // Must be created before onResume() calls refreshReportTypes(), because the worker thread
        // sends all its results through this handler.
        handler = new Handler(this);
        PreferenceSerializer pref = new PreferenceSerializer(DriverReportTypeActivity.this);
        DriverCompletePreferences prefs = pref.getApplicationPreferences();
        int fontSize = prefs.getFontSize();
        TextView driverReportScreenTopLabel = (TextView)findViewById(R.id.driverReportScreenTopLabel);
        // The stored font size is applied in density-independent units, the same way each list row
        // is sized in getView().
        driverReportScreenTopLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Fetching here means the list is reloaded on first display and again on each return to
        // this screen, for example after backing out of a report.
        refreshReportTypes();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;
        
        // Any other id yields null, so only the progress spinner can be created here.
        if(id == PROGRESS_DIALOG) {
            if(progressDialog != null) {
                progressDialog = null;
            }
            
            dialog = new ProgressDialog(this);
            // Not cancelable, so the user cannot close it while the worker runs; only
            // handleMessage() closes it, on a list or on an error.
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setMessage("Fetching report types, please wait...");

            // Kept in a field so handleMessage() can change its text and close it later.
            progressDialog = dialog;
        }

        return dialog;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.driverreporttypemenu, menu);
        
        return(true);
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retcode = true;

        switch(item.getItemId()) {
            // The action bar's up arrow and the back menu item both just finish this activity.
            case android.R.id.home:
                finish();
            break;

            case R.id.driverReportTypeScreenRefreshMenu:
                retcode = true;
                refreshReportTypes();
            break;
            
            case R.id.driverReportTypeScreenBackMenu:
                retcode = true;
                finish();
            break;
            
            default:
                // Unknown items go to the base class, which decides the return value.
                retcode = super.onOptionsItemSelected(item);
            break;
        }
        
        return(retcode);
    }    
    
    private void refreshReportTypes() {
        // The dialog is requested before the thread starts, so progressDialog is set by the time
        // handleMessage() processes any message from the worker. Each call starts a new thread.
        showDialog(PROGRESS_DIALOG);
        Thread thread = new Thread(this);
        thread.start();
    }
    
    public void run() {
        InputStream is = null;
        HttpURLConnection conn = null;
        
        try {
            // Runs on the worker thread; every failure path posts a -1 message instead of
            // throwing, so the spinner is always closed and an error shown.
            PreferenceSerializer serializer = new PreferenceSerializer(this);
            DriverCompletePreferences prefs = serializer.getApplicationPreferences();
            if(prefs == null) {
                Message msg = new Message();
                msg.what = -1;
                msg.obj = new Exception("Unable to fetch application preferences");
                this.handler.sendMessage(msg);
                return;
            }
            
            String webServiceURL = prefs.getWebServiceURL();
            if(webServiceURL == null || webServiceURL.trim().length() == 0) {
                Message msg = new Message();
                msg.what = -1;
                msg.obj = new Exception("Unable to fetch web service url");
                this.handler.sendMessage(msg);
                return;
            }
            
            // The query adds the command and the URL-encoded driver number, so a driver number "A
            // 12" is sent as drivernum=A+12.
            StringBuilder sb = new StringBuilder(webServiceURL);
            sb.append("?command=driverreport");
            sb.append("&drivernum=");
            String drivernum = DriverCompleteSession.getUserLoginCredentials(this).getDriverNo();
            sb.append(URLEncoder.encode(drivernum, "UTF-8"));
            String surl = sb.toString();
            
            URL url = new URL(surl);
            conn = (HttpURLConnection)url.openConnection();
            
            //Typical Request properties. These can be adjusted as required.
            conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
            conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Language", "en-CA");
            conn.setRequestProperty("Accept", "text/xml");
            
            // Connecting and reading each time out after 20000 ms (20 seconds), which surfaces as
            // an IOException and then a -1 message.
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            
            Log.d("DriverReportTypeActivity", "Opening url: " + surl);
            int rc = conn.getResponseCode();
            // Any status other than 200 is turned into an IOException, so it takes the same error
            // path as a network failure.
            if(rc != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP Communication Error, DriverReportTypeActivity.run: " + rc);
            }
            
            // Updates the spinner text before the body is read, as the download can take a while.
            Message msg = new Message();
            msg.what = this.PROGRESS_MESSAGE;
            msg.obj = "Receiving data from server";
            this.handler.sendMessage(msg);
            
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            is = conn.getInputStream();
            
            // Copies the body in 1024-byte chunks until read() returns -1; a 2500-byte reply could
            // come as 1024, 1024 and 452 bytes.
            while(true) {
                int bytesRead = is.read(buffer);
                if(bytesRead == -1) {
                    break;
                }
                out.write(buffer, 0, bytesRead);
            }
            
            is.close();
            is = null;
            
            conn.disconnect();
            // The stream and connection are nulled after closing so the finally block does not
            // close them a second time.
            conn = null;
            
            byte[] responseBytes = out.toByteArray();
            
            out.close();
            
            Log.d("DriverReportTypeActivity", new String(responseBytes));
            // Parsing stays on this worker thread; parseResponse() posts its own result or error
            // message.
            parseResponse(responseBytes);
        }
        catch(UnsupportedEncodingException e) {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = e;
            this.handler.sendMessage(msg);
        }
        catch(MalformedURLException e) {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = e;
            this.handler.sendMessage(msg);
        }
        catch(IOException e) {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = e;
            this.handler.sendMessage(msg);
        }
        finally {
            // Closes whatever is still open after an early failure; errors while closing are
            // ignored.
            try {
                if(is != null) {
                    is.close();
                }
                
                if(conn != null) {
                    conn.disconnect();
                }
            }
            catch(IOException ge) {
                
            }
        }        
    }

    /**
     * Runs on the main thread and always returns true, so the Handler does nothing further with
     * the message.
     */
    public boolean handleMessage(Message msg) {
        switch(msg.what) {
            case PROGRESS_MESSAGE:
                progressDialog.setMessage(msg.obj.toString());
            break;
            
            // report type list received
            case 2320:
                progressDialog.dismiss();
                // The 2320 message carries the ArrayList built in parseResponse(); the cast is
                // unchecked.
                ArrayList<ReportType> list = (ArrayList<ReportType>)msg.obj;
                adapter = null;
                adapter = new ReportTypeAdapter(this, list);
                ListView mainListView = (ListView)this.findViewById(R.id.mainListView);
                mainListView.setAdapter(adapter);
            break;
            
            case -1:
                Throwable err = (Throwable)msg.obj;
                String errMessage = err.getMessage();
                // Exceptions without a message fall back to toString(), so the user still sees at
                // least the exception class name.
                if(errMessage == null || errMessage.trim().length() == 0) {
                    errMessage = err.toString();
                }
                progressDialog.cancel();
                DriverCompleteUtility.showError(errMessage, this);
            break;
            
            default:
                break;
        }
        
        return(true);
    }

    /**
     * Parses the reply into ReportType objects and reports the outcome through the handler, never
     * by throwing.
     */
    public void parseResponse(byte[] responseBytes) {
        ByteArrayInputStream in = new ByteArrayInputStream(responseBytes);
        
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // Asks the parser to reject DOCTYPE declarations; parsers that do not know this
                // feature throw, which is ignored so parsing still goes ahead.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            }
            catch(ParserConfigurationException fe) {
                // feature not supported by this parser
            }
            factory.setExpandEntityReferences(false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(in);
            in.close();
            in = null;
            
            // Only the first response element is used; a reply without one becomes an IOException
            // and a -1 message.
            NodeList responseNodeList = doc.getElementsByTagName("response");
            if(responseNodeList == null || responseNodeList.getLength() == 0) {
                throw new IOException("responseNodeList is null or zero length");
            }
            
            Node responseNode = responseNodeList.item(0);
            if(responseNode == null) {
                throw new IOException("responseNode is null");
            }
            
            Node responseCodeNode = responseNode.getAttributes().getNamedItem("code");
            if(responseCodeNode == null) {
                throw new IOException("codeAttribute is null");
            }
            // The code attribute must parse to 0. For example code="3" gives the error
            // "responsecode is 3", and a non-numeric code ends in the NumberFormatException
            // handler.
            int responsecode = Integer.parseInt(responseCodeNode.getNodeValue());
            if(responsecode != 0) {
                throw new IOException("responsecode is " + responsecode);
            }
            
            // Only direct children of the response element are examined, not deeper descendants.
            NodeList kids = responseNode.getChildNodes();
            // The do/while(false) block acts as a breakable section: a null child list breaks out
            // to the fallback message below, while the normal path sends the list and returns.
            do {
                if(kids == null) {
                    break;
                }
                
                int length = kids.getLength();
                
                ArrayList<ReportType> list = new ArrayList<ReportType>();
                for(int i = 0; i < length; ++i) {
                    Node kid = kids.item(i);
                    if(kid == null) {
                        continue;
                    }
                    
                    String nodeName = kid.getNodeName();
                    if(nodeName == null || nodeName.trim().length() == 0) {
                        continue;
                    }
                    
                    // Only elements named report (any case, surrounding spaces trimmed) become
                    // entries. Text nodes such as "#text" are skipped, and so is any report
                    // lacking a name or an SP attribute.
                    if(nodeName.trim().equalsIgnoreCase("report") == true) {
                        Node nameAttribute = kid.getAttributes().getNamedItem("name");
                        if(nameAttribute == null) {
                            continue;
                        }

                        String reportName = nameAttribute.getNodeValue();
                        Node spAttribute = kid.getAttributes().getNamedItem("SP");
                        if(spAttribute == null) {
                            continue;
                        }

                        String reportSP = spAttribute.getNodeValue();
                                                
                        ReportType rpType = new ReportType();
                        
                        rpType.setReportName(reportName);
                        rpType.setReportSP(reportSP);
                        
                        list.add(rpType);
                    }
                    else {
                        continue;
                    }
                }
                
                // The list is sent even when it is empty, so the spinner closes and the list view
                // is cleared.
                Message msg = new Message();
                msg.what = 2320;
                msg.obj = list;
                this.handler.sendMessage(msg);
                return;
            } while(false);
            
            // Reached only when the child list was null; this message carries no list object.
            Message msg = new Message();
            msg.what = 2320;
            handler.sendMessage(msg);
        }
        catch(ParserConfigurationException e) {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = e;
            this.handler.sendMessage(msg);
        }
        catch(SAXException e) {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = e;
            this.handler.sendMessage(msg);
        }
        catch(NumberFormatException e) {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = e;
            this.handler.sendMessage(msg);
        }
        catch(IOException e) {
            Message msg = new Message();
            msg.what = -1;
            msg.obj = e;
            this.handler.sendMessage(msg);
        }
        finally {
            try {
                // The stream is nulled after a successful parse, so this only closes it when
                // parsing failed part way.
                if(in != null) {
                    in.close();
                }
            }
            catch(IOException ge) {
                
            }
        }
    }
    
    /****************************************************************************
     * ReportType
     ****************************************************************************/
    static class ReportType {
        /**
         * Plain holder for one report's display name and SP value. The constructor and setters are
         * private, so only this activity creates and fills instances.
         */
        private String reportName = null;
        private String reportSP = null;
        
        private ReportType() {
        }
        
        private void setReportName(String reportName) {
            this.reportName = reportName;
        }
        
        final String getReportName() {
            return(this.reportName);
        }
        
        private void setReportSP(String reportSP) {
            this.reportSP = reportSP;
        }
        
        final String getReportSP() {
            return(this.reportSP);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }
    
    /****************************************************************************
     * ReportTypeAdapter
     ****************************************************************************/
    static class ReportTypeAdapter extends ArrayAdapter<ReportType> {
        private LayoutInflater inflater = null;
        Context ctx = null;
        
        /**
         * The row layout and the id of its field are passed to the base adapter, which keeps the
         * list and serves getItem().
         */
        private ReportTypeAdapter(Context ctx, List<ReportType> list) {
            super(ctx, R.layout.driverreporttypeitems,R.id.driverReportTypeItemField, list);
            this.ctx = ctx;
            inflater = LayoutInflater.from(ctx);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Button driverReportTypeItemField = null;
            // Declared final so the click listener below can capture the report shown in this row.
            final ReportType reportType = getItem(position);
            
            // New rows are inflated and their Button cached in a tag holder. Recycled rows take
            // the Button from that holder instead of searching the view again.
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.driverreporttypeitems, null);  
                driverReportTypeItemField = (Button)convertView.findViewById(R.id.driverReportTypeItemField);  
                convertView.setTag(new ReportTypeHolder(driverReportTypeItemField));
            }
            else {
                ReportTypeHolder holder = (ReportTypeHolder)convertView.getTag();
                driverReportTypeItemField = holder.getTextView();
            }
            
            driverReportTypeItemField.setText(reportType.getReportName());
            // The font size preference is read again each time a row is bound, so rows match the
            // size used for the screen label.
            PreferenceSerializer pref = new PreferenceSerializer(ctx);
            DriverCompletePreferences prefs = pref.getApplicationPreferences();
            driverReportTypeItemField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, prefs.getFontSize());
            
            // A fresh listener is set on every bind, so a recycled row's button opens the report
            // it now shows, not the one it showed before.
            driverReportTypeItemField.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Passes the report name and SP value as extras under fixed keys to
                    // DriverReportActivity.
                    Intent intent = new Intent(ctx, DriverReportActivity.class);
                    intent.putExtra("com.pelvenia.mitgun.driverReportName", reportType.getReportName());
                    intent.putExtra("com.pelvenia.mitgun.driverReportSPName", reportType.getReportSP());
                    ctx.startActivity(intent);
                }
            });
            return(convertView);
        }    
    }

    /****************************************************************************
     * ReportTypeHolder
     ****************************************************************************/
    private static class ReportTypeHolder {
        /**
         * Caches the row's Button so getView() skips findViewById() when a row is reused.
         */
        private Button driverReportTypeItemField = null;
        private ReportTypeHolder(Button driverReportTypeItemField) {
            this.driverReportTypeItemField = driverReportTypeItemField;
        }
        private Button getTextView() {
            return(this.driverReportTypeItemField);
        }
    }
    
}
