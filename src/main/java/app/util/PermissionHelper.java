package app.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.Toast;

/**
 * Asks an activity's runtime permissions; the result arrives in the activity's
 * onRequestPermissionsResult under the given request code.
 */
public class PermissionHelper {

	private final Activity activity;
	private final String[] permissions;
	private final int requestCode;
	private final String rationale;

	public PermissionHelper(Activity activity, String[] permissions, int requestCode, String rationale) {
		this.activity = activity;
		this.permissions = permissions;
		this.requestCode = requestCode;
		this.rationale = rationale;
	}

	public boolean hasPermission() {
		for (String permission : permissions) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/** Shows the rationale when the user refused before, then asks **/
	public void requestPermissionWithRationale() {
		for (String permission : permissions) {
			if (activity.shouldShowRequestPermissionRationale(permission)) {
				Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
				break;
			}
		}
		activity.requestPermissions(permissions, requestCode);
	}
}
