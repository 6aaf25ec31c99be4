/*
 * Holds one driver's app settings as plain fields with fixed starting values: server addresses,
 * timing and display numbers, signature, GPS and tracking switches, and a set of flags that each
 * turn one driver action off. Every accessor only reads or writes its own field, with no checks,
 * no side effects and no link between fields. The object is Serializable, so the whole set can be
 * stored and restored in one piece. Whoever loads it decides what each value means.
 */
package com.pelvenia.mitgun.util;

import java.io.Serializable;

public class DriverCompletePreferences implements Serializable {
  /**
   * The fixed UID keeps older stored copies readable after fields are added. But Java
   * deserialization does not run field initializers, so a field missing from an older stream comes
   * back as false, 0 or null rather than the default written here (gpsMeters would read 0, not
   * 500).
   */
  private static final long serialVersionUID = 4057886312099421144L;

  /**
   * Starts as a fixed literal, while the two URL fields start as null, so readers must be ready
   * for unset URLs.
   */
  private String prefsPassword = "nology";
  private String webServiceURL = null;
  private String updateURL = null;
  /**
   * These numeric defaults carry no unit in this class, and no setter checks ranges, so zero or
   * negative values pass through unchanged.
   */
  private int chatRefreshInterval = 3;
  private int timeoutValue = 120;
  private int fontSize = 12;
  private boolean askSignatureOnPickup = false;
  private boolean waybillOnPickup = false;
  /**
   * Company fields start as empty strings, not null, so they can be compared or shown before
   * anything is set.
   */
  private String companyCode = "";
  private String companyName = "";
  private boolean signatureCaptureEnabled = false;
  private boolean signatureRequired = false;
  private boolean confirmationSkipped = false;
  private boolean gpsCheckDisabled = false;
  private boolean locationOptional = false;
  private boolean moveDeliveredButton = false;
  private boolean trackingDisabled = false;
  /**
   * Starts at 0; this class gives no meaning to any particular value.
   */
  private int startMode = 0;
  private boolean gpsDisabled = false;
  private int gpsMinutes = 3;
  private int gpsMeters = 500;
  private boolean disableNavigateTo = false;
  private boolean disableDeliveryRefused = false;
  private boolean disableReturnOrder = false;

  /**
   * A second block of disable flags; like the first, all start false until a setter changes them.
   */
  private boolean disableReject         =false;
  private boolean disableTransfer       =false; 
  private boolean disablePcsWeight      =false; 
  private boolean disableWaitTime       =false; 
  private boolean disableNotes          =false;     
  private boolean disableReports        =false;    
  private boolean disableArrivalTime    =false;
  
  /**
   * Only calls super, so every starting value comes from the field initializers above.
   */
  public DriverCompletePreferences() {
    super();
  }
    
  public void setPrefsPassword( String prefsPassword ) {
    this.prefsPassword = prefsPassword;
  }
  
  public String getPrefsPassword() {
    return this.prefsPassword;
  }

  public void setWebServiceURL( String webServiceURL ) {
    this.webServiceURL = webServiceURL;
  }
  
  public String getWebServiceURL() {
    return this.webServiceURL;
  }
    
  public void setUpdateURL( String updateURL ) {
    this.updateURL = updateURL;
  }
  
  public String getUpdateURL() {
    return this.updateURL;
  }
  
  public void setChatRefreshInterval( int chatRefreshInterval ) {
    this.chatRefreshInterval = chatRefreshInterval;
  }
  
  public int getChatRefreshInterval() {
    return this.chatRefreshInterval;
  }
  
  public void setTimeoutValue( int timeoutValue ) {
    this.timeoutValue = timeoutValue;
  }
  
  public int getTimeoutValue() {
    return this.timeoutValue;
  }

  public void setFontSize( int fontSize ) {
    this.fontSize = fontSize;
  }

  public int getFontSize() {
    return this.fontSize;
  }
  
  public void setAskSignatureOnPickup( boolean askSignatureOnPickup ) {
    this.askSignatureOnPickup = askSignatureOnPickup;
  }
  
  public boolean isAskSignatureOnPickup() {
    return this.askSignatureOnPickup;
  }
  
  public void setWaybillOnPickup( boolean waybillOnPickup ) {
    this.waybillOnPickup = waybillOnPickup;
  }
  
  public boolean isWaybillOnPickup() {
    return this.waybillOnPickup;
  }
  
  public void setCompanyCode( String companyCode ) {
    this.companyCode = companyCode;
  }
  
  public String getCompanyCode() {
    return this.companyCode;
  }
  
  public void setCompanyName( String companyName ) {
    this.companyName = companyName;
  }
  
  public String getCompanyName() {
    return this.companyName;
  }
  
