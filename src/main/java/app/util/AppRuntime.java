package app.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;
import android.os.ResultReceiver;

import java.util.List;

/**
 * Process-wide state shared by the screens and the download service: the receivers each side
 * reports to, and whether the app is in the foreground.
 */
public class AppRuntime {

	private static AppRuntime instance;
	public ResultReceiver uploadReceiver;
	public ResultReceiver downloadReceiver;

	public static synchronized AppRuntime getInstance() {
		if (instance == null) {
			instance = new AppRuntime();
		}
		return instance;
	}

	public boolean isAppRunning(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.pid == Process.myPid()) {
				return process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
			}
		}
		return false;
	}

	/** The screens are gone: drop the receiver they registered **/
	public void releaseResources() {
		uploadReceiver = null;
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (className.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
