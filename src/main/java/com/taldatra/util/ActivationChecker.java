package com.taldatra.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tordenex.main.facade.AppFacade;

/**
 * Connectivity checks the library gates its network work on. As a receiver it passes every
 * connectivity change on to the facade as NETWORK_CONNECTIVITY_CHANGE.
 */
public class ActivationChecker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppFacade.getInstance().a("NETWORK_CONNECTIVITY_CHANGE", Boolean.valueOf(isOnline(context)));
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo activeNetwork = getActiveNetwork(context);
		return activeNetwork != null && activeNetwork.isConnected();
	}

	public static boolean isOnline(Context context) {
		return isNetworkAvailable(context);
	}

	/** Network work is allowed only with a connected network **/
	public static boolean isActivated(Context context) {
		return isNetworkAvailable(context);
	}
}