  public void setSignatureCaptureEnabled( boolean signatureCaptureEnabled ) {
    this.signatureCaptureEnabled = signatureCaptureEnabled;
  }
  
  public boolean isSignatureCaptureEnabled() {
    return this.signatureCaptureEnabled;
  }
  
  public void setSignatureRequired( boolean signatureRequired ) {
    this.signatureRequired = signatureRequired;
  }
  
  public boolean isSignatureRequired() {
    return this.signatureRequired;
  }
  
  public void setConfirmationSkipped( boolean confirmationSkipped ) {
    this.confirmationSkipped = confirmationSkipped;
  }
  
  public boolean isConfirmationSkipped() {
    return this.confirmationSkipped;
  }
  
  public void setGpsCheckDisabled( boolean gpsCheckDisabled ) {
    this.gpsCheckDisabled = gpsCheckDisabled;
  }
  
  public boolean isGpsCheckDisabled() {
    return this.gpsCheckDisabled;
  }
  
  public void setLocationOptional( boolean locationOptional ) {
    this.locationOptional = locationOptional;
  }
  
  public boolean isLocationOptional() {
    return this.locationOptional;
  }
  
  public void setMoveDeliveredButton( boolean moveDeliveredButton ) {
    this.moveDeliveredButton = moveDeliveredButton;
  }
  
  /**
   * Reads moveDeliveredButton; the getter name breaks the is/get pattern used elsewhere.
   */
  public boolean shouldMoveDeliveredButton() {
    return this.moveDeliveredButton;
  }
  
  /**
   * This pair reads and writes trackingDisabled, which is a separate flag from gpsDisabled and
   * gpsCheckDisabled.
   */
  public void setDisabled( boolean trackingDisabled ) {
    this.trackingDisabled = trackingDisabled;
  }
  
  public boolean isDisabled() {
    return this.trackingDisabled;
  }
  
  public void setStartMode( int startMode ) {
    this.startMode = startMode;
  }
  
  public int getStartMode() {
    return this.startMode;
  }
  
  public void setGpsDisabled( boolean gpsDisabled ) {
    this.gpsDisabled = gpsDisabled;
  }
  
  public boolean isGpsDisabled() {
    return this.gpsDisabled;
  }
  
  public void setGpsMinutes( int gpsMinutes ) {
    this.gpsMinutes = gpsMinutes;
  }
  
  public int getGpsMinutes() {
    return this.gpsMinutes;
  }
  
  public void setGpsMeters( int gpsMeters ) {
    this.gpsMeters = gpsMeters;
  }
  
  public int getGpsMeters() {
    return this.gpsMeters;
  }
  
  /**
   * Each disable pair sets or returns exactly one flag; setting one never changes another.
   */
  public void setdisableDeliveryRefused( boolean disableDeliveryRefused ) {
    this.disableDeliveryRefused = disableDeliveryRefused;
  }
  
  public boolean getdisableDeliveryRefused() {
    return this.disableDeliveryRefused;
  }
  public void setdisableReturnOrder( boolean disableReturnOrder ) {
    this.disableReturnOrder = disableReturnOrder;
  }
  
  public boolean getdisableReturnOrder() {
    return this.disableReturnOrder;
  }
  
  public void setdisableNavigateTo( boolean disableNavigateTo ) {
	this.disableNavigateTo = disableNavigateTo;
  }
  
  public boolean getdisableNavigateTo() {
	return this.disableNavigateTo;
  }
  /**
   * From here on the setters take their value as setval, but they still store it straight into the
   * named field.
   */
  public void setdisableReject( boolean setval) {
	this.disableReject = setval;
  }
  
  public boolean getdisableReject() {
	return this.disableReject;
  }
  public void setdisableTransfer( boolean setval) {
	this.disableTransfer = setval;
  }
  
  public boolean getdisableTransfer() {
	return this.disableTransfer;
  }
  
  public void setdisablePcsWeight( boolean setval ) {
	this.disablePcsWeight = setval;	  
  }
  public boolean getdisablePcsWeight() {
	return this.disablePcsWeight;
  } 
  public void setdisableWaitTime( boolean setval ) {
	this.disableWaitTime = setval;	  
  }
  public boolean getdisableWaitTime() {
	return this.disableWaitTime;
  } 
  
  public void setdisableNotes( boolean setval) {
	this.disableNotes = setval;
  }
  
  public boolean getdisableNotes() {
	return this.disableNotes;
  } 
  
  public void setdisableReports( boolean setval) {
	this.disableReports = setval;
  }
  
  public boolean getdisableReports() {
	return this.disableReports;
  } 
  
  public void setdisableArrivalTime( boolean setval) {
	this.disableArrivalTime = setval;
  }
  
  public boolean getdisableArrivalTime() {
	return this.disableArrivalTime;
  } 
}
