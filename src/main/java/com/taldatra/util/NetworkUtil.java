/*
 * Classifies the active network as Wi-Fi, mobile or none and maps that result to a localized
 * status string. Any other connection type is reported as TYPE_NONE.
 */
package com.taldatra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.taldatra.openpage.R;

public class NetworkUtil {
	
	  public static int TYPE_WIFI = 1;
	  public static int TYPE_MOBILE = 2;
	  public static int TYPE_NONE = 0;

	  /**
	   * Returns TYPE_NONE when there is no active network at all.
	   */
	  public static int getNetworkType(Context context) {
	    int status = TYPE_NONE;
	    ConnectivityManager cm = (ConnectivityManager) context
	        .getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    if (activeNetwork != null) {
	      if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
	        return TYPE_WIFI;
	      }

	      if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
	        return TYPE_MOBILE;
	      }
	    }
	    
	    return status;
	  } 

	  /**
	   * Each of the three codes from getNetworkType maps to its own string resource.
	   */
	  public static String getNetworkMessage(Context context) {
	    int conn = NetworkUtil.getNetworkType(context);
	    String status = null;
	    if (conn == NetworkUtil.TYPE_WIFI) {
	    	status = context.getString(R.string.op2_COMMON_WIFI_ENABLED);
	    } else if (conn == NetworkUtil.TYPE_MOBILE) {
	    	status = context.getString(R.string.op2_COMMON_MOBILE_DATA_ENABLED);
	    } else if (conn == NetworkUtil.TYPE_NONE) {
	    	status = context.getString(R.string.op2_COMMON_NOT_CONNECTED_TO_INTERNET);
	    }
	    return status;
	  }
}
