/*
 * Runs the login screen. It gathers organization, user name, password and an optional server
 * address into a DeviceProfile and passes it to the presenter, and it offers fingerprint login on
 * API 23+ devices that have fingerprint hardware. onCreate sets up the fingerprint helper before
 * super.onCreate and then binds the views. bindViews in turn registers a LoginCommand and this
 * activity under "INITIALIZE_LOGIN" and attaches the click listeners. Typed fields are restored
 * from saved state. The presenter reaches this activity through onResult and is used from onResume
 * on. Fingerprint results come back through update as NamedPayload events, and preference flags
 * stored through AppUtils decide when the dialog or listening starts.
 */
package com.tordenex.login;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.events.NamedPayload;
import app.core.LoadingDialog;
import com.taldatra.openpage.R;
import com.taldatra.util.AppConstants2;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;
import com.tordenex.login.command.LoginCommand;
import com.tordenex.login.presenter.LoginView;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ResultListener;
import com.tordenex.main.api.ApiUrls;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.main.model.DeviceProfile;


import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("deprecation")
public class LoginActivity extends BaseActivity implements ResultListener,
		Observer {

	private LoginView presenter;
	private AppFacade mediatorHub;
	private EditText usernameField;
	private EditText organizationField;
	private EditText passwordField;
	private CheckBox showPasswordCheckBox;
	private LinearLayout serverAddressLayout;
	private EditText serverAddressField;
	private AppUtils preferenceUtil;
	private ImageButton altServiceButton;
	/**
	 * Read from a resource boolean in bindViews. When true, the server button is shown and
	 * attemptLogin copies the server address field before each login.
	 */
	private boolean useAltServiceUrl = false;
	/**
	 * Holds "" until readServerAddress runs. buildLoginInfo sends it as extra info and, under the
	 * Rapples model flag, uses it to pick model type 1 for "" or 2 otherwise.
	 */
	private String serverAddress = "";
	/**
	 * Cleared for a single onResume after onActivityResult handles a successful result, so
	 * LoadingDialog.create is skipped that once; onResume then sets it back to true.
	 */
	private boolean shouldRegisterOnResume = true;
	private Resources resources;

	public Button loginButton;
	private TextView forgotPasswordLink;
	private TextView signUpLink;

	private FingerprintManager fingerprintManager;
	private RelativeLayout fingerprintLayout;
	private RelativeLayout fingerprintImageLayout;
	private TextView fingerprintLinkText;

	private FingerprintDialogFragment fingerprintDialog;
	private SimpleFingerprintAuthHandler fingerprintHelper;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1 is handled. RESULT_OK reloads the login screen through the
		// presenter, RESULT_CANCELED closes this activity, and any other result code does nothing.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				shouldRegisterOnResume = false;
				loadUserData();
			} else if (resultCode == RESULT_CANCELED) {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Fingerprint setup runs before super.onCreate. The helper is created only when hardware
		// is detected, so fingerprintHelper stays null on other devices.
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
			if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
				fingerprintHelper = new SimpleFingerprintAuthHandler(this,
						fingerprintManager);
				fingerprintHelper.addObserver(this);
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
		}
		super.onCreate(savedInstanceState);
		// createInstance comes before getInstance so that preferenceUtil is ready for the language
		// check here and for buildLoginInfo later.
		AppUtils.createInstance();
		preferenceUtil = AppUtils.getInstance();
		resources = getResources();
		if (resources.getBoolean(R.bool.op2_useLanguageOptionInBookshelf))
			preferenceUtil.applySavedLanguage(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.op2_activity_login);

		// Resets the fingerprint-button-click flag on every creation; onFingerprintClicked sets it
		// back to true.
		AppUtils.putDefaultBoolean(this, "FINGERPRINT_BUTTON_CLICK_PREFERNCE_VALUE",false);
		ApiUrls.setBaseUrl(AppConstants2.serviceBasePathKey);

		bindViews();
		LoadingDialog.create(this);

		// On recreation the typed values come back from onSaveInstanceState, and the password
		// input type is reapplied to match the restored checkbox. The automatic fingerprint dialog
		// is offered only on a fresh start.
		if (savedInstanceState != null) {
			organizationField.setText(savedInstanceState.getString("organization"));
			usernameField.setText(savedInstanceState.getString("userName"));
			passwordField.setText(savedInstanceState.getString("password"));
			showPasswordCheckBox.setChecked(savedInstanceState.getBoolean("passwordState"));
			togglePasswordVisibility(showPasswordCheckBox);
		} else {
			maybeShowFingerprintDialog();
		}
		
		Boolean useStub = getResources().getBoolean(R.bool.op2_showLinksOnLogin);
		if (useStub) new LoginViewStub(this).onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d("DeepLinking", "LoginActivity---onDestroy()");
	}

	@Override
	protected void onPause() {
		// Leaving the screen unchecks show-password, re-masks the field and cancels fingerprint
		// listening; onResume starts listening again.
		showPasswordCheckBox.setChecked(false);
		togglePasswordVisibility(showPasswordCheckBox);

		if (fingerprintManager != null && fingerprintManager.isHardwareDetected())
			fingerprintHelper.cancelAuthentication();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// presenter must already have been set through onResult, otherwise this throws a
		// NullPointerException.
		presenter.setActivity(this);
		if (shouldRegisterOnResume) {
			LoadingDialog.create(this);
		}
		shouldRegisterOnResume = true;

		if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
			startFingerprintListening();
		}
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("organization", organizationField.getText().toString().trim());
		outState.putString("userName", usernameField.getText().toString().trim());
		outState.putString("password", passwordField.getText().toString());
		outState.putBoolean("passwordState", showPasswordCheckBox.isChecked());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.d("onTouchEvent", "-----onTouchEvent----");
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focusedView = getCurrentFocus();
		if (focusedView != null)
			imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
		return true;
	}

	public IBinder getInputToken() {
		return passwordField.getWindowToken();
	}

	public void resumeFingerprint() {
		startFingerprintListening();
	}

	/**
	 * initLoginScreen at the end relies on mediatorHub and on every view fetched here, so the
	 * lookups must come first.
	 */
	public void bindViews() {
		mediatorHub = AppFacade.getInstance();

		loginButton = (Button) findViewById(R.id.btn_login);
		usernameField = (EditText) findViewById(R.id.edt_username);
		organizationField = (EditText) findViewById(R.id.edt_organization);
		passwordField = (EditText) findViewById(R.id.edt_password);
		// Keeps the password field in the same font as the user name field, since a password input
		// type can switch the font.
		passwordField.setTypeface(usernameField.getTypeface());
		serverAddressField = (EditText) findViewById(R.id.edt_server_add);
		showPasswordCheckBox = (CheckBox) findViewById(R.id.cb_show_password);
		altServiceButton = (ImageButton) findViewById(R.id.altServiceURLSetting);
		serverAddressLayout = (LinearLayout) findViewById(R.id.rl_server_add);
		forgotPasswordLink = (TextView) findViewById(R.id.txtForgotPassword);
		signUpLink = (TextView) findViewById(R.id.txtSignUp);
		fingerprintLayout = (RelativeLayout) findViewById(R.id.rl_Fingerprint);
		fingerprintImageLayout = (RelativeLayout) findViewById(R.id.rl_fingerprintImage);
		fingerprintLinkText = (TextView) findViewById(R.id.txt_fingerprintLink);

		// The organization field is hidden when the resource flag is false; its trimmed text,
		// possibly empty, is still sent.
		if (!Boolean.valueOf(getResources().getBoolean(R.bool.op2_showOrganization)))
			organizationField.setVisibility(View.GONE);

		useAltServiceUrl = getResources().getBoolean(R.bool.op2_useAltServiceURL);
		updateAltServiceButton();
		updateFingerprintVisibility();

		initLoginScreen();
	}

	private void updateAltServiceButton() {
		if (useAltServiceUrl)
			setAltServiceVisibility(View.VISIBLE);
		else
			setAltServiceVisibility(View.GONE);
	}

	/**
	 * The dialog opens by itself only when all of these hold: API 23 or higher, fingerprint
	 * hardware, enrolled fingerprints, the successful-enrollment flag (default false) and the
	 * first-launch flag (default true). The assignment inside the condition also refreshes
	 * fingerprintManager.
	 */
	private void maybeShowFingerprintDialog() {
		boolean successfulEnrollment = AppUtils.getDefaultBoolean(this, "FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE",false);
		boolean firstLaunch = AppUtils.getDefaultBoolean(this, "IS_APP_LAUNCHED_FIRST_TIME_PREFERNCE_VALUE",true);
		if (android.os.Build.VERSION.SDK_INT >= 23
				&& (fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE)) != null
				&& fingerprintManager.isHardwareDetected()
				&& fingerprintManager.hasEnrolledFingerprints() && successfulEnrollment && firstLaunch) {
			showFingerprintDialog();
		}
	}

	/**
	 * Writes the visibility only when it actually changes.
	 */
	private void setAltServiceVisibility(int visiblity) {
		if (altServiceButton.getVisibility() != visiblity)
			altServiceButton.setVisibility(visiblity);
	}

	/**
	 * With API 23+ and no hardware, neither branch runs, so the views keep their layout
	 * visibility; below API 23 they are hidden.
	 */
	public void updateFingerprintVisibility() {
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
			if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
				showFingerprintViews();
			}
		} else {
			hideFingerprintViews();
		}
	}

	private void hideFingerprintViews() {
		if (fingerprintLayout != null)
			fingerprintLayout.setVisibility(View.GONE);
		if (fingerprintImageLayout != null)
			fingerprintImageLayout.setVisibility(View.GONE);
		// Unlike the two layouts, the link text has no null check, so the layout must contain
		// txt_fingerprintLink.
		fingerprintLinkText.setVisibility(View.GONE);
	}

	private void showFingerprintViews() {
		if (fingerprintLayout != null)
			fingerprintLayout.setVisibility(View.VISIBLE);
		if (fingerprintImageLayout != null)
			fingerprintImageLayout.setVisibility(View.VISIBLE);
		fingerprintLinkText.setVisibility(View.VISIBLE);
	}

	/**
	 * Builds the request from the current field values. User name and organization are trimmed,
	 * while the password is sent as typed. The authentication mode is set only when the configured
	 * key is not "0".
	 */
	private DeviceProfile buildLoginInfo() {

		String userPassword = passwordField.getText().toString();
		String authenticationModeKey = AppConstants2.authenticationModeKey;
		String deviceID = preferenceUtil.getAndroidId(this);

		DeviceProfile deviceProfile = new DeviceProfile();
		deviceProfile.setDeviceId(deviceID);
		boolean isDeviceTablet = getResources().getBoolean(R.bool.op2_isTablet);
		deviceProfile.setTablet(Boolean.valueOf(isDeviceTablet));
		deviceProfile.setAndroidVersion(preferenceUtil.getOsVersion());
		deviceProfile.setDeviceName(preferenceUtil.getDeviceModel());
		if (!authenticationModeKey.equals("0"))
			deviceProfile.setAuthenticationMode(authenticationModeKey);
		String organization = organizationField.getText().toString().trim();
		deviceProfile.setOrganizationCode(organization);
		deviceProfile.setUserName(usernameField.getText().toString().trim());
		deviceProfile.setPassword(userPassword);
		deviceProfile.setExtraInfo(serverAddress);

		if (getResources().getBoolean(R.bool.op2_isRapplesModel)) {
			// 1 without an alternative server address, 2 with one
			if (serverAddress.equals(""))
				deviceProfile.setModelType(1);
			else
				deviceProfile.setModelType(2);
		}

		return deviceProfile;
	}

	private void attemptLogin() {
		// When the alternative URL option is off, serverAddress keeps its earlier value, "" by
		// default.
		if (useAltServiceUrl) {
			readServerAddress();
		}

		DeviceProfile deviceProfile = buildLoginInfo();
		presenter.login(deviceProfile);
	}

	private void setListeners() {
		fingerprintImageLayout.setOnClickListener(clickListener);
		loginButton.setOnClickListener(clickListener);
		showPasswordCheckBox.setOnClickListener(clickListener);
		altServiceButton.setOnClickListener(clickListener);
		if (forgotPasswordLink != null) {
			forgotPasswordLink.setOnClickListener(clickListener);
		}
		if (signUpLink != null) {
			signUpLink.setOnClickListener(clickListener);
		}

		passwordField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Submits on key-up only, so one Enter press triggers one login attempt; other
				// keys return false and are handled normally.
				if ((KeyEvent.KEYCODE_ENTER == keyCode)
						&& (KeyEvent.ACTION_UP == event.getAction())) {
					attemptLogin();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Dispatches by view id. Forgot-password and sign-up also remove the deep-linking proxy after
	 * starting the next screen. The server button toggles the address row between VISIBLE and
	 * INVISIBLE, so the row keeps its space in the layout.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btn_login) {
				attemptLogin();
			} else if (id == R.id.rl_fingerprintImage) {
				onFingerprintClicked();
			} else if (id == R.id.cb_show_password) {
				togglePasswordVisibility(v);
			} else if (id == R.id.txtForgotPassword) {
				startForgotPassword();
				destroyDataSchemeMediator();
			} else if (id == R.id.txtSignUp) {
				startSignUp();
				destroyDataSchemeMediator();
			} else if (id == R.id.altServiceURLSetting) {
				if (serverAddressLayout.getVisibility() == View.VISIBLE) {
					serverAddressLayout.setVisibility(View.INVISIBLE);
				} else {
					serverAddressLayout.setVisibility(View.VISIBLE);
				}
			}
		}

	};

	private void readServerAddress() {
		serverAddress = serverAddressField.getText().toString();
	}

	private void loadUserData() {
		presenter.showLoginScreen();
	}

	/**
	 * Records the button-click flag first. With hardware and enrolled fingerprints, the dialog
	 * opens only if the enrollment flag is set, and otherwise an alert asks the user to enable
	 * fingerprint login; without them, the alert's OK opens system settings.
	 */
	private void onFingerprintClicked() {
		boolean successfulEnrollment = AppUtils.getDefaultBoolean(this, "FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE",false);
		AppUtils.putDefaultBoolean(this, "FINGERPRINT_BUTTON_CLICK_PREFERNCE_VALUE",true);
		fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
		if (fingerprintManager.isHardwareDetected()
				&& fingerprintManager.hasEnrolledFingerprints()) {
			if (successfulEnrollment) {
				showFingerprintDialog();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.op2_login_alertdialog_txt_enable_fingerprint);
				builder.setCancelable(false);
				builder.setMessage(R.string.op2_login_alertdialog_txt_enable_fingerprint_content);
				builder.setPositiveButton(R.string.op2_alertdialog_btn_OK,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								// OK brings up the keyboard on the user name field so the user can
								// log in with a password instead.
								imm.showSoftInput(usernameField,InputMethodManager.SHOW_IMPLICIT);
								dialog.cancel();
							}
						});
				builder.show();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.op2_login_alertdialog_txt_fingerprint_setup);
			builder.setCancelable(false);
			builder.setMessage(R.string.op2_login_alertdialog_txt_fingerprint_setup_content);
			builder.setPositiveButton(R.string.op2_alertdialog_btn_OK,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							startActivity(new Intent(Settings.ACTION_SETTINGS));
						}
					});
			builder.show();
		}
	}

	private void startForgotPassword() {
		Intent intent = new Intent(this, ForgotPasswordActivity.class);
		// resetPassword false puts ForgotPasswordActivity in code-request mode, leaving its
		// recoveryCode null.
		intent.putExtra("resetPassword", false);
		startActivity(intent);
	}

	private void startSignUp() {
		Intent intent = new Intent(this, SignUpActivity.class);
		startActivity(intent);
	}

	private void initLoginScreen() {
		String showPassword = getResources().getString(R.string.op2_LOGIN_SHOW_PASSWORD);
		// The leading space separates the label text from the checkbox.
		showPasswordCheckBox.setText(" " + showPassword);

		String signUp = getString(R.string.op2_LOGIN_SIGNUP_TEXT);
		if (signUpLink != null)
			signUpLink.setText(Html.fromHtml(signUp));

		// Registers the LoginCommand and then this activity under the same key, the same pair
		// ForgotPasswordActivity uses.
		mediatorHub.addMediator("INITIALIZE_LOGIN",
				new LoginCommand());
		mediatorHub.addMediator("INITIALIZE_LOGIN", this);
		setListeners();
	}

	public void showFingerprintDialog() {
		fingerprintDialog = new FingerprintDialogFragment();
		fingerprintDialog.show(getFragmentManager(), "myFragment");
	}

	/**
	 * Listening starts only on API 23+, with hardware and enrolled fingerprints, and when the
	 * successful-enrollment flag is true.
	 */
	private void startFingerprintListening() {
		boolean successfulEnrollment = AppUtils.getDefaultBoolean(this, "FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE",false);
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
			if (fingerprintManager != null && fingerprintManager.isHardwareDetected()
					&& fingerprintManager.hasEnrolledFingerprints()) {
				if (successfulEnrollment) {
					fingerprintHelper.startListening(null);
				}
			}
		}
	}

	public void navigateToBookshelf() {
		Log.d("", "authenticate pr :::::");
		// The presenter is resumed before BookshelfActivity starts. finish then takes the login
		// screen off the back stack, so Back from the bookshelf does not return here.
		presenter.resumeProxy();
		Intent intent = new Intent(this, BookshelfActivity.class);
		Log.d("", "authenticate pr launch intent :::::");
		startActivity(intent);
		finish();
	}

	@Override
	public void update(Observable observable, Object data) {
		// data is cast to NamedPayload. After a successful fingerprint the activity stops
		// observing, so later events are ignored; a failure only shows a toast.
		NamedPayload payload = (NamedPayload) data;
		if (payload.name.equals("fingerprintAuthenticated")) {
			navigateToBookshelf();
			fingerprintHelper.removeObserver(this);
		} else if (payload.name.equals("fingerprintAuthenticationFailed")) {
			Toast.makeText(this, R.string.op2_fingerprint_not_recognized,
					Toast.LENGTH_SHORT).show();
		}
	}

	private void togglePasswordVisibility(View v) {
		// Checked shows plain text and unchecked restores password masking. The typeface is set
		// again in both branches because changing the input type can change the font, and the
		// cursor is moved to the end because setInputType can reset the selection.
		if (((CheckBox) v).isChecked()) {
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
			passwordField.setTypeface(usernameField.getTypeface());
		} else {
			passwordField.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			passwordField.setTypeface(usernameField.getTypeface());
		}
		passwordField.setSelection(passwordField.getText().length());
	}

	@Override
	public void onResult(c.a.a.a.b.e annotation) {
		// The cast throws ClassCastException if the object passed in is not a LoginView.
		presenter = (LoginView) annotation;
	}

	public void destroyDataSchemeMediator() {
		// The proxy is removed only when d returns true for the key.
		if (mediatorHub.d("DEEPLINKING_PROXY")) {
			Log.d("Deep", "destroyDataSchemeInstance--Mediator");
			mediatorHub.removeProxy("DEEPLINKING_PROXY");
		}
	}
}
