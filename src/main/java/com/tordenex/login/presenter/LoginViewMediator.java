package com.tordenex.login.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import app.core.LoadingDialog;
import app.util.Analytics;

import c.a.a.a.b.g;

import com.taldatra.openpage.R;
import com.taldatra.util.ActivationChecker;
import com.taldatra.util.AppConstants2;
import com.taldatra.util.AppUtils;
import com.taldatra.util.RsaEncryptor;
import com.tordenex.login.ForgotPasswordActivity;
import com.tordenex.login.LoginActivity;
import com.tordenex.login.SignUpActivity;
import com.tordenex.login.TermsOfUseActivity;
import com.tordenex.main.mediator.ApplicationMediator;
import com.tordenex.main.model.DeviceProfile;
import com.tordenex.main.model.UserProxy;

import org.json.JSONObject;

/**
 * <p>The Login Mediator is a class which interacts with the View implementation and handles all 
 * its GUI business logic. The Mediator also communicates to other Mediators and Proxies. 
 * The Mediator is the engine which make things move behind the scenes for the View. </p>
 */
public class LoginViewMediator extends c.a.a.a.c.c.a_2 implements LoginView {
	private Toast toast;
	private UserProxy userProxy;
	private Activity activity;
	private c.a.a.a.c.b.a_2 facade; 
	private ApplicationMediator applicationMediator;
	
	public LoginViewMediator(Activity activity) {
		super("LoginViewMediator", activity);
	}

	private void showToast(String message) {
		AppUtils.showToast(activity, message, Toast.LENGTH_LONG);
	}


	private View createSuccessDialogView(){
		LayoutInflater inflater = activity.getLayoutInflater();
		if (AppUtils.isLargeScreen(activity)) {
			// The parent is null because the AlertDialog supplies its own container for the view.
			return inflater.inflate(R.layout.op2_login_success_dialog, null);
		} else {
			return inflater.inflate(R.layout.op2_smartphone_login_success_dialog, null);
		}
	}
	/**
	 * Hides the keyboard.
	 */
	private void hideKeyboard(){
		// Only a LoginActivity provides an input token. On other screens the keyboard is left as
		// it is.
		if (activity instanceof LoginActivity) {
			InputMethodManager inputManager = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(((LoginActivity) activity).getInputToken(), 0);
		}
	}

