/*
 * Drives a password-recovery screen with two modes, chosen by the launching intent: asking for a
 * recovery code for a user name, or setting a new password with a code the intent carries.
 * onCreate builds the ForgotPasswordView, takes the shared AppFacade, reads the extras and then
 * registers a LoginCommand and this activity under "INITIALIZE_LOGIN". The presenter arrives later
 * through onResult. Both user actions wrap their input in a JSONObject and hand it to that
 * presenter, so they depend on onResult having run first.
 */
package com.tordenex.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import app.core.LoadingDialog;
import com.tordenex.datascheme.mediator.DataSchemeMediator;
import com.tordenex.login.command.LoginCommand;
import com.tordenex.login.presenter.LoginView;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ResultListener;
import com.tordenex.main.facade.AppFacade;


import org.json.JSONObject;

public class ForgotPasswordActivity extends BaseActivity implements ResultListener {
	private LoginView presenter;
	private AppFacade mediatorHub;
	private ForgotPasswordView view;
	/**
	 * Stays null unless the activity was launched with resetPassword true; resetPassword then
	 * sends whatever string the intent held, which may itself be null.
	 */
	private String recoveryCode = null;
	
	@Override
	public void onResult(c.a.a.a.b.e annotation) {
		presenter = (LoginView) annotation;
	}
	
	/**
	 * Returns null if building fails, and resetPassword passes that null straight on to the
	 * presenter.
	 */
	private JSONObject buildResetPasswordJson(String password, String recoveryCode) {
		JSONObject sendInfo = null;
		try {
			sendInfo = new JSONObject();
			sendInfo.put("recoveryCode", recoveryCode);
			sendInfo.put("newPassword", password);
		} catch (Exception ex) {
			ex.printStackTrace();
			sendInfo = null;
		}
		return sendInfo;
	}	
	
	/**
	 * Same pattern as the reset builder: a failure yields null, which requestRecoveryCode forwards
	 * unchanged.
	 */
	private JSONObject buildUserNameJson(String username) {
		JSONObject sendInfo = null;
		try {
			sendInfo = new JSONObject();
			sendInfo.put("userName", username);
		} catch (Exception ex) {
			ex.printStackTrace();
			sendInfo = null;
		}
		return sendInfo;
	}

	/**
	 * Needs initMediator to have set mediatorHub first. The LoginCommand is added only when b
	 * returns false for the key, while this activity is added on every call.
	 */
	private void setUpPresenter() {
		if (!mediatorHub.b("INITIALIZE_LOGIN")) {
			mediatorHub.addMediator("INITIALIZE_LOGIN",
					new LoginCommand());
		}
		mediatorHub.addMediator("INITIALIZE_LOGIN", this);
		// presenter must already have been assigned through onResult by this point, otherwise this
		// throws a NullPointerException.
		presenter.setActivity(this);
	}

	private void readIntentExtras() {
		Intent launchIntent = getIntent();
		boolean resetPassword = launchIntent.getBooleanExtra("resetPassword", false);
		view.setInResetMode(resetPassword);
		if (resetPassword)
			recoveryCode = launchIntent.getStringExtra("recoveryCode");
	}	
	
	public void requestRecoveryCode(String username) {
		JSONObject jsonObject = buildUserNameJson(username);
		presenter.loginWithUserData(jsonObject);	
	}
	
	public void resetPassword(String password) {
		JSONObject jsonObject = buildResetPasswordJson(password, recoveryCode);
		presenter.registerUser(jsonObject);
	}
	
	public void hideProgress() {
		view.clearEmailField();
	}	
	
	/**
	 * Looks the mediator up by name; when none is registered, nothing happens.
	 */
	public void clearDataScheme() {
		DataSchemeMediator dataSchemeMediator = (DataSchemeMediator) mediatorHub.getMediator("DataSchemeMediator");
		if(dataSchemeMediator != null)
			dataSchemeMediator.finishDeeplinking();		
	}
	
	public void initMediator() {
		mediatorHub = AppFacade.getInstance();
		view.bindViews();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after the back navigation has been handed to the superclass, so deep-linking state
		// is ended as the screen closes.
		clearDataScheme();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The order below matters: the view must exist before initMediator binds it, and both
		// mediatorHub and view must be set before readIntentExtras and setUpPresenter use them.
		view = new ForgotPasswordView(this);
		setContentView(view.getLayoutResId());
		
		LoadingDialog.create(this);
		initMediator();		
		readIntentExtras();
		setUpPresenter();
	}	
}
