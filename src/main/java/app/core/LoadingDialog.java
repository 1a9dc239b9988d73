/*
 * Keeps one process-wide progress dialog tied to the activity given to create, which must run
 * before getInstance or showMessage, because both read the static fields it sets. showMessage
 * restarts the dialog with new text and shows it on that activity's UI thread. dismissIfShowing
 * closes it and prints any error.
 */
package app.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.taldatra.util.AppUtils;

public class LoadingDialog extends ProgressDialog {
	private static LoadingDialog instance;
	private static Activity activity;
    private TextView messageView;
    private TextView titleView;


	private LoadingDialog(Context context) {
		super(context);
	}
	public static LoadingDialog getInstance() {
		return instance;
	}

	public static void create(Context context) {
		instance = new LoadingDialog(context);
		activity=((Activity)context);
	}
	
	/**
	 * Title, message and cancel flag are set on the calling thread before show is queued.
	 * cancelable must not be null, because it is unboxed for setCancelable.
	 */
	public void showMessage(final String message,String title,Boolean cancelable) {
		if (isShowing())
			dismiss();
		setTitle(title);
		setMessage(message);
		setCancelable(cancelable);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try{
					if(!activity.isFinishing()){
						show();
                        // The platform's message and title views exist only after show has built
                        // the dialog layout, so they are looked up here. Either may be absent,
                        // hence the null checks.
                        messageView = instance.findViewById(android.R.id.message);
                        titleView = instance.findViewById(android.R.id.title);
                        if(AppUtils.getInstance().isRtl(activity)){
                            if(messageView!=null)
                                messageView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                            if(titleView!=null)
                                titleView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                        }else{
                            if(messageView!=null)
                                messageView.setGravity(Gravity.START);
                            if(titleView!=null)
                                titleView.setGravity(Gravity.START);
                        }

					}
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		});
		
	}
	public void dismissIfShowing() {
		try{
			if (isShowing())
				dismiss();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
