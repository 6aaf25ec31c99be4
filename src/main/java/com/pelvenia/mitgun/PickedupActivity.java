/*
 * Shows the driver's picked-up orders in a list, loads them from a web service on a background
 * thread, and starts follow-up screens or services for the orders the user has selected. onResume
 * checks connectivity and calls fillOrders(), which shows a progress dialog and starts run() on a
 * new thread. run() downloads the XML and parseResponse() turns it into Order objects; both post
 * Messages to the handler, so handleMessage() updates the dialog and list on the main thread. The
 * adapter field is the shared state: menu actions read selections from it, and it is null before
 * the first load and during each refresh. Most actions call checkSelection() first and then join
 * the selected order numbers with commas into an Intent extra or a service argument.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.Order;
import com.pelvenia.mitgun.util.OrderAdapter;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.util.ResponseParser;
import com.pelvenia.mitgun.util.UserLoginCredentials;
import com.pelvenia.mitgun.webservice.deliveryArrivalService;
import com.pelvenia.mitgun.webservice.deliveryRefusedService;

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
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class represents the picked up orders screen
 * 
 */
public class PickedupActivity extends Activity implements Runnable, Callback,
        ResponseParser, OnClickListener {

    /**
     * Id passed to showDialog in fillOrders() and matched in onCreateDialog to build the refresh
     * spinner.
     */
    private static final int PROGRESS_DIALOG = 0;
    /**
     * Holds the orders currently shown. It is null before the first successful load and from the
     * start of each refresh until handleMessage receives the parsed orders, so every method that
     * reads it checks for null first or calls checkSelection().
     */
    private OrderAdapter adapter = null;
    /**
     * Assigned in onCreateDialog and used by handleMessage to change the spinner text, cancel it
     * on error or dismiss it when orders arrive.
     */
    private ProgressDialog progressDialog = null;
    /**
     * Created in onCreate with this activity as its Callback, so messages sent from the worker
     * thread are delivered to handleMessage on the thread that built it.
     */
    private Handler handler = null;
    /**
     * The what-code for status text updates. It must differ from -1, used for errors, and 2320,
     * used for parsed results, because handleMessage switches on all three.
     */
    private final int PROGRESS_MESSAGE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When GPS is off the user is also sent to the location settings; the layout, the scan
        // button listener and the handler are set up either way.
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so a device with network location alone still gets the
        // warning and the settings screen.
        boolean gps_enabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (!gps_enabled) {
            Toast.makeText(
                    getBaseContext(),
                    "Driver Complete.\nGPS satellites MUST be turned on.",
                    Toast.LENGTH_LONG).show();
            final Intent intent = new Intent(
                    Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // Starting the settings screen does not end this activity: the setup below still runs,
            // and the user comes back to a built screen.
            startActivity(intent);
        }
        {
            // The layout must be set before findViewById below; otherwise the scan button lookup
            // returns null.
            setContentView(R.layout.pickedupscreen);

            // Force the overflow menu in the action bar even on devices that
            // have a menu key. To achieve this, we use reflection
            try {
                // Any exception in this block, including one from a missing action bar, is ignored
                // so the screen still loads. With home-as-up enabled, the up arrow arrives in
                // onOptionsItemSelected as android.R.id.home and finishes the activity.
                getActionBar().setDisplayHomeAsUpEnabled(true);
                ViewConfiguration config = ViewConfiguration.get(this);
                // getDeclaredField throws NoSuchFieldException rather than returning null, so the
                // catch below handles a platform without this private field.
                Field menuKeyField = ViewConfiguration.class
                        .getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    // Clearing the flag on the configuration makes the action bar show an overflow
                    // button for the items inflated in onCreateOptionsMenu, even on devices with a
                    // hardware menu key.
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex) {
                // ignore
            }

            Button scanButton = (Button) findViewById(R.id.pickedupScanButton);
            // The activity is its own click listener; onClick routes by view id and handles only
            // this button.
            scanButton.setOnClickListener(this);

            // The handler must exist before onResume starts the worker thread, because run() and
            // parseResponse() post every result and error to it.
            handler = new Handler(this);
        }
    }

    @Override
    protected void onResume() {
        // The list is reloaded on every resume, so it refreshes after each action screen started
        // from here returns.
        super.onResume();

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        // getActiveNetworkInfo returns null when no network is active. The null check keeps that
        // case on the offline branch, where the current list is left as it is.
        if (netInfo != null && netInfo.isConnected()) {
            fillOrders();
        } else {
            Toast.makeText(
                    getApplicationContext(),
                    "Driver Complete.\nInternet connection failure.\nScreen data has not been refreshed.",
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // Only the scan button is registered with this listener; other ids fall through and do
        // nothing.
        switch (id) {
        case R.id.pickedupScanButton:
            scanDelivered();
            break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress = null;

        switch (id) {
        case PROGRESS_DIALOG:
            // Managed dialogs are built once per id and reused by later showDialog calls, so
            // progressDialog normally keeps pointing to the same spinner across refreshes.
            if (progressDialog != null) {
                progressDialog = null;
            }
            progress = new ProgressDialog(this);
            // The spinner cannot be dismissed by the user, so it stays up while the worker thread
            // runs. Only handleMessage closes it, on error or when the orders arrive.
            progress.setCancelable(false);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage("Refreshing, please wait...");
            progressDialog = progress;
            break;
        default:
            // Any id other than PROGRESS_DIALOG produces no dialog.
            progress = null;
        }

        return progress;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pickedupmenu, menu);

        /*
         * Disable features according to the application preferences
         */
        PreferenceSerializer pref = new PreferenceSerializer(this);
        // Each disable flag below removes the matching items after the full menu is inflated, so
        // features turned off in the preferences never appear in the overflow menu.
        DriverCompletePreferences prefs = pref.getApplicationPreferences();

        if (prefs.getdisableReturnOrder()) {
            menu.removeItem(R.id.pickedupScreenCreateReturnOrder);
        }

        if (prefs.getdisableDeliveryRefused()) {
            menu.removeItem(R.id.pickedupScreenDeliveryRefused);
        }

        if (prefs.getdisableTransfer()) {
            menu.removeItem(R.id.pickedupScreenTransferOrderMenu);
        }

        // One preference hides both the pieces item and the weight item.
        if (prefs.getdisablePcsWeight()) {
            menu.removeItem(R.id.pickedupScreenChangePcsMenu);
            menu.removeItem(R.id.pickedupScreenChangeWeightMenu);
        }

        if (prefs.getdisableWaitTime()) {
            menu.removeItem(R.id.pickedupScreenChangeWaitTimesMenu);
        }

        if (prefs.getdisableNotes()) {
            menu.removeItem(R.id.pickedUpScreenAddNoteMenu);
        }

        if (prefs.getdisableArrivalTime()) {
            menu.removeItem(R.id.pickedupScreenArrivalTime);
        }

        // Returning true makes the inflated, filtered menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for every item handled here; unknown ids take their result from the
        // superclass.
        boolean result = true;

        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.pickedupScreenViewOrderDetailsMenu:
            viewOrderDetails();
            break;
        case R.id.pickedupScreenMarkDeliveredMenu:
            markDelivered();
            break;
        case R.id.pickedupScreenDeliveryRefused:
            deliveryRefused();
            break;
        case R.id.pickedupScreenCreateReturnOrder:
            createReturnOrder();
            break;
        case R.id.pickedupScreenArrivalTime:
            deliveryArrivalTime();
            break;
        case R.id.pickedupScreenScanDeliveredMenu:
            scanDelivered();
            break;
        case R.id.pickedupScreenChangePcsMenu:
            changePcs();
            break;
        case R.id.pickedupScreenChangeWeightMenu:
            changeWeight();
            break;
        case R.id.pickedupScreenChangeWaitTimesMenu:
            changeWaitingTime();
            break;
        case R.id.pickedupScreenTransferOrderMenu:
            transferOrder();
            break;
        case R.id.pickedUpScreenAddNoteMenu:
            addNote();
            break;
        case R.id.pickedupScreenRefreshMenu:
            // Refresh goes straight to fillOrders(). Unlike onResume, it does not check
            // connectivity first; a network failure comes back as a -1 message and is shown as an
            // error.
            fillOrders();
            break;
        case R.id.pickedupScreenBackMenu:
            goBack();
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Refresh the picked up orders list in background
     */
    public synchronized void fillOrders() {
        // Clearing the adapter makes actions taken during a refresh report "Please select an order
        // first" until the new list arrives. The ListView keeps showing its old adapter until
        // fillOrders(Order[]) replaces it.
        if (adapter != null) {
            adapter = null;
        }

        // The dialog is created before the thread starts, so it exists when handleMessage receives
        // the first PROGRESS_MESSAGE.
        showDialog(PROGRESS_DIALOG);

        // Each call starts a new thread running run(). The synchronized modifier covers only this
        // method, not the downloads it starts.
        new Thread(this).start();
    }

    /**
     * Open the add note screen for the selected orders.
     */
    private void addNote() {
        // When nothing is selected, checkSelection has already shown an error, so nothing else is
        // done.
        boolean selection = checkSelection();

        if (selection) {
            int size = adapter.getCount();

            String orders = "";

            for (int i = 0; i < size; i++) {
                Order order = adapter.getItem(i);
                if (order.isSelected()) {
                    // Each selected number is followed by a comma. For example, with orders 101
                    // and 205 selected the loop builds "101,205,".
                    orders += order.getOrderNumber() + ",";
                }
            }

            if (!orders.equals("")) {
                // Removing the last character drops the trailing comma, so "101,205," becomes
                // "101,205".
                orders = orders.substring(0, orders.length() - 1);

                // The session records this activity before the next screen starts. The same call
                // comes before every screen opened for the selected orders.
                DriverCompleteSession.setBackScreen(this);
                Intent addNoteIntent = new Intent(this, AddNoteActivity.class);
                // Each target screen reads the comma-joined numbers under its own extra key, so
                // the key must match the one that screen expects.
                addNoteIntent.putExtra("com.pelvenia.mitgun.AddNoteOrders", orders);
                startActivity(addNoteIntent);
            } else {
                DriverCompleteUtility.showError("No orders selected", this);
            }
        }
    }

    /**
     * Open the transfer orders screen
     */
    private void transferOrder() {
        // Same selection and joining steps as addNote; only the target screen and extra key
        // differ.
        boolean selection = checkSelection();

        if (selection) {
            int size = adapter.getCount();
            String orders = "";

            for (int i = 0; i < size; i++) {
                Order order = adapter.getItem(i);
                if (order.isSelected()) {
                    orders += order.getOrderNumber() + ",";
                }
            }

            if (!orders.equals("")) {
                orders = orders.substring(0, orders.length() - 1);

                DriverCompleteSession.setBackScreen(this);
                Intent transferIntent = new Intent(this, TransferOrderActivity.class);
                // The transfer screen receives every selected order number as one comma-separated
                // string.
                transferIntent.putExtra("com.pelvenia.mitgun.TransferOrders", orders);
                startActivity(transferIntent);
            } else {
                DriverCompleteUtility.showError("No orders selected", this);
            }
        }
    }

    /**
     * Open the change waiting time screen
     */
    private void changeWaitingTime() {
        // Builds the same comma-joined list of selected numbers as addNote and sends it to the
        // waiting-time screen.
        boolean selection = checkSelection();

        if (selection) {
            int size = adapter.getCount();
            String orders = "";

            for (int i = 0; i < size; i++) {
                Order order = adapter.getItem(i);
                if (order.isSelected()) {
                    orders += order.getOrderNumber() + ",";
                }
            }

            if (!orders.equals("")) {
                orders = orders.substring(0, orders.length() - 1);

                DriverCompleteSession.setBackScreen(this);
                Intent changeWaitingTimeIntent = new Intent(this,
                        ChangeWaitingTimeActivity.class);
                changeWaitingTimeIntent.putExtra("com.pelvenia.mitgun.changewaitingtimeorders",
                        orders);
                startActivity(changeWaitingTimeIntent);
            } else {
                DriverCompleteUtility.showError("No orders selected", this);
            }
        }
    }

    /**
     * Open the change weight screen
     */
    private void changeWeight() {
        // Builds the same comma-joined list of selected numbers and sends it to the weight screen.
        boolean selection = checkSelection();

        if (selection) {
            int size = adapter.getCount();
            String orders = "";

            for (int i = 0; i < size; i++) {
                Order order = adapter.getItem(i);
                if (order.isSelected()) {
                    orders += order.getOrderNumber() + ",";
                }
            }

            if (!orders.equals("")) {
                orders = orders.substring(0, orders.length() - 1);

                DriverCompleteSession.setBackScreen(this);
                Intent changeWeightIntent = new Intent(this, ChangeWeightActivity.class);
                changeWeightIntent.putExtra("com.pelvenia.mitgun.changeweightorders", orders);
                startActivity(changeWeightIntent);
            } else {
                DriverCompleteUtility.showError("No orders selected", this);
            }
        }
    }

    /**
     * Open the create return order screen for the selected orders.
     */
    private void createReturnOrder() {
        // Builds the same comma-joined list of selected numbers and sends it to the return order
        // screen.
        boolean selection = checkSelection();

        if (selection) {
            int size = adapter.getCount();
            String orders = "";

            for (int i = 0; i < size; i++) {
                Order order = adapter.getItem(i);
                if (order.isSelected()) {
                    orders += order.getOrderNumber() + ",";
                }
            }

            if (!orders.equals("")) {
                orders = orders.substring(0, orders.length() - 1);

                DriverCompleteSession.setBackScreen(this);
                Intent croIntent = new Intent(this,
                        CreateReturnOrderActivity.class);
                // The return order screen reads the list under this extra key.
                croIntent.putExtra("com.pelvenia.mitgun.orders", orders);
                startActivity(croIntent);
            } else {
                DriverCompleteUtility.showError("No orders selected", this);
            }
        }
    }

    /**
     * Display a confirmation dialog for Delivery Refused
     */
    private void deliveryRefused() {

        // Selections are read only when the user confirms, inside deliveryRefused2, so the
        // confirmation dialog itself never depends on the adapter.
        final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deliveryRefused2();
            }
        };

        // Declining does nothing; the dialog closes and the list is left unchanged.
        final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        DriverCompleteUtility.confirm("Order Delivery Refused?", "Confirmation",
                this, yesListener, noListener);
    }

    /**
     * Set the status of the selected orders to Delivery Refused
     */
    private void deliveryRefused2() {
        boolean selection = checkSelection();

        if (selection) {
            int size = adapter.getCount();
            String orders = "";

            for (int i = 0; i < size; i++) {
                Order order = adapter.getItem(i);
                if (order.isSelected()) {
                    orders += order.getOrderNumber() + ",";
                }
            }

            if (!orders.equals("")) {
                orders = orders.substring(0, orders.length() - 1);
                // The refusal is handed to a service with the comma-joined numbers instead of a
                // new screen. This method itself does not reload the list.
                deliveryRefusedService drs = new deliveryRefusedService(this, orders);
                drs.execute();
            } else {
                DriverCompleteUtility.showError("No orders selected", this);
            }
        }
    }

    /**
     * Open the change pieces screen for the first selected order
     */
    private void changePcs() {
        boolean selection = checkSelection();

        if (selection) {
            int size = adapter.getCount();
            String orderNumber = null;

            // Only the first selected order is used. With 101 and 205 selected, only 101 is sent
            // to the pieces screen.
            for (int i = 0; i < size; i++) {
                Order order = adapter.getItem(i);
                if (order.isSelected()) {
                    orderNumber = order.getOrderNumber();
                    break;
                }
            }

            // A missing or blank order number is rejected, and the error text shows the value that
            // was found.
            if (orderNumber != null && orderNumber.trim().length() != 0) {
                DriverCompleteSession.setBackScreen(this);
                Intent changePcsIntent = new Intent(this, ChangePcsActivity.class);
                changePcsIntent.putExtra("com.pelvenia.mitgun.changepcsordernumber",
                        orderNumber);
                startActivity(changePcsIntent);
            } else {
                DriverCompleteUtility.showError("orderNumber is " + orderNumber,
                        this);
            }
        }
    }

    /**
     * Redirect the user to the Scan Delivered screen
     */
    private void scanDelivered() {
        // Unlike most actions, this does not look at the selection: any loaded, non-empty list
        // opens the scan screen. An empty or unloaded list does nothing and shows no message.
        int size = adapter == null ? 0 : adapter.getCount();

        if (size != 0) {
            Intent scanDelIntent = new Intent(this, ScanDeliveredActivity.class);

            startActivity(scanDelIntent);
        }
    }

    /**
     * Ask the user for confirmation before marking delivered
     */
    private void markDelivered() {
        // Confirmation leads to markDelivered2; declining leaves everything as it is.
        final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                markDelivered2();
            }
        };

        final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        DriverCompleteUtility.confirm("Set Order Status to Delivered?",
                "Confirmation", this, yesListener, noListener);
    }

    /**
     * Open the signature capture screen for the selected orders.
     */
    private void markDelivered2() {
        // After confirmation, the selected numbers go to the signature capture screen rather than
        // having their status changed here.
        boolean selection = checkSelection();

        if (selection) {
            int size = adapter.getCount();
            String orders = "";

            for (int i = 0; i < size; i++) {
                Order order = adapter.getItem(i);
                if (order.isSelected()) {
                    orders += order.getOrderNumber() + ",";
                }
            }

            if (!orders.equals("")) {
                orders = orders.substring(0, orders.length() - 1);

                DriverCompleteSession.setBackScreen(this);
                Intent signatureCaptureIntent = new Intent(this,
                        SignatureCaptureActivity.class);
                signatureCaptureIntent.putExtra(
                        "com.pelvenia.mitgun.signatureorders", orders);
                startActivity(signatureCaptureIntent);
            } else {
                DriverCompleteUtility.showError("No orders selected", this);
            }
        }
    }

    /**
     * Ask the user for confirmation before setting the delivery arrival time.
     */
    private void deliveryArrivalTime() {

        // Confirmation leads to deliveryArrivalTime2; the no listener does nothing.
        final DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deliveryArrivalTime2();
            }
        };

        final DialogInterface.OnClickListener noListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        DriverCompleteUtility.confirm("Set Order Delivery Arrival Time?", "Confirmation",
                this, yesListener, noListener);
    }

    /**
     * Sets the delivery arrival time for the selected orders.
     */
    private void deliveryArrivalTime2() {
        boolean selection = checkSelection();

        if (selection) {
            int size = adapter.getCount();
            String orders = "";

            for (int i = 0; i < size; i++) {
                Order order = adapter.getItem(i);
                if (order.isSelected()) {
                    orders += order.getOrderNumber() + ",";
                }
            }

            if (!orders.equals("")) {
                orders = orders.substring(0, orders.length() - 1);
                // The arrival time is handed to a service with the comma-joined numbers, so no
                // screen is opened for this action.
                deliveryArrivalService das = new deliveryArrivalService(this, orders);
                das.execute();
            } else {
                DriverCompleteUtility.showError("No orders selected", this);
            }
        }
    }

    /**
     * Display the details of the single selected order.
     */
    private void viewOrderDetails() {
        int size = adapter == null ? 0 : adapter.getCount();

        if (size != 0) {
            // The first loop copies each order's selected flag into this array, and the second
            // loop scans the copy.
            boolean[] selection = new boolean[size];

            boolean singleSelection = false;
            Order singleOrder = null;

            // Store the selection status in an array of booleans
            for (int i = 0; i < size; i++) {
                Order order = adapter.getItem(i);
                if (order.isSelected()) {
                    selection[i] = true;
                } else {
                    selection[i] = false;
                }
            }

            // Verify the user selected a single order
            for (int i = 0; i < size; i++) {
                if (selection[i] == true) {
                    // Finding a second selected order stops the method with an error. For flags
                    // [false, true, true], index 1 sets singleOrder and index 2 shows the error.
                    if (singleSelection) {
                        DriverCompleteUtility
                                .showError(
                                        "Please select a single order to view details",
                                        this);
                        return;
                    } else {
                        singleSelection = true;
                        singleOrder = adapter.getItem(i);
                    }
                }
            }

            // Perform validation on the user selection
            if (singleOrder == null) {
                DriverCompleteUtility.showError("Please select an order first",
                        this);
                return;
            } else {
                // Everything is ok
                Intent detailsIntent = new Intent(this,
                        PickedupDetailsActivity.class);
                detailsIntent.putExtra("com.pelvenia.mitgun.orderNo",
                        singleOrder.getOrderNumber());
                // The details screen receives both the order number and its map address, taken
                // from the same Order.
                detailsIntent.putExtra("com.pelvenia.mitgun.mapAddress",
                        singleOrder.getMapAddress());
                startActivity(detailsIntent);
            }
        } else {
            // Shown when no list is loaded or the list is empty.
            DriverCompleteUtility
                    .showError("Please select an order first", this);
        }
    }

    /**
     * Close this screen.
     */
    private void goBack() {
        finish();
    }

    /**
     * Checks that at least one order is selected, showing an error otherwise.
     */
    private boolean checkSelection() {
        boolean result = false;
        // A null adapter counts as an empty list, so this is safe to call before the first load or
        // during a refresh.
        int size = adapter == null ? 0 : adapter.getCount();
        if (size != 0) {
            boolean[] selection = new boolean[size];
            boolean selectionFound = false;

            for (int i = 0; i < size; i++) {
                Order order = adapter.getItem(i);
                if (order.isSelected()) {
                    selection[i] = true;
                } else {
                    selection[i] = false;
                }
            }

            // Stops at the first selected flag. One selected order is enough to return true.
            for (int i = 0; i < size; i++) {
                if (selection[i] == true) {
                    selectionFound = true;
                    break;
                }
            }

            if (selectionFound) {
                result = true;
            } else {
                DriverCompleteUtility.showError("No orders selected", this);
            }
        } else {
            // The message for a missing or empty list differs from the one for a list with no
            // selection.
            DriverCompleteUtility.showError("Please select an order first", this);
        }

        return result;
    }

    /**
     * Retrieves a list of picked up orders from the server in background
     * 
     */
    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream inputStream = null;

        try {
            // Runs on the worker thread started by fillOrders(). Every outcome, success or
            // failure, is reported through the handler.
            PreferenceSerializer serializer = new PreferenceSerializer(this);
            DriverCompletePreferences prefs = serializer
                    .getApplicationPreferences();

            if (prefs != null) {
                String webServiceURL = prefs.getWebServiceURL();

                if (webServiceURL != null
                        && webServiceURL.trim().length() != 0) {
                    UserLoginCredentials userLoginCredentials = DriverCompleteSession
                            .getUserLoginCredentials(this);
                    String userName = userLoginCredentials.getDriverNo();

                    // The driver number is URL-encoded, so a value such as "A 12" is sent as
                    // "A+12".
                    String requestURL = webServiceURL
                            + "?command=getpickuplist" + "&drivernum="
                            + URLEncoder.encode(userName, "UTF-8");

                    URL url = new URL(requestURL);

                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestProperty("IF-Modified-Since",
                            "05april 2005 15:17:19 GMT");
                    connection.setRequestProperty("User-Agent",
                            "Profile/MIDP-1.0 Configuration/CLDC-1.0");
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    connection.setRequestProperty("Content-Language", "en-CA");
                    connection.setRequestProperty("Accept", "text/xml");
                    // Both timeouts are 20 seconds. A timeout raises an IOException, which the
                    // catch below turns into an error message.
                    connection.setConnectTimeout(20000);
                    connection.setReadTimeout(20000);

                    Log.d("PickedupActivity", "Opening url: " + requestURL);
                    // getResponseCode sends the request and waits for the status line.
                    int rc = connection.getResponseCode();

                    if (rc == HttpURLConnection.HTTP_OK) {
                        // Notify the user that we are receiving data
                        Message message = new Message();
                        message.what = PROGRESS_MESSAGE;
                        message.obj = "Receiving data from server";
                        // The status text is queued for the main thread, where handleMessage puts
                        // it into the spinner.
                        handler.sendMessage(message);

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len;

                        inputStream = connection.getInputStream();

                        // Reads in 1 KB chunks until read returns -1, so the whole response body
                        // is held in memory before parsing.
                        while ((len = inputStream.read(buffer)) != -1) {
                            bos.write(buffer, 0, len);
                        }

                        inputStream.close();
                        inputStream = null;
                        connection.disconnect();
                        // The stream and connection are closed and set to null so the finally
                        // block does not close them a second time.
                        connection = null;

                        byte[] responseBytes = bos.toByteArray();
                        bos.close();

                        // The string is built with the default charset for logging only; the
                        // parser receives the raw bytes.
                        Log.d("PickedupActivity", new String(responseBytes));

                        // Parsing also runs on this worker thread; parseResponse posts the parsed
                        // orders or an error itself.
                        parseResponse(responseBytes);
                    } else {
                        // Any status other than 200 becomes an IOException carrying the code, such
                        // as 404, and is reported by the IOException catch below.
                        throw new IOException("HTTP Communication Error, PickedupActivity.run: "
                                        + rc);
                    }
                } else {
                    // A missing or blank service URL is reported as a -1 message without opening a
                    // connection.
                    Message message = new Message();
                    message.what = -1;
                    message.obj = new Exception(
                            "Unable to fetch web service url");
                    handler.sendMessage(message);
                }
            } else {
                // Missing preferences are reported the same way, as a -1 message carrying an
                // Exception.
                Message message = new Message();
                message.what = -1;
                message.obj = new Exception(
                        "Unable to fetch application preferences");
                handler.sendMessage(message);
            }
        } catch (UnsupportedEncodingException e) {
            // Each checked failure is passed to the main thread as a -1 message whose object is
            // the exception.
            Message message = new Message();
            message.what = -1;
            message.obj = e;
            handler.sendMessage(message);
        } catch (MalformedURLException e) {
            Message message = new Message();
            message.what = -1;
            message.obj = e;
            handler.sendMessage(message);
        } catch (IOException e) {
            Message message = new Message();
            message.what = -1;
            message.obj = e;
            handler.sendMessage(message);
        } finally {
            // Closes the stream and connection only if an exception left them open; errors while
            // closing are ignored.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (connection != null) {
                    connection.disconnect();
                }
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * A callback method for handling messages sent from the background
     * thread: -1 is an error, 2320 delivers the parsed orders
     * 
     */
    @Override
    public boolean handleMessage(Message message) {
        // Runs on the main thread. The codes are -1 for errors, PROGRESS_MESSAGE for status text
        // and 2320 for the parsed order array.
        int what = message.what;
        Object obj = message.obj;

        switch (what) {
        case -1:
            // For -1, the sender always puts a Throwable in obj.
            Throwable t = (Throwable) obj;
            String errMessage = t.getMessage();

            // When the exception has no message, its toString is shown instead, which is at least
            // the exception class name.
            if (errMessage == null || errMessage.trim().length() == 0) {
                errMessage = t.toString();
            }

            // The spinner is closed before the error is shown, so the error is not hidden behind
            // it.
            progressDialog.cancel();
            DriverCompleteUtility.showError(errMessage, this);
            break;
        case PROGRESS_MESSAGE:
            progressDialog.setMessage(obj.toString());
            break;
        case 2320:
            progressDialog.dismiss();
            // The array is the one built in parseResponse.
            Order[] tempOrders = (Order[]) obj;
            fillOrders(tempOrders);
            break;
        }

        // Returning true marks every message as handled, including unknown codes, which are
        // ignored.
        return true;
    }

    /**
     * Fill orders to the list view
     * 
     * @param orders the orders to show
     */
    private void fillOrders(Order[] orders) {
        // A null array leaves the list and adapter unchanged.
        if (orders != null) {
            int length = orders.length;
            Log.d("fillOrders", "Orders length " + length);

            // An empty result shows a notice but still installs an empty adapter, which clears any
            // old rows.
            if (length == 0) {
                Toast.makeText(this, "No pickup orders found", Toast.LENGTH_LONG)
                        .show();
            }

            // Arrays.asList gives a fixed-size list backed by the array.
            List<Order> orderList = Arrays.asList(orders);

            // Setting a new adapter makes the list actions work again after the refresh.
            adapter = new OrderAdapter(this, orderList);

            ListView mainListView = (ListView) findViewById(R.id.mainListView);

            mainListView.setAdapter(adapter);
        }
    }

    /**
     * Parse the pickup list response from the server
     */
    @Override
    public void parseResponse(byte[] responseBytes) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(
                responseBytes);

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory
                    .newInstance();
            // Refuse document type declarations where the parser supports it
            try {
                // Parsers that do not support this feature throw ParserConfigurationException.
                // That is caught, and parsing continues with the default settings.
                factory.setFeature(
                        "http://apache.org/xml/features/disallow-doctype-decl",
                        true);
            } catch (ParserConfigurationException ex) {
                // feature not supported by this parser
            }
            DocumentBuilder builder = factory.newDocumentBuilder();

            // Malformed XML raises a SAXException, which is reported below as a -1 message.
            Document doc = builder.parse(inputStream);
            inputStream.close();
            inputStream = null;

            List<Order> orderList = new ArrayList<Order>();

            // getElementsByTagName returns the order elements at any depth, in document order, so
            // the list keeps the server's order.
            NodeList orders = doc.getElementsByTagName("order");
            int size = orders.getLength();
            for (int i = 0; i < size; i++) {
                Node node = orders.item(i);

                // Each order element is expected to carry num, address and mapAddress attributes.
                // For example, order num="101" becomes an Order with number 101 and the other two
                // attribute values.
                Node numberNode = node.getAttributes().getNamedItem("num");
                String ordernum = numberNode.getNodeValue();

                Node addrNode = node.getAttributes().getNamedItem("address");
                String address = addrNode.getNodeValue();

                Node mapAddressNode = node.getAttributes().getNamedItem(
                        "mapAddress");
                String mapAddress = mapAddressNode.getNodeValue();

                Order order = new Order();
                order.setOrderAddress(address);
                order.setOrderNumber(ordernum);
                order.setMapAddress(mapAddress);
                orderList.add(order);
            }

            // Copies the list into an array sized to match, the type that handleMessage casts obj
            // to.
            Order[] tempOrders = new Order[orderList.size()];
            orderList.toArray(tempOrders);

            Message message = new Message();
            // 2320 is the code that handleMessage matches to dismiss the spinner and show these
            // orders.
            message.what = 2320;
            message.obj = tempOrders;
            handler.sendMessage(message);

        } catch (ParserConfigurationException e) {
            // Parser setup, parse and stream errors are reported as -1 messages, the same way as
            // the network errors in run().
            Message message = new Message();
            message.what = -1;
            message.obj = e;
            handler.sendMessage(message);
        } catch (SAXException e) {
            Message message = new Message();
            message.what = -1;
            message.obj = e;
            handler.sendMessage(message);
        } catch (IOException e) {
            Message message = new Message();
            message.what = -1;
            message.obj = e;
            handler.sendMessage(message);
        } finally {
            // Closes the byte stream only if parsing failed before it was closed above.
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException ex) {
                // ignore
            }
        }
    }
}
