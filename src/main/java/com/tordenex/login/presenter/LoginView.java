/*
 * The methods the login screens call on their mediator take an Activity, a DeviceProfile or
 * JSONObject user data; two take no arguments.
 */
package com.tordenex.login.presenter;

import android.app.Activity;

import c.a.a.a.b.e;

import com.tordenex.main.model.DeviceProfile;

import org.json.JSONObject;

public interface LoginView extends e {
	void setActivity(Activity activity);
	void login(DeviceProfile deviceProfile);
	
	void registerUser(JSONObject userData);
	void loginWithAccount(JSONObject userData);

	void loginWithUserData(JSONObject userData);

	void showLoginScreen();

	void resumeProxy();
}
