/*
 * Passes the extras of each non-null broadcast, possibly null, to the AppFacade instance under
 * "UPLOAD_STATUS_CHANGE". It does nothing when no instance is available.
 */
package com.tordenex.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import c.a.a.a.c.b.a_2;

import com.tordenex.main.facade.AppFacade;

public class UploadReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("upload", "on recieved from service upload");
		
		if(intent == null)
			return;
		
		Bundle data = intent.getExtras();
		
		a_2 sl = AppFacade.getInstance();
		if(sl != null)
			sl.a("UPLOAD_STATUS_CHANGE", data);
	}
}