	/**
	 * <p>Shows a success dialog after the user creates an account.</p>
	 */
	private void showLoginSuccessDialog() {
		AlertDialog.Builder saveChanges = new AlertDialog.Builder(activity);
		// Back and outside touches cannot dismiss the dialog.
		saveChanges.setCancelable(false);
		final View view = createSuccessDialogView();
		TextView txtLogin = (TextView) view.findViewById(R.id.login_link);

		String loginHTML= activity.getString(R.string.op2_LOGIN_COLLINS_LOGIN_TEXT);
		txtLogin.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// The link closes the screen only on a SignUpActivity. Elsewhere the click does
				// nothing.
				if(activity instanceof SignUpActivity) {
					((SignUpActivity) activity).finish();
				}
			}
		});
		if(txtLogin != null) {
			txtLogin.setText(Html.fromHtml(loginHTML));
		}
		saveChanges.setView(view);
		saveChanges.create().show();
	}

	/**
	 * <p>Opens the Terms Of Use screen.
	 */
	public void openTermsOfUse() {
		boolean showTOUFlag = activity.getResources().getBoolean(R.bool.op2_useNativeTermsOfServiceInBookshelf);
		
		if (showTOUFlag == true) {
			PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
			Intent intent = new Intent(activity, TermsOfUseActivity.class);
			// The result arrives in onActivityResult with request code 1.
			activity.startActivityForResult(intent, 1);
		}
    }
	
	/**
	 * <p> Sets the text of the toast and shows it.
	 * @param text is the message to be displayed.
	 */
	public void showMessage(String text) {
		// On the first call toast is null, so the call throws and a new toast is created. Later
		// calls change the text of that same toast.
		try {
			toast.getView().isShown();
			toast.setText(text);
		} catch (Exception e) {
			toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
		}
		toast.show();
	}
	
	/**
	 * Initializes the mediator and binds it to the given activity.
	 * 
	 * @param mediatorName is passed on to the base mediator.
	 * @param activity is the login activity object.
	 */
	@Override
	public void b(String mediatorName, Object activity) {
		super.b(mediatorName, activity);
		this.activity = (Activity)activity;
	}
	
	@Override
	public String[] c() {
		// a(g) compares note names exactly against these strings, including the space in
		// "SUCCESSFUL LOGIN".
		return new String[] { "LOGIN_FAILED", 
								"SUCCESSFUL LOGIN",
								"LOGIN_SERVICE_ERROR",
								"SIGNUP_FAILED",
								"SIGNUP_SUCCESSFUL",
								"SHOW_PASSWORD_RECOVERY_FAILED_MESSAGE",
								"SHOW_RESET_PASSWORD_FAILED_MESSAGE",
								"PASSWORD_RECOVERY_SUCCESSFUL",
								"RESET_PASSWORD_SUCCESSFUL",
								"HANDLE_ERROR_CODES",
								"SHOW_TERMSOFUSE"};
	}
	
	
	/**
	 * <p>Removes the "VALIDATE_LOGIN" entry from the facade.</p>
	 */
	@Override
	public void e() {
		R0().f("VALIDATE_LOGIN");
	}

	@Override
	public void loginWithAccount(JSONObject userData) {
		this.userProxy = (UserProxy)R0().j("USER_PROXY");
		// The loading dialog is created on first use and reused afterwards.
		if(LoadingDialog.getInstance() == null) {
			LoadingDialog.create(activity);
		}
		String progressMessage = activity.getString(R.string.op2_COMMON_AUTHENTICATING_LOGIN);
		
		LoadingDialog.getInstance().showMessage(progressMessage, "", false);
		String organisationCodeKey = AppConstants2.organisationCodeKey;
		userProxy.register(userData, organisationCodeKey);
	}

	/**
	 * <p>Sends the user data to the user proxy if the internet is available.</p>
     */
	@Override
	public void loginWithUserData(JSONObject userData) {
		this.userProxy = (UserProxy)R0().j("USER_PROXY");
		try {
			hideKeyboard();
			if (ActivationChecker.isNetworkAvailable(activity.getApplicationContext())) {
				String progressMessage = activity.getString(R.string.op2_COMMON_AUTHENTICATING_LOGIN);
				if(LoadingDialog.getInstance() == null) {
					LoadingDialog.create(activity);
				}
				LoadingDialog.getInstance().showMessage(progressMessage, "", false);
				userProxy.recoverPassword(userData);
			} else {
				showErrorDialog(activity.getString(R.string.op2_LOGIN_ALERT_TITLE_ERROR), activity.getString(R.string.op2_COMMON_INTERNET_ACCESS_IS_REQUIRED));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * <p>Completes the login through the user proxy.</p>
	 */
	@Override
	public void showLoginScreen() {
		// Requires userProxy to have been set by an earlier call such as login or resumeProxy.
		userProxy.completeLogin();
	}
	/**
	 * <p>If the UserProxy exists in the facade, retrieves it and
	 * marks the user as logged in.</p>
     */
	@Override
	public void resumeProxy() {
		if (R0().d("USER_PROXY")) {
			this.userProxy=(UserProxy)R0().j("USER_PROXY");
			userProxy.markLoggedIn();
		}
	}
	
	@Override
	public void a(String command) {
		this.a_4 = command;
	}

	/**
	 * <p>Register a user from the data entered in the form. It either
	 * sends the data to the remote server or shows an error dialog if
	 * there is no internet access.</p>
	 */
	@Override
	public void registerUser(JSONObject userData) {

		if (userProxy == null)
			this.userProxy = (UserProxy)R0().j("USER_PROXY");
		try {
			hideKeyboard();
			if (ActivationChecker.isNetworkAvailable(activity.getApplicationContext())) {
				String progressMessage = activity.getString(R.string.op2_COMMON_AUTHENTICATING_LOGIN);
				if(LoadingDialog.getInstance() == null) {
					LoadingDialog.create(activity);
				}
				LoadingDialog.getInstance().showMessage(progressMessage, "", false);
				userProxy.resetPassword(userData);
			} else {
				showErrorDialog(activity.getString(R.string.op2_LOGIN_ALERT_TITLE_ERROR), activity.getString(R.string.op2_COMMON_INTERNET_ACCESS_IS_REQUIRED));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Binds the mediator to the given activity.
	 */
	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Methods which encrypts password before they are sent to the web services
	 * @param deviceProfile holds the password to encrypt.
	 */
	private void encryptPassword(DeviceProfile deviceProfile){
		String password = deviceProfile.getPassword(); 
		String rsaSelectMode = activity.getResources().getString(R.string.op2_passwordEncryption);
		String authenticationMode = AppConstants2.authenticationModeKey;
		// Encryption applies only when the configured mode is not "NONE" and the authentication
		// mode key is "2". Otherwise the password is sent as entered.
		if(!rsaSelectMode.equals("NONE") && authenticationMode.equals("2")){
			final String privateKeyPath = activity.getResources().getString(R.string.op2_publicKeyPath); 
			try {
				password = RsaEncryptor.encrypt(password, privateKeyPath, rsaSelectMode, "UTF-8", activity);
				deviceProfile.setPassword(password);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * <p>Retrieves or registers the ApplicationMediator and passes it the activity.</p>
	 */
	@Override
	public void a() {
		facade=R0();
		if(facade.c("ApplicationMediator")) {
			applicationMediator=(ApplicationMediator)facade.i("ApplicationMediator");
		} else {
			applicationMediator=new ApplicationMediator(activity);
			facade.a(applicationMediator);
		}
		// Runs in both branches, so an existing mediator also receives the current activity.
		applicationMediator.b(activity);
	}

	/**
	 * Displays the error message in the dialog form.
	 *
	 * @param title is the title of the dialog.
	 * @param message is the  message to be displayed on the dialog.
	 */
	private void showErrorDialog(String title, String message) {
		new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setNeutralButton(activity.getString(R.string.op2_COMMON_OK_CAPS), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}
	
	/**
	 * <p>Logs in the user by passing in the user credential's into the login form.
	 * If the data entered are valid, then it request login to the remote server.</p>
	 * @param userLoginProfile holds the user's credentials.
	 */
	@Override
	public void login(DeviceProfile userLoginProfile) {
		this.userProxy = (UserProxy)R0().j("USER_PROXY");
		try {
			hideKeyboard();
			Boolean showOrganizationCode = activity.getResources().getBoolean(R.bool.op2_showOrganization);
			Boolean sendDeviceInfoInLoginRequest = activity.getResources().getBoolean(R.bool.op2_sendDeviceInfoInLogin);
			// An organisation code may be empty only when the organisation field is hidden by
			// configuration.
			userProxy.setUserInfo(userLoginProfile);
			if(!userLoginProfile.getUserName().equals("") && !userLoginProfile.getPassword().equals("") && (!userLoginProfile.getOrganizationCode().equals("") || showOrganizationCode == false)) {
				boolean hasUserAgreedOnTOU = activity.getSharedPreferences("TermsOfService", 0).getBoolean("TermsOfService", false);
				if (ActivationChecker.isNetworkAvailable(activity.getApplicationContext())){
					String progressMessage = activity.getString(R.string.op2_COMMON_AUTHENTICATING_LOGIN);
					// Encryption must happen before requestLogin so that the request carries the
					// encrypted value.
					encryptPassword(userLoginProfile);
					if(LoadingDialog.getInstance() == null) {
						LoadingDialog.create(activity);
					}
					LoadingDialog.getInstance().showMessage(progressMessage, "", false);
					userProxy.requestLogin(userLoginProfile, showOrganizationCode, sendDeviceInfoInLoginRequest, hasUserAgreedOnTOU);
				} else {
					showErrorDialog(activity.getString(R.string.op2_LOGIN_ALERT_TITLE_ERROR), activity.getString(R.string.op2_COMMON_INTERNET_ACCESS_IS_REQUIRED));
				}
			} else {
				// Messages follow a priority order: organisation first, then user name, then
				// password.
				if (userLoginProfile.getOrganizationCode().equals("") && showOrganizationCode){
					showMessage(activity.getString(R.string.op2_LOGIN_ENTER_ORGANISATION));
				} else if (userLoginProfile.getUserName().equals("")) {
					showMessage(activity.getString(R.string.op2_LOGIN_ENTER_USERNAME));
				} else if (userLoginProfile.getPassword().equals("")) {
					showMessage(activity.getString(R.string.op2_LOGIN_ENTER_PASSWORD));
				} else {
					showMessage(activity.getString(R.string.op2_COMMON_PLEASE_PROVIDE_ALL_INPUTS));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void a(g note){
		
        final String noteName = note.getName();
        // The loading dialog is hidden for every note, so no spinner remains whatever the outcome.
        if (LoadingDialog.getInstance() != null)
			LoadingDialog.getInstance().hide();

        if (noteName.equals("LOGIN_FAILED")) {
        	try {
        		LoadingDialog.getInstance().hide();
				// The body's text is forwarded unchanged as the exception message.
				String exceptionMessage = note.getBody().toString();
				facade.a("INITIALIZE_EXCEPTION_HANLDER", exceptionMessage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if(noteName.equals("SUCCESSFUL LOGIN")) {
        	Analytics.sendEvent("Application","Successful Login");
        	// The login screen leaves for the bookshelf once, as after a fingerprint login.
        	if (activity instanceof LoginActivity && !activity.isFinishing())
        		((LoginActivity) activity).navigateToBookshelf();
        }  else if (noteName.equals("SHOW_TERMSOFUSE")) {
			boolean isUsedNativeTOU = activity.getResources().getBoolean(
					R.bool.op2_useNativeTermsOfServiceInBookshelf);

			// Without the native Terms of Use screen, the login completes immediately.
			if (isUsedNativeTOU) {
				openTermsOfUse();
			} else {
				userProxy.completeLogin();
			}
		} else if (noteName.equals("SIGNUP_FAILED")) {
			showToast(activity.getString(R.string.op2_COMMON_SIGNUP_FAIL));
		} else if (noteName.equals("SIGNUP_SUCCESSFUL")) {
			if (activity.getResources().getBoolean(R.bool.op2_showLoginSuccessDialog)) {
				showLoginSuccessDialog();
			} else {
				showToast(activity.getString(R.string.op2_SIGNUP_ACCOUNT_REGISTER_SUCCESS));
				// Clears the form only when the success dialog is disabled and the screen is the
				// sign-up screen.
				if (activity instanceof SignUpActivity) {
					((SignUpActivity) activity).resetFields();
				}
			}
		} else if (noteName.equals("PASSWORD_RECOVERY_SUCCESSFUL")) {
			showToast(activity.getResources().getString(R.string.op2_FORGOT_PASSWORD_RECOVERY_SUCCESSFUL));
			if (activity instanceof ForgotPasswordActivity) {
				((ForgotPasswordActivity) activity).hideProgress();
			}
		} else if (noteName.equals("RESET_PASSWORD_SUCCESSFUL")) {
			S("LAUNCH_LOGIN");
			showToast(activity.getResources().getString(R.string.op2_RESET_PASSWORD_SUCCESSFUL));
		}
	}
}
