// Stand-in for the support-library class android.support.v4.content.ContextCompat,
// built over the Android framework (android.content.Context).
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public class ContextCompat {
	/** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}

	/** Starts a service that must call startForeground soon after it starts. */
	public static void startForegroundService(Context context, Intent intent) {
		// Always calls startForegroundService; the support class uses startService below API 26.
		context.startForegroundService(intent);
	}
}
