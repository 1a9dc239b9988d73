/*
 * Wraps a context so services can reach the notification manager.
 */
package app.util;

import android.app.NotificationManager;
import android.content.Context;

/**
 * Gives the services the system notification manager.
 */
public class NotificationHelper {

	private final Context context;

	public NotificationHelper(Context context) {
		this.context = context;
	}

	public NotificationManager getNotificationManager() {
		// Looked up from the context on each call, not kept.
		return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
}
