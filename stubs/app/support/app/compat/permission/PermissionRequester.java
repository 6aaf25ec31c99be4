/*
 * Stand-in for the support library's permission request helper (outside code not had here): it
 * hands on to the platform's permission request.
 */
package support.app.compat.permission;

import android.app.Activity;

public class PermissionRequester {

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
