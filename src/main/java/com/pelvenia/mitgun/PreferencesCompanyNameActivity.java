/*
 * Asks for a company id, downloads that company's settings as XML from a fixed web service, and
 * saves them as the app's preferences. The button and the continue menu item both call
 * fetchPreferences, which checks the field, shows the progress dialog and starts a background
 * thread that reads the whole HTTP response into memory. That thread then calls parseResponse,
 * which checks the response element's code attribute, copies its attributes into a new
 * DriverCompletePreferences through three typed helpers, and stores it. Both report to the main
 * thread only through Handler messages, which update the shared progDialog field and close the
 * screen on success.
 */
package com.pelvenia.mitgun;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.pelvenia.mitgun.util.DriverCompleteUtility;
import com.pelvenia.mitgun.util.PreferenceSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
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

public class PreferencesCompanyNameActivity extends Activity implements View.OnClickListener
{
	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.preferencescompanyname );
		try
		{
			getActionBar().setDisplayHomeAsUpEnabled ( true );
			ViewConfiguration config = ViewConfiguration.get ( this );
			// Clearing this platform field makes the action bar show its overflow menu even on
			// devices with a hardware menu key. Any failure here, including a missing field or a
			// null action bar, is swallowed, and the screen still works.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField ( "sHasPermanentMenuKey" );
			if ( menuKeyField != null )
			{
				menuKeyField.setAccessible ( true );
				menuKeyField.setBoolean ( config, false );
			}
		}
		catch (Exception ex)
		{
		}
		final Button preferencesCompanyNameScreenGetPreferencesButton = ( Button )findViewById ( R.id.preferencesCompanyNameScreenGetPreferencesButton );
		preferencesCompanyNameScreenGetPreferencesButton.setOnClickListener ( this );
		
		PreferenceSerializer serializer = new PreferenceSerializer ( this );
		DriverCompletePreferences prefs = serializer.getApplicationPreferences();
		// Default of 12 applies when the serializer returns null, such as before any preferences
		// have been stored; the label, field and button all take this size.
		int fontSize = 12; 
		if ( prefs != null )
		{
			fontSize = prefs.getFontSize();
		}		

		final TextView preferencesCompanyNameScreenCompanyNameLabel = ( TextView )findViewById ( R.id.preferencesCompanyNameScreenCompanyNameLabel ) ;
		preferencesCompanyNameScreenCompanyNameLabel.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, fontSize );
		
		final EditText preferencesCompanyNameScreenCompanyNameField = ( EditText )findViewById ( R.id.preferencesCompanyNameScreenCompanyNameField );
		preferencesCompanyNameScreenCompanyNameField.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, fontSize );
	
		preferencesCompanyNameScreenGetPreferencesButton.setTextSize ( TypedValue.COMPLEX_UNIT_DIP, fontSize );
	}
	/**
	 * Reached through showDialog; the platform builds a managed dialog once per id and reuses it,
	 * so progDialog is assigned on the first showDialog call and later downloads use that same
	 * instance. Any other id gets null.
	 */
	@Override
	protected Dialog onCreateDialog ( int id )
	{
		Dialog result = null;
		if ( id == PreferencesCompanyNameActivity.SHOW_PROGRESS_DIALOG )
		{
			progDialog = new ProgressDialog ( this );
			progDialog.setProgressStyle ( ProgressDialog.STYLE_SPINNER );
			progDialog.setProgress ( 0 );
			progDialog.setMax ( 100 );
			// Cancelable here, but fetchPreferences turns this off for the download, and only the
			// handler's error branch turns it back on.
			progDialog.setCancelable ( true );
			progDialog.setMessage ( "Initializing, please wait..." );
			result = progDialog;
		}
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.preferencescompanynamemenu, menu);
		return true;
	}	

	/**
	 * Home and the back item both just finish; the continue item runs the same download as the
	 * button, and unknown ids go to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected ( MenuItem item )
	{
		boolean result = true;
		switch ( item.getItemId() )
		{
			case android.R.id.home:
				finish();
				break;
			case R.id.preferencesCompanyNameScreenContinueMenu:
				fetchPreferences();
				break;
			case R.id.preferencesCompanyNameScreenBackMenu:
				finish();
				break;
			default:
				result = super.onOptionsItemSelected ( item );
		}
		return result;
	}
	
	@Override
	public void onClick ( View v )
	{
		if ( v.getId() == R.id.preferencesCompanyNameScreenGetPreferencesButton )
		{
			fetchPreferences();
		}
	}

	/**
	 * Runs on the main thread from a click or menu item; an empty id only shows an error,
	 * otherwise the network work moves to a new thread.
	 */
	private void fetchPreferences()
	{
		final Activity activity = this;
		final EditText preferencesCompanyNameScreenCompanyNameField = ( EditText )findViewById ( R.id.preferencesCompanyNameScreenCompanyNameField );
		final String companyName = preferencesCompanyNameScreenCompanyNameField.getText().toString();			
		// A whitespace-only id such as "   " trims to length 0, so it is rejected and focus
		// returns to the field.
		if ( companyName == null || companyName.trim().length() == 0 )
		{
			DriverCompleteUtility.showError ( "Please enter your company id", this );
			preferencesCompanyNameScreenCompanyNameField.requestFocus();
		}
		else
		{
			// Uri.encode escapes the id, so an id like "A&B" is sent as "A%26B" and stays a single
			// company parameter.
			final String url = "https://www.app-settings.example/preferences.asp?command=getprefs&company=" + Uri.encode ( companyName );	
			
			// must be called from the main thread
			showDialog ( PreferencesCompanyNameActivity.SHOW_PROGRESS_DIALOG );
			// progDialog is already set here because showDialog calls onCreateDialog synchronously
			// the first time.
			progDialog.setCancelable ( false );
		
			// message codes: -1 error, 0 status text, 1 progress percentage, 2320 preferences saved
			final Handler handler = new Handler ( new Handler.Callback()
			{
				@Override
				public boolean handleMessage ( Message msg )
				{
					if ( msg.what == -1 )
					{
						// For errors obj is an exception, so toString yields its class name
						// followed by the message, which both the dialog and the error popup show.
						String err = msg.obj.toString();
						progDialog.setMessage( err );
						progDialog.setProgress ( 0 );
						progDialog.setCancelable ( true );
						progDialog.cancel();
						DriverCompleteUtility.showError ( err, activity );
					}
					else if ( msg.what == 0 )
					{
						String data = msg.obj.toString();
						progDialog.setMessage( data );
					}
					else if ( msg.what == 1 )
					{
						// The worker sends plain ints (33, 50) that are autoboxed to Integer, so
						// this cast matches.
						Integer rc = ( Integer )msg.obj;
						progDialog.setProgress ( rc.intValue() );				
					}
					else if ( msg.what == 2320 )
					{
						progDialog.setProgress ( 100 );
						progDialog.setMessage ( "Success" );
						progDialog.cancel();	
						DriverCompleteUtility.showSuccess ( "Preferences saved successfully", activity );
						// The screen closes only after the preferences have been stored and the
						// success message shown.
						activity.finish();
					}
					return true;
				}
	
			} );
			final Button preferencesCompanyNameScreenGetPreferencesButton = ( Button )findViewById ( R.id.preferencesCompanyNameScreenGetPreferencesButton );
			Thread thread = new Thread ( new Runnable()
			{
				@Override
				public void run()
				{
					InputStream is = null;
					HttpURLConnection conn = null;
					try
					{
						// The button stays unclickable for the whole request; the finally block
						// makes it clickable again whether the download succeeds or fails.
						preferencesCompanyNameScreenGetPreferencesButton.setClickable ( false );
						URL target = new URL ( url );
						conn = ( HttpURLConnection )target.openConnection();
		                conn.setRequestProperty("IF-Modified-Since", "05april 2005 15:17:19 GMT");
		                conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0"); 
		                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		                conn.setRequestProperty("Content-Language", "en-CA");
		                conn.setRequestProperty("Accept", "text/xml");
		                conn.setConnectTimeout ( 20000 ); // 20 seconds
		                conn.setReadTimeout ( 20000 ); // 20 seconds
		                // getResponseCode sends the request; any status other than 200 becomes an
		                // IOException and is reported through the -1 message by the catch below.
		                int responseCode = conn.getResponseCode();
		                
		                if ( responseCode != HttpURLConnection.HTTP_OK )
		                {
		                	throw ( new IOException ( "HTTP Communication Error, PreferencesCompanyNameActivity.run: " + responseCode ) );
		                }
		                
		                Message msg1 = new Message();
		                msg1.what = 0;
		                msg1.obj = "Receiving data from server";
		                handler.sendMessage ( msg1 );
		                
		                is = conn.getInputStream();
		                
		                ByteArrayOutputStream out = new ByteArrayOutputStream();
		                
		                Message msg2 = new Message();
		                msg2.what = 1;
		                msg2.obj = 33; // about one third
		                handler.sendMessage ( msg2 );	                
		                // Reads one byte at a time until read returns -1 at end of stream, keeping
		                // the full body in memory before any parsing.
		                while ( true )
		                {
		                	int ch = is.read();
		                	if ( ch == -1 )
		                	{
		                		break;
		                	}
		                	else
		                	{
		                		out.write ( ch );
		                	}
		                }
		                // Nulled after closing so the finally block does not close the stream a
		                // second time.
		                is.close();
		                is = null;
		                
		                Message msg3 = new Message();
		                msg3.what = 0;
		                msg3.obj = "Building data structures";
		                handler.sendMessage ( msg3 );
		                
		                Message msg4 = new Message();
		                msg4.what = 1;
		                msg4.obj = 50; // half way
		                handler.sendMessage ( msg4 );
		                		                
		                // Parsing runs on this worker thread, so parseResponse's success or error
		                // message also arrives at the handler from here.
		                parseResponse ( out.toString ( "UTF-8" ), handler );		                
					}
					catch ( MalformedURLException ex )
					{
						Message msg0 = new Message();
						msg0.what = -1;
						msg0.obj = ex;
						handler.sendMessage ( msg0 );					
					}
					catch ( IOException ex2 )
					{
						Message msg0 = new Message();
						msg0.what = -1;
						msg0.obj = ex2;
						handler.sendMessage ( msg0 );
					}
					finally
					{
						preferencesCompanyNameScreenGetPreferencesButton.setClickable ( true );
						try
						{
							if ( is != null )
							{
								is.close();
							}
							if ( conn != null )
							{
								conn.disconnect();
							}
						}
						catch ( IOException ex3 )
						{
							
						}
					}
				}
			} );
			thread.start();
		}				
	}

	/**
	 * Expects the first response element to carry code 0 for success, otherwise a description
	 * attribute explaining the failure. Every parse, number or IO failure becomes a -1 message,
	 * and on success it sends 2320 after storing the preferences.
	 */
	private void parseResponse ( String response, Handler handler )
	{
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			
			ByteArrayInputStream bis = new ByteArrayInputStream ( response.getBytes ( "UTF-8" ) );
			Document document = builder.parse ( bis );
			bis.close();

			// getElementsByTagName searches the whole document, so only the first matching element
			// is used.
			NodeList responseNodeList = document.getElementsByTagName ( "response" );
			if  ( responseNodeList == null || 
					responseNodeList.getLength() == 0 )
			{
				throw ( new IOException ( "responseNodeList is null or zero length" ) );
			}
			
			Node responseNode = responseNodeList.item ( 0 );
			
			final String codeAttributeString = "code";
			Node codeAttribute = responseNode.getAttributes().getNamedItem ( codeAttributeString );
			if ( codeAttribute == null )
			{
				throw ( new IOException ( "codeAttribute is null" ) );
			}
			String code = codeAttribute.getNodeValue();
			int codeValue = Integer.parseInt ( code );
			// For example code "3" with description "Unknown company" throws an IOException whose
			// message, "Error: Unknown company", reaches the user through the handler.
			if ( codeValue != 0 )
			{	
				final String descriptionAttributeString = "description";
				Node descriptionAttribute = responseNode.getAttributes().getNamedItem ( descriptionAttributeString );
				if ( descriptionAttribute != null )
				{
					String description = descriptionAttribute.getNodeValue();
					throw ( new IOException ( "Error: " + description ) );
				}
				throw ( new IOException ( "descriptionAttribute is null" ) );
			}
			// Attribute names are case sensitive; a missing or blank attribute yields false, 0 or
			// an empty string from the helpers.
			DriverCompletePreferences prefs = new DriverCompletePreferences();
			
			prefs.setChatRefreshInterval ( this.getIntSetting ( responseNode, "interval" ) );
			prefs.setTimeoutValue ( this.getIntSetting ( responseNode, "timeout" ) );			
			prefs.setFontSize ( this.getIntSetting ( responseNode, "FontSize" ) );
			prefs.setWebServiceURL ( this.getStringSetting ( responseNode, "URL" ) );
			prefs.setUpdateURL ( this.getStringSetting ( responseNode, "UpdateURL" ) );
			prefs.setAskSignatureOnPickup ( this.getBooleanSetting ( responseNode, "AskSignatureOnPickup" ) );
			prefs.setWaybillOnPickup ( this.getBooleanSetting ( responseNode, "WaybillOnPickup" ) );
			prefs.setCompanyCode ( this.getStringSetting ( responseNode, "CompanyCode" ) );
			prefs.setCompanyName ( this.getStringSetting ( responseNode, "CompanyName" ) );
			prefs.setSignatureCaptureEnabled ( this.getBooleanSetting ( responseNode, "SignatureCapture" ) );
			prefs.setSignatureRequired ( this.getBooleanSetting ( responseNode, "SignatureRequired" ) );
			prefs.setConfirmationSkipped ( this.getBooleanSetting ( responseNode, "SkipConfirmation" ) );
			prefs.setGpsCheckDisabled ( this.getBooleanSetting ( responseNode, "DisableGPSCheck" ) );
			prefs.setLocationOptional ( this.getBooleanSetting ( responseNode, "LocationOptional" ) );
			prefs.setMoveDeliveredButton ( this.getBooleanSetting ( responseNode, "MoveDeliveredButton" ) );
			prefs.setDisabled ( this.getBooleanSetting ( responseNode, "TrackingDisabled" ) );
			prefs.setStartMode ( this.getIntSetting ( responseNode, "TrackingStartMode" ) );
			prefs.setGpsDisabled ( this.getBooleanSetting ( responseNode, "DisableGPS" ) );
			prefs.setGpsMinutes ( this.getIntSetting ( responseNode, "GPSMinutes" ) );
			prefs.setGpsMeters ( this.getIntSetting ( responseNode, "GPSMeters" ) );
			prefs.setdisableNavigateTo ( this.getBooleanSetting ( responseNode, "disableNavigateTo" ) );
			prefs.setdisableDeliveryRefused ( this.getBooleanSetting ( responseNode, "disableDeliveryRefused" ) );
			prefs.setdisableReturnOrder ( this.getBooleanSetting ( responseNode, "disableReturnOrder" ) );
			prefs.setdisableReject ( this.getBooleanSetting ( responseNode, "disableReject" ) );
			prefs.setdisableTransfer ( this.getBooleanSetting ( responseNode, "disableTransfer" ) );
			prefs.setdisablePcsWeight ( this.getBooleanSetting ( responseNode, "disablePcsWeight" ) );
			prefs.setdisableWaitTime ( this.getBooleanSetting ( responseNode, "disableWaitTime" ) );
			prefs.setdisableNotes ( this.getBooleanSetting ( responseNode, "disableNotes" ) );
			prefs.setdisableReports ( this.getBooleanSetting ( responseNode, "disableReports" ) );
			prefs.setdisableArrivalTime ( this.getBooleanSetting ( responseNode, "disableArrivalTime" ) );
			// Stored only after every attribute has been read, so a bad value that throws above
			// leaves the previously stored preferences as they were.
			PreferenceSerializer serializer = new PreferenceSerializer ( this );
			serializer.storePreferences ( prefs );
			
			Message msg = new Message();
			msg.what = 2320;
			handler.sendMessage ( msg );
		}
		catch ( ParserConfigurationException pex )
		{
			Message msg1 = new Message();
			msg1.what = -1;
			msg1.obj = pex;
			handler.sendMessage ( msg1 );
		}
		catch ( SAXException se )
		{
			Message msg2 = new Message();
			msg2.what = -1;
			msg2.obj = se;
			handler.sendMessage ( msg2 );
		}
		catch ( NumberFormatException ne )
		{
			Message msg2 = new Message();
			msg2.what = -1;
			msg2.obj = ne;
			handler.sendMessage ( msg2 );
		}
		catch ( IOException ex3 )
		{
			Message msg3 = new Message();
			msg3.what = -1;
			msg3.obj = ex3;
			handler.sendMessage ( msg3 );
		}
	}
	
	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case, so "yes", "1" or "
	 * true" with surrounding spaces all give false; the trim is used only for the emptiness check.
	 */
	private boolean getBooleanSetting ( Node responseNode, String itemName )
	{
		boolean result = false;
		Node attribute = responseNode.getAttributes().getNamedItem ( itemName );
		if ( attribute != null )
		{
			String val = attribute.getNodeValue();
			if ( val != null && val.trim().length() != 0 )
			{
				result = Boolean.parseBoolean ( val );
			}
		}
		return ( result );
	}
	
	/**
	 * parseInt gets the untrimmed value, so " 5" throws NumberFormatException, which parseResponse
	 * turns into an error message; a missing or blank attribute gives 0.
	 */
	private int getIntSetting ( Node responseNode, String itemName )
	{
		int result = 0;
		Node attribute = responseNode.getAttributes().getNamedItem ( itemName );
		if ( attribute != null )
		{
			String val = attribute.getNodeValue();
			if ( val != null && val.trim().length() != 0 )
			{
				result = Integer.parseInt ( val );
			}
		}
		return ( result );
	}

	/**
	 * A whitespace-only value becomes ""; any other value is returned as is, without trimming.
	 */
	private String getStringSetting ( Node responseNode, String itemName )
	{
		String result = "";
		Node attribute = responseNode.getAttributes().getNamedItem ( itemName );
		if ( attribute != null )
		{
			String val = attribute.getNodeValue();
			if ( val != null && val.trim().length() != 0 )
			{
				result = val;
			}
		}
		return ( result );
	}
	
	/**
	 * Dialog id shared by the showDialog call and onCreateDialog.
	 */
	private static final int SHOW_PROGRESS_DIALOG = 1;
	/**
	 * Assigned in onCreateDialog and used both by fetchPreferences and by the handler callbacks,
	 * all on the main thread.
	 */
	private ProgressDialog progDialog = null;
}
