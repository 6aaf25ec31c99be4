/*
 * Stand-in for the support library's permission check (outside code not had here, known to the
 * app by this short name): it hands on to the platform's check.
 */
package android.support.v4.content;

import android.content.Context;
import android.os.Process;

public class b_2 {

	public static int a(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
