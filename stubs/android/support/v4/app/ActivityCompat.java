// Stand-in for the support-library class android.support.v4.app.ActivityCompat,
// built over the Android framework (android.app.Activity).
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
	public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
		return activity.shouldShowRequestPermissionRationale(permission);
	}

	/** The answer arrives in the activity's onRequestPermissionsResult with requestCode. */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
