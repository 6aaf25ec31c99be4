/*
 * Keeps process-wide state in static fields for the login session: a reference to the screen to
 * return to, and a way to load the saved login. The class cannot be instantiated; all access goes
 * through its static methods.
 */
package com.pelvenia.mitgun.util;

import android.app.Activity;
import android.content.Context;

public final class DriverCompleteSession {
  
  private static UserLoginCredentials userLoginCredentials = null;
  /**
   * Holds a strong reference to whatever Activity was last passed in, until it is replaced or set
   * to null.
   */
  private static Activity backScreen = null;
  
  private DriverCompleteSession() {}
  
  public static void setUserLoginCredentials( UserLoginCredentials userLoginCredentials ) {
    DriverCompleteSession.userLoginCredentials = userLoginCredentials;
  }
  
  /**
   * Builds a new serializer on each call and returns whatever the login table holds, or null when
   * no row has both fields non-blank.
   */
  public static UserLoginCredentials getUserLoginCredentials( Context ctx ) {
    LoginCredentialsSerializer loginCredentialsSerializer = new LoginCredentialsSerializer( ctx );
    
    UserLoginCredentials userLoginCredentials = loginCredentialsSerializer.getCredentials();
    
    return userLoginCredentials;
  }
  
  public static void setBackScreen( Activity backScreen ) {
    DriverCompleteSession.backScreen = backScreen;
  }

  public static Activity getBackScreen() {
    return backScreen;
  }
}
