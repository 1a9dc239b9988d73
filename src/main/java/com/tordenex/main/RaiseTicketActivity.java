/*
 * Opens a support feedback page in the layout's web view by POSTing the stored user's email, the
 * app version name and the session id as a URL-encoded form body.
 */
package com.tordenex.main;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebView;

import app.util.SessionState;

import com.taldatra.openpage.R;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.DeviceProfile;
import com.tordenex.main.model.UserProxy;
import com.tordenex.reader.ExtendedWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

public class RaiseTicketActivity extends BaseActivity {

	private DeviceProfile userProfile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.op2_activity_raise_ticket);
		WebView wvSupport = (ExtendedWebView) findViewById(R.id.webview);
		// Must run before the email is read, because userProfile is null until it is assigned
		// here.
		loadUserProfile();
		String email = userProfile.getEmail();
		String accessToken = SessionState.getInstance().getSessionId();
		PackageInfo pInfo;
		// Stays empty if the package lookup throws, so the form still posts with a blank
		// appversion.
		String version = "";
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		String postData = "email="+formEncode(email)+"&appversion="+formEncode(version)+"&accesstoken="+formEncode(accessToken);
		byte[] encodedPostData = EncodingUtils.getBytes(postData, "base64");
		wvSupport.postUrl("https://support-portal.example/supportportal/feedback.php",encodedPostData);
		
		
	}

	// Form values are URL-encoded so characters such as '&' or '+' reach the server intact
	private static String formEncode(String value) {
		try {
			// String.valueOf turns a null value into the text "null" before encoding, so a missing
			// email or token is sent as that word rather than causing a failure.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}

	private void loadUserProfile() {
		userProfile = ((UserProxy) AppFacade.getInstance().getProxy(
				"USER_PROXY")).getUserInfo();

	}
}
