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
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pelvenia.mitgun.util.DriverCompletePreferences;
import com.pelvenia.mitgun.util.DriverCompleteSession;
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;
import com.pelvenia.mitgun.webservice.MarkPickedUpExecutorService;

import java.lang.reflect.Field;

/**
 * The purpose of this class is to mark the orders as pickup (Actual picked up). 
 * This class launches barcode and enables to scan the order number and presses 
 * the scan button to update the Server indicating these orders are picked up from 
 * the Customers.
 * 
 *<p>
 * On devices with a permanent menu key the overflow menu is not shown in the
 * action bar. In this class a trick is used to show it anyway: the
 * getDeclaredField() is used to override that flag of the device at
 * run time.
 *</p> 
 */
public class ScanPickedUpActivity extends Activity implements Runnable,Handler.Callback,OnClickListener{

	/**
	 * This is the dialog id passed to onCreateDialog for the wait spinner.
	 */
	private static final int PROGRESS_DIALOG = 0;
	private ProgressDialog progressDialog = null; 
	/**
	 * This is the what value of handler messages whose obj holds new text for the progress dialog.
	 */
	private final int PROGRESS_MESSAGE = 100;
	private String wayBills = null;
	  
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanpickedup);
        	//The below try is used to enable the menu for the devices which does not have permanent
            //option menu keys.
        	try{
  			getActionBar().setDisplayHomeAsUpEnabled(true);
                ViewConfiguration config = ViewConfiguration.get(this);
                // Clearing the private sHasPermanentMenuKey flag makes the overflow menu show in
                // the action bar even on devices with a hardware menu key. Any exception in this
                // block is swallowed.
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if(menuKeyField != null) {
                       menuKeyField.setAccessible(true);
                       menuKeyField.setBoolean(config, false);
                }
        }catch (Exception ex) {}
       
        PreferenceSerializer pref = new PreferenceSerializer(this);
        DriverCompletePreferences prefs = pref.getApplicationPreferences();
    	// The saved font size is applied in dip to every label, field and button on this screen.
    	int fontSize = prefs.getFontSize();

    	Button scanPickedUpScreenScanButton = (Button) findViewById(R.id.scanPickedUpScreenScanButton);
    	scanPickedUpScreenScanButton.setOnClickListener(this);
    	scanPickedUpScreenScanButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    	
    	Button scanPickedUpScreenScanBarcodeButton = (Button) findViewById(R.id.scanPickedUpScreenScanBarcodeButton);
    	scanPickedUpScreenScanBarcodeButton.setOnClickListener(this);
    	scanPickedUpScreenScanBarcodeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    	
    	TextView scanPickedUpScreenWayBillLabel = (TextView) findViewById(R.id.scanPickedUpScreenWayBillLabel);
    	scanPickedUpScreenWayBillLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    	
    	EditText scanPickedUpScreenWaybillField = (EditText) findViewById(R.id.scanPickedUpScreenWaybillField);
    	scanPickedUpScreenWaybillField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    	
    	scanPickedUpScreenScanButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    	
    	scanPickedUpScreenScanBarcodeButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    }//End of onCreate method
    
    /**
     * This overridden method will let the user to create the option menus.
     *
     *@param menu Menu The available option menus.
     * @return boolean Always returns true so the menu is displayed
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	MenuInflater inflater=this.getMenuInflater();
    	inflater.inflate(R.menu.scanpickedupmenu,menu);
    	return true;
    }//End of onCreateOptionMenu.
    
    /**
	  * This method menu actions. In this screen its scan, scanBarcode, 
	  * back and home.
	  * <p>
	  * <ul><li>
	  * <b>Scan:</b>
	  * 	This method will allow the user to MarkPickedup the orders entered in
	  * 	the EditText view(@scanPickedUpScreenWaybillField).
	  * <li>
	  * <b>scanBarcode</b>
	  * This barcode helps to use third party application like Barcode in this case
	  * and helps the user to use the number displayed on the way bill.
	  * </li>
	  * <li>
	  * <b>Back/home</b>
	  * This will close this screen.
	  * </ul>
	  * </p>
	  *
	  *@param item MenuItem it will be any of the items specified by R, E.g.
	  *R.id.scanPickedupScreenScanMenu or R.id.scanPickedupScreenScanBarcodeMenu 
	  				etc
	  *@return boolean true if the item was handled here, otherwise the result
      * of the superclass.	  				
	  */
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean handled = false;
        switch (item.getItemId()) {
        	case R.id.scanPickedupScreenScanMenu:
        		scanPU();
        		handled=true;
        		break;
        	case R.id.scanPickedupScreenScanBarcodeMenu:
        		// This launches the external barcode scanner. The scanned text comes back through
        		// onActivityResult.
        		IntentIntegrator it = new IntentIntegrator(this);
        		it.initiateScan();
        		Log.d("Scanpickup","Called it.initiateScan ( )");
        		handled=true;
        		break;
        	case  android.R.id.home:
        		finish();
        		handled = true;
        		break;
        	case R.id.scanPickedupScreenBackMenu:
        		finish();
        		handled=true;
        		break;
        }
        // Items not matched above are passed to the superclass so that its own handling still
        // applies.
        if(!handled) handled=super.onOptionsItemSelected(item);
        return handled;
	}//End of onOptionsItemSelect method.
	
	 /**
	  * This method calls when the order scanning by the barcode.
	  * This will get the value using the parseActivityResult API and 
	  * populate new order in @scanPickedUpScreenWaybillField.
	  *
	  *@param requestCode int The request code of the scan, handled only for IntentIntegrator.REQUEST_CODE
	  *@param resultCode int The result code returned by the scanner
	  *@param intent Intent Contains the actual data populated by the used
						Third party  (zxing.scanner)application. 
	  */
     @Override
     public void onActivityResult(int requestCode, int resultCode, Intent intent){
        Log.d("Scanpickup_onActivityResult","Called onActivityResult");
     	// Only the scanner's request code is handled. Results for any other request code are ignored.
     	if (requestCode == IntentIntegrator.REQUEST_CODE) {
          IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
          if (scanResult != null) {
        	  String waybill = scanResult.getContents();
          	  EditText waybillText = (EditText) findViewById(R.id.scanPickedUpScreenWaybillField);
              // Each scan is appended with a trailing comma, so the field builds a comma-separated
              // list. For example, scanning A1 and then B2 gives "A1,B2,".
              waybillText.setText(waybillText.getText() + waybill + ",");
             }
         }
     }//End of onActivityResult class.


     /**
      * This method will helps to display the generated dialog.
      *
      *@param id Id of the progressDialog (@PROGRESS_DIALOG).
      */
	 @Override
	 protected Dialog onCreateDialog(int id) { 
	  Dialog dialog = null;
	  switch (id) { 	   
		case PROGRESS_DIALOG: 
		 // Any earlier dialog reference is dropped, so later messages act on the newest dialog.
		 if (progressDialog!=null){
		  progressDialog=null;
		 }
		 progressDialog = new ProgressDialog(ScanPickedUpActivity.this);
		 // The spinner cannot be dismissed by the user. It closes only on a 2320 or -1 message.
		 progressDialog.setCancelable(false);
		 progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER); 
		 progressDialog.setMessage("Please wait..."); 
		 dialog = progressDialog;
			break; 
		}
	 	return dialog; 
	 }
    
	 /**
	  * This is unused method.
   	  */
	@Override
	public void run() {
	
	}
	
	/**
	 * This is a overridden method for Handler.Callback interface and part of it.
	 * 
	 * <p>In this method based on incoming Message argument, appropriate actions
	 * will be done.
	 * <ul>
	 * <li>
	 * Updating the progress message dialog.
	 * </li>
	 * <li>
	 * Dismissing the progress dialog to allow user to continue.
	 * </li>
	 * <li>
	 * Show the error messages.
	 * </li>
	 * </ul> 
	 * </p>
	 *@param Message 	msg contains 
	 *<p>
	 * <ul>
	 * <li>Message number for Handler to take appropriate action (@msg.what)</li>
	 * <li>Data to be display into the message dialog (@msg.obj)</li>
	 * <ul>
	 * </p>
	 *@return boolean always returns true
	 */
	@Override
	public boolean handleMessage(Message msg) {
		int what = msg.what;
		Object obj = msg.obj;
		switch (what) {
		  		case PROGRESS_MESSAGE:
		  				// This assumes the progress dialog was already created through
		  				// onCreateDialog. A message arriving before that point would dereference
		  				// null.
		  				progressDialog.setMessage(obj.toString()); 
		  				
		  				break;
		  		// A message with what 2320 closes the progress dialog without reporting anything.
		  		case 2320:
		  				progressDialog.dismiss();
		  				break;
		  		case -1:
		  				// For what -1, obj must be a Throwable, or this cast fails.
		  				Throwable err=(Throwable)obj;
		  				String errMessage=err.getMessage();
		  				// If the message is null or blank, the throwable's own string is shown
		  				// instead, so the user never sees an empty error.
		  				if (errMessage==null || errMessage.trim().length()==0){
		  				 errMessage=err.toString();
		  				}
		  				progressDialog.cancel();
		  				DriverCompleteUtility.showError(errMessage, this);
		  				break;
		  		default:
		  				break;
		}
	  	return true;
	}
	
	/**
	  * The purpose of this method is, when the user clicks @scanPickedUpScreenScanButton button.
	  *
	  *<p>In this method once we retrieve the contents from the @scanPickedUpScreenWaybillField
	  * This method checks, by invoking checkWaybillOnPickup(), whether the waybill
	  * has to be entered at the time of pickup. If so, WaybillActivity is launched.
	  * Otherwise MarkPickedUpExecutorService#executeMarkAsPickup() 
 	  * marks the orders as pickup by calling corresponding web services.
 	  *</p>
	  *<p>Based on the signature capture preference on pickup, 
	  * user has been empowered to sign.
 	  * If signature capture enabled, it will invoke SignatureCaptureActivityForPickup.
	  *</p>
	  *<p>If the EditText @scanPickedUpScreenWaybillField is empty an error
	  * is shown.</p>
	  */
	private void scanPU(){
    	
		EditText scanPickedUpScreenWaybillField = (EditText) findViewById(R.id.scanPickedUpScreenWaybillField);
		// This local variable shadows the field. The field is set only after the input passes the
		// empty check.
		String wayBills=scanPickedUpScreenWaybillField.getText().toString();
		
        
		// Input that is only whitespace counts as empty. Focus goes back to the field so the user
		// can type.
		if(wayBills == null || wayBills.trim().length()==0) {
			DriverCompleteUtility.showError("Please enter the order, reference or waybill numbers",this);
			scanPickedUpScreenWaybillField.requestFocus();
        	return;
        }// End of if(wayBills ==null)...
		
		this.wayBills = wayBills;
		
		
		Activity act = DriverCompleteSession.getBackScreen();
		
		// Work is done only when the previous screen is a DispatchedActivity. Otherwise nothing is
		// sent and this screen stays open.
		if(act!=null && act instanceof DispatchedActivity){
			DispatchedActivity dispAct = (DispatchedActivity )act;
			
			boolean wapWaybillRequired = DriverCompleteUtility.checkWaybillOnPickup(dispAct);
			if(wapWaybillRequired){
				// finish() does not end this method, so the WaybillActivity launch below still
				// runs.
				finish();
				Intent pickupIntent = new Intent(dispAct,WaybillActivity.class);
				pickupIntent.putExtra("com.pelvenia.mitgun.waybillOrders.MarkPickup", true);
				pickupIntent.putExtra("com.pelvenia.mitgun.waybillOrders" , this.wayBills);
				startActivity(pickupIntent);
			}else{
				finish();
			
				// The service gets the dispatched screen as its context, because this activity is
				// already finishing.
				MarkPickedUpExecutorService pickupService = new MarkPickedUpExecutorService(dispAct, this.wayBills , null);
				pickupService.executeMarkAsPickup();
				
				String wb = wayBills;
				
				// Preferences are read through the previous screen's context.
				PreferenceSerializer serializer = new PreferenceSerializer(act);
                DriverCompletePreferences prefs = serializer.getApplicationPreferences();
                
				boolean askSignature =  prefs.isAskSignatureOnPickup();
				// The signature screen opens on top of the pickup call, which has already been
				// started.
				if (askSignature) {
					Intent intent = new Intent(
							this,
							SignatureCaptureActivityForPickup.class);
					intent.putExtra("com.pelvenia.mitgun.signatureorderspickup", wb);
					this.startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * This overridden method implements Click listener. 
	 * @param view View The clicked button (@scanPickedUpScreenScanButton or
	 * @scanPickedUpScreenScanBarcodeButton)
	 */
	@Override
	public void onClick(View view){
		
		int id = view.getId();
    	if(id==R.id.scanPickedUpScreenScanButton){
    		scanPU();
    	}else if(id==R.id.scanPickedUpScreenScanBarcodeButton){
		
    		IntentIntegrator it = new IntentIntegrator(this);
    		Log.d("Scanpickup","Called new IntentIntegrator ( this )");
    		it.initiateScan();
    		Log.d("Scanpickup","Called it.initiateScan ( )");
    	}
	}
   
   
}//End of ScanPickedUpActivity class
