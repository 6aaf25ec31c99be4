/*
 * Adds no logic of its own: both methods delegate to the inherited serialize and
 * submitFailedDispatches, so storage and sending behave exactly as in FailedDispatchHandler.
 */
package com.pelvenia.mitgun.util;

import android.content.Context;
import android.os.Handler;

/**
 * A persistent queue of requests, kept in the same table as the failed dispatches: each request
 * added is stored, all stored requests are sent at once, and those that fail stay for a later
 * retry.
 */
public class RequestDispatcher extends FailedDispatchHandler {

  public RequestDispatcher( Context ctx ) {
    super( ctx );
  }

  public void addRequest( DispatchRequest request ) {
    serialize( request );
  }

  public void dispatchRequests() {
    submitFailedDispatches();
  }

  /**
   * Only a new type name over FailedDispatch, with the same constructor arguments.
   */
  public static class DispatchRequest extends FailedDispatch {
    /**
     * A fixed value, so stored requests still deserialize after the class changes; changing it
     * makes earlier stored requests unreadable.
     */
    private static final long serialVersionUID = 4415470317785418151L;

    public DispatchRequest( String url , String postdata , String type , Handler handler ) {
      super( url , postdata , type , handler );
    }
  }
}
