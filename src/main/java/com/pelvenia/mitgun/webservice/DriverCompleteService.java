/*
 * Android Service that does not support binding: onBind always returns null.
 */
package com.pelvenia.mitgun.webservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class DriverCompleteService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
