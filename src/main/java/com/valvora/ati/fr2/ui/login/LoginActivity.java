/*
 * Runs the login screen. A full-screen splash dialog is shown first. If a saved username exists,
 * the app logs in again with the saved credentials; otherwise LoginFragment is loaded after 1.5 s.
 * handleLogin asks LoginViewModel to authenticate and observes its LiveData. A success passes
 * through onSuccessfulLogin, checkTermsAccepted and termsOfUseAccepted, which store the session
 * and profile fields and then either offer fingerprint setup or open HomeActivity. Fingerprint
 * setup creates an AES key in the Android Key Store that needs user authentication, initialises a
 * cipher with it and shows FingerprintAuthenticationDialogFragment, which calls back onVerified or
 * onAuthenticateErrorFromFingerprint.
 */
package com.valvora.ati.fr2.ui.login;

import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.login.AuthenticateResult;
import com.valvora.ati.fr2.data.model.api.login.TermsOfUseRequest;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.ui.home.HomeActivity;
import com.valvora.ati.fr2.ui.home.VideoTutorialActivity;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.DialogFactory;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import io.reactivex.disposables.CompositeDisposable;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.inject.Inject;

public class LoginActivity extends AppCompatActivity {
    /**
     * Created on first use by showSplashScreen and reused after that. Both start-up paths begin
     * with it showing, and it is dismissed by a login error, by the login fragment being added, or
     * by launchHomeActivity.
     */
    private Dialog splashScreen;
    /**
     * Assigned in handleLogin. The accept handler in checkTermsAccepted reads it, and that handler
     * is only reached from a login result, so handleLogin has always run first.
     */
    LoginViewModel viewModel;
    /**
     * Terms text from the most recent successful authentication. onSuccessfulLogin sets it just
     * before checkTermsAccepted reads it.
     */
    private String termsOfUse;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    @Inject
    ProjectViewModelFactory viewModelFactory;
    /**
     * The same tag is used here and by LoginCredentialRetrievalFragment when they replace
     * loginContainer, so the login form is always registered under one tag.
     */
    static final String FRAGMENT_TAG = "LOGIN_FRAGMENT_TAG";
    /**
     * Incremented on every handleLogin call, including retries started from a snackbar action.
     */
    private int loginAttempted = 0;

    private static final String DIALOG_FRAGMENT_TAG = "FINGERPRINT_DIALOG_FRAGMENT";
    /**
     * Alias shared by createKey and initCipher in checkAndInitializeFingerprintAuth. The two must
     * match, or initCipher gets no key.
     */
    static final String DEFAULT_KEY_NAME = "default_key";

    /**
     * Data encrypted with the generated key to confirm a fingerprint authentication
     */
    private static final String SECRET_MESSAGE = "ATI FR 2.0 Android App";

    /**
     * Android Key Store holding the fingerprint-protected key.
     */
    private KeyStore mKeyStore;

    /**
     * Created during {@link #checkAndInitializeFingerprintAuth} using {@link KeyGenerator#getInstance}.
     */
    private KeyGenerator mKeyGenerator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must exist before the splash or snackbars use it. The dependency
        // injection on the next line must happen before handleLogin, because handleLogin passes
        // viewModelFactory to ViewModelProviders.
        setContentView(R.layout.activity_login);

        ((FRApp) getApplication()).getDiComponent().inject(this);
        showSplashScreen();

        // With a saved username, the saved environment is restored and the base URLs are rebuilt
        // before re-authenticating, so the request goes to that environment. Passing true marks
        // the login as saved-credential, which skips fingerprint setup and changes how errors are
        // handled.
        if (SharedPrefsUtils.getSavedUsernamePref(this) != null) {
            AppConstants.SELECTED_ENV = SharedPrefsUtils.getSavedEnvFromPref(getApplicationContext());
            AppConstants.initializeBaseURLs();
            handleLogin(SharedPrefsUtils.getSavedUsernamePref(this), SharedPrefsUtils.getSavedPasswordPref(this), true);
        } else {
            LoginActivity loginActivity = this;
            // With no saved login, the splash stays for 1500 ms before the form is loaded.
            // loadLoginFragment hides the splash once the fragment is added.
            new Handler(Looper.myLooper()).postDelayed(loginActivity::loadLoginFragment,
                    1500);
        }


    }

    private void showSplashScreen() {
        // Created only once, so repeated calls reuse the same dialog instead of creating new ones.
        if (splashScreen == null) {
            splashScreen = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            splashScreen.setContentView(R.layout.splash_layout);
        }
        splashScreen.show();
    }

    private void hideSplashScreen() {
        // The guard lets any caller hide the splash whether or not it was ever created or is
        // currently showing.
        if (splashScreen != null && splashScreen.isShowing()) {
            splashScreen.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tells FRApp this activity has paused. launchHomeActivity polls
        // FRApp.isLoginActivityHidden before finishing this screen.
        FRApp.loginActivityPaused();
    }

    @Override
    protected void onResume() {
        super.onResume();
        FRApp.loginActivityResumed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
    }

    /**
     * Flow: save the selected environment, show progress, start authentication, then react to the
     * auth LiveData, with this activity as lifecycle owner. SUCCESS with data goes to
     * onSuccessfulLogin. ERROR is split by statusCode: 409 shows the server message, 404 asks the
     * user to log in again, and any other code, including null, offers Retry, which calls this
     * method again with the same arguments.
     */
    void handleLogin(String username, String password, boolean isSavedCredentials) {
        loginAttempted++;
        SharedPrefsUtils.saveEnvInSharedPrefs(FRApp.getApp(), AppConstants.SELECTED_ENV);
        showProgressBar();
        // ViewModelProviders returns the same LoginViewModel for this activity on each call, so a
        // retry reuses the existing view model.
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(LoginViewModel.class);
        viewModel.authenticateUser(username, password);
        viewModel.getAuthResponse().observe(this, resource -> {
            // Null and LOADING emissions are ignored. Progress is hidden only when a final SUCCESS
            // or ERROR arrives.
            if (resource != null && resource.status != Resource.Status.LOADING) {
                hideProgressBar();
                if (resource.status == Resource.Status.SUCCESS) {
                    if (resource.data != null) {
                        // Any role other than 2 is treated as a faculty login
                        boolean isFacultyLogin = resource.data.getAuthenticateResult().getRoleID() != 2;
                        onSuccessfulLogin(resource.data.getAuthenticateResult(), username, password, isSavedCredentials, isFacultyLogin);
                    } else {
                        showIndefiniteSnackBarMessage("Login Failed!!", getString(R.string.dismiss), v -> {
                        });
                    }

                }
                if (resource.status == Resource.Status.ERROR) {
                    // 409 with saved credentials: no form is on screen yet (only the splash was
                    // showing), so the login fragment is loaded to let the user sign in by hand.
                    // After a manual login the form is already present.
                    if (resource.statusCode != null && resource.statusCode == 409) {
                        hideSplashScreen();
                        if (isSavedCredentials) {
                            loadLoginFragment();
                        }
                        showIndefiniteSnackBarMessage(resource.message, getString(R.string.dismiss), v -> {
                        });
                    } else if (resource.statusCode != null && resource.statusCode == 404) {
                        // A 404 while the splash is still visible comes from the saved-credential
                        // path, because the form path hides the splash once the form is added.
                        // Dismissing clears all app shared preferences, then finishes and restarts
                        // this activity so it opens on the empty login form.
                        if (splashScreen != null && splashScreen.isShowing()) {
                            hideSplashScreen();
                            showIndefiniteSnackBarMessage("Please login again.", getString(R.string.dismiss), v -> {
                                SharedPrefsUtils.getAppSharedPrefs(FRApp.getApp()).edit().clear().commit();
                                finish();
                                startActivity(this.getIntent());
                            });
                        } else {
                            // The splash is already gone, so the user entered these credentials in
                            // the form and only needs to be told.
                            showIndefiniteSnackBarMessage("Invalid Username or Password, please login again.", getString(R.string.dismiss), v -> {
                            });
                        }

                    } else {
                        // Other errors: Retry repeats the same login, including the
                        // isSavedCredentials flag.
                        hideSplashScreen();
                        showIndefiniteSnackBarMessage(resource.message, getString(R.string.retry),
                                v -> {
                                    handleLogin(username, password, isSavedCredentials);
                                });
                    }
                }

            }
        });


    }

    /**
     * Maps a status code to a snackbar. 499 offers a retry as a manual (non-saved) login, 404
     * reports bad credentials, and any other code shows a generic failure. A Crashlytics custom
     * key is set before the code is checked.
     */
    private void handleAuthenticationError(int statusCode, String errorMsg, String username, String password) {
        FirebaseCrashlytics.getInstance().setCustomKey("handleAuthenticationError called", "NetworkErrorReceived");
        if (statusCode == 499) {


            showIndefiniteSnackBarMessage(errorMsg, getString(R.string.retry),
                    v -> {
                        handleLogin(username, password, false);
                    });
        } else if (statusCode == 404) {
            showIndefiniteSnackBarMessage("Invalid Username or Password, please login again.", getString(R.string.dismiss), v -> {
            });
        } else {
            showIndefiniteSnackBarMessage("Login failed, please try again.", getString(R.string.dismiss),v->{});
        }
    }


    /**
     * LENGTH_INDEFINITE keeps the bar on screen until its action is tapped, which also dismisses
     * it. Callers pass an empty listener to get a dismiss-only button.
     */
    protected void showIndefiniteSnackBarMessage(String message, String actionBtnTitle, View.OnClickListener onBtnClick) {

        Snackbar snackBar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackBar.setAction(actionBtnTitle, onBtnClick);
        snackBar.show();
    }

    private void showProgressBar() {

        // Looked up by id on each call. The null check means nothing happens when no view with
        // this id is currently in the hierarchy.
        View loginProgressBar = findViewById(R.id.progressBar);
        if (loginProgressBar != null) loginProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressBar() {

        View loginProgressBar = findViewById(R.id.progressBar);
        if (loginProgressBar != null) loginProgressBar.setVisibility(View.GONE);
    }

    private void loadLoginFragment() {
        // Posted to the current thread's looper, so the transaction runs after the current
        // callback finishes, for example after onCreate or an observer callback.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                Fragment loginFragment = LoginFragment.newInstance();
                ft.replace(R.id.loginContainer, loginFragment, FRAGMENT_TAG);
                // commitNow adds the fragment synchronously, so isAdded can already be true on the
                // timer's first tick.
                ft.commitNow();

                // The timer thread checks every 100 ms, starting immediately. Once the fragment is
                // added it hides the splash on the UI thread, because dialogs must be touched
                // there, and then cancels both the task and the timer.
                Timer timer = new Timer();
                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        if (loginFragment.isAdded()) {
                            runOnUiThread(() -> hideSplashScreen());

                            timer.cancel();
                            this.cancel();
                        }
                    }
                };
                timer.scheduleAtFixedRate(timerTask, 0, 100);
            }
        });
    }

    /**
     * Initialize the {@link Cipher} instance with the created key in the {@link #createKey(String,
     * boolean)} method.
     *
     * @param keyName the key name to init the cipher
     * @return {@code true} if initialization is successful, {@code false} if the lock screen has
     * been disabled or reset after key generation, or if a fingerprint was enrolled after key
     * generation.
     */
    private boolean initCipher(Cipher cipher, String keyName) {
        // load(null) initialises the Android Key Store with no input stream, which getKey
        // requires. KeyPermanentlyInvalidatedException can occur because createKey asks for
        // invalidation on new enrollment. It returns false so handleCipher goes straight home. Any
        // other failure is rethrown unchecked.
        try {
            mKeyStore.load(null);
            SecretKey key = (SecretKey) mKeyStore.getKey(keyName, null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    /**
     * Called once the fingerprint dialog has verified the user.
     *
     */
    public void onVerified(boolean withFingerprint, FingerprintManager.CryptoObject cryptoObject) {
        // cryptoObject is read only when withFingerprint is true.
        if (withFingerprint) {
            // If the user has authenticated with fingerprint, verify that using cryptography.
            tryEncrypt(cryptoObject.getCipher());
        } else {
            // Authentication happened with backup password.
            handleSuccessfulVerification();
        }
    }

    /**
     * Continues to the home screen when fingerprint authentication fails.
     *
     */
    public void onAuthenticateErrorFromFingerprint() {
        // The fingerprint-authenticated flag is not saved on this path, so the next manual login
        // offers fingerprint setup again.
        launchHomeActivity();
    }

    /**
     * Tries to encrypt some data with the generated key. This only works if the user has just
     * authenticated via fingerprint.
     */
    private void tryEncrypt(Cipher cipher) {
        try {
            // doFinal succeeds only if the key's user-authentication requirement was just
            // satisfied. The ciphertext is thrown away; only the fact that encryption succeeded
            // matters.
            byte[] encrypted = cipher.doFinal(SECRET_MESSAGE.getBytes());
            if (encrypted != null) {
                handleSuccessfulVerification();
            }

        } catch (BadPaddingException | IllegalBlockSizeException e) {
            // A failed encryption still continues to home, but without recording fingerprint
            // authentication.
            Toast.makeText(this, "Failed to encrypt the data with the generated key. Retry the purchase", Toast.LENGTH_LONG).show();
            Log.e("Error!", "Failed to encrypt the data with the generated key." + e.getMessage());
            launchHomeActivity();


        }
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     *
     * @param invalidatedByBiometricEnrollment if {@code false} is passed,
     *                                         the created key will not be invalidated
     *                                         even if a new fingerprint is enrolled.
     */
    public void createKey(String keyName, boolean invalidatedByBiometricEnrollment) {
        try {
            // The store must be loaded before generating. Each call generates a key under keyName
            // using the current mKeyGenerator, so checkAndInitializeFingerprintAuth must have set
            // mKeyStore and mKeyGenerator first.
            mKeyStore.load(null);
            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a fingerprint to authorize every use
                    // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);

            // KeyGenParameterSpec.Builder#setInvalidatedByBiometricEnrollment is only
            // available on API level 24 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // checkAndInitializeFingerprintAuth passes true here. Enrolling a new fingerprint
                // then invalidates the key, which initCipher reports as false.
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment);
            }
            // The spec's CBC mode and PKCS7 padding match the cipher transformation built in
            // checkAndInitializeFingerprintAuth. If they did not match, cipher.init in initCipher
            // would fail.
            mKeyGenerator.init(builder.build());
            mKeyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException e) {
            throw new RuntimeException(e);
        }
    }


    public void onSuccessfulLogin(AuthenticateResult authenticateResult, String username, String password, boolean isSavedCredentials, boolean isFacultyLogin) {
        // A null result ends the flow with only the progress bar hidden; no message is shown.
        if (authenticateResult == null) {
            hideProgressBar();
            return;
        }

        termsOfUse = authenticateResult.getTermsText();
        checkTermsAccepted(authenticateResult, username, password, isSavedCredentials, isFacultyLogin);

    }

    private void handleSuccessfulVerification() {
        SharedPrefsUtils.saveInSharedPrefs(this, "FR_2.0_FINGERPRINT_AUTHENTICATED", true);
        launchHomeActivity();
    }

    private void checkTermsAccepted(AuthenticateResult authenticateResult, String username, String password, boolean isSavedCredentials, boolean isFacultyLogin) {
        // There are three cases. Terms already accepted: continue. No terms text: continue as
        // well, and termsOfUseAccepted still saves the accepted flag, so later logins skip the
        // dialog even if terms text appears. Otherwise show a non-cancelable dialog with I AGREE
        // and Logout buttons.
        Boolean isTCAccepted = (Boolean) SharedPrefsUtils.getSavedDataFromPref(this, "FR_2.0_TERMS_ACCEPTED", AppConstants.APP_SHARED_PREF_DATA_TYPE.BOOLEAN);
        if (isTCAccepted != null && isTCAccepted) {
            hideProgressBar();
            termsOfUseAccepted(authenticateResult, username, password, isSavedCredentials, isFacultyLogin);
        } else if (TextUtils.isEmpty(termsOfUse)) {
            hideProgressBar();
            termsOfUseAccepted(authenticateResult, username, password, isSavedCredentials, isFacultyLogin);
        } else {
            SpannableString title = new SpannableString("ATI Terms of Use");
            title.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.colorSecondary)), 0, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            DialogInterface.OnClickListener onPositiveClick = (dialog, which) ->
            {

                // I AGREE sends the acceptance with this login's session key. Only a SUCCESS
                // response continues to termsOfUseAccepted; an ERROR shows the server message and
                // stops the login there.
                String sessionId = authenticateResult.getSessionKey();

                viewModel.acceptedTermsOfUse(new TermsOfUseRequest(1, sessionId, "StudentPortal")).observe(this, resource -> {
                    if (resource != null && resource.status != Resource.Status.LOADING) {

                        hideProgressBar();
                        if (resource.status == Resource.Status.SUCCESS) {
                            termsOfUseAccepted(authenticateResult, username, password, isSavedCredentials, isFacultyLogin);
                        }
                        if (resource.status == Resource.Status.ERROR) {
                            Log.e("Error", String.valueOf(resource.message));
                            if (resource.statusCode != null) {
                                showIndefiniteSnackBarMessage(resource.message, getString(R.string.dismiss), v -> {
                                });
                            } else {
                                showIndefiniteSnackBarMessage(resource.message, getString(R.string.dismiss), v -> {
                                });
                            }
                        }

                    }
                });


            };
            // The terms are HTML. They are converted to spans, then Linkify.ALL adds link spans
            // for web addresses, email addresses and phone numbers. Inside this block, the local
            // termsOfUse dialog hides the field of the same name.
            SpannableString message = new SpannableString(Html.fromHtml(termsOfUse));
            Linkify.addLinks(message, Linkify.ALL);
            AlertDialog termsOfUse = DialogFactory.showNonCancelableDialog(DialogFactory.createTwoButtonDialog(this, null, title, message, "I AGREE", "Logout", null, null, onPositiveClick, null));
            // Setting LinkMovementMethod is what makes the link spans respond to taps. The lookup
            // is guarded in case the dialog or its message view is null.
            if (termsOfUse != null && termsOfUse.findViewById(android.R.id.message) != null) {
                ((TextView) termsOfUse.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
            // Progress is hidden while the dialog waits for the user.
            runOnUiThread(() -> hideProgressBar());
        }
    }

    private void termsOfUseAccepted(AuthenticateResult authenticateResult, String username, String password, boolean isSavedCredentials, boolean isFacultyLogin) {
        // Saves acceptance, credentials, role and profile fields. The numeric IDs are stored as
        // strings, for example role 2 is saved as "2".
        SharedPrefsUtils.saveInSharedPrefs(getApplicationContext(), "FR_2.0_TERMS_ACCEPTED", true);
        SharedPrefsUtils.saveInSharedPrefs(this, "FR_2.0_USERNAME_KEY", username);
        SharedPrefsUtils.saveInSharedPrefs(this, "FR_2.0_PASSWORD_KEY", password);
        SharedPrefsUtils.saveInSharedPrefs(this, "FR_2.0_FACULTY_LOGIN_KEY", isFacultyLogin);
        SharedPrefsUtils.saveInSharedPrefs(this, "FR_2.0_SESSION_KEY", authenticateResult.getSessionKey());
        SharedPrefsUtils.saveInSharedPrefs(this, "FR_2.0_FIRST_NAME_KEY", authenticateResult.getFirstName());
        SharedPrefsUtils.saveInSharedPrefs(this, "FR_2.0_LAST_NAME_KEY", authenticateResult.getLastName());
        SharedPrefsUtils.saveInSharedPrefs(this, "FR_2.0_EMAIL_KEY", authenticateResult.getEMail());
        SharedPrefsUtils.saveInSharedPrefs(this, "FR_2.0_ROLE_ID_KEY", String.valueOf(authenticateResult.getRoleID()));
        SharedPrefsUtils.saveInSharedPrefs(this, "FR_2.0_USERID_KEY", String.valueOf(authenticateResult.getUserID()));
        SharedPrefsUtils.saveInSharedPrefs(this, "FR_2.0_ORGID_KEY", String.valueOf(authenticateResult.getInstitutionID()));

        // Offer fingerprint setup only for a fresh login that hasn't been fingerprint-verified yet
        if (!isSavedCredentials && (SharedPrefsUtils.getSavedDataFromPref(this, "FR_2.0_FINGERPRINT_AUTHENTICATED"
                , AppConstants.APP_SHARED_PREF_DATA_TYPE.BOOLEAN) == null ||
                !SharedPrefsUtils.getSavedDataFromPref(this, "FR_2.0_FINGERPRINT_AUTHENTICATED", AppConstants.APP_SHARED_PREF_DATA_TYPE.BOOLEAN).equals(true))) {
            // Fingerprint setup runs only for a manual login (isSavedCredentials is false) where
            // the flag is missing or not true. For example, a first manual login offers setup,
            // while a saved-credential login goes straight home. If setup cannot start (false),
            // home opens now; if it can (true), the dialog callbacks or handleCipher open home
            // later.
            if (!checkAndInitializeFingerprintAuth()) {
                launchHomeActivity();
            }
        } else {
            launchHomeActivity();
        }

    }

    private void launchHomeActivity() {
        // After starting HomeActivity, a timer checks every 250 ms until FRApp reports this
        // activity hidden. It then hides the splash and finishes on the UI thread, so this screen
        // finishes only after HomeActivity has replaced it.
        startActivity(new Intent(this, HomeActivity.class));

        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                if (FRApp.isLoginActivityHidden()) {
                    timer.cancel();
                    this.cancel();
                    runOnUiThread(() -> {
                        hideSplashScreen();
                        finish();
                    });

                }
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0, 250);
    }

    void handleVideoTutorialLaunch() {
        startActivity(new Intent(this, VideoTutorialActivity.class));

    }


    /**
     * Returns false when the API level is below 23, when there is no fingerprint hardware, or,
     * with a toast, when there is no secure lock screen or no enrolled fingerprint. Otherwise it
     * creates the key, hands the cipher to handleCipher and returns true, even if handleCipher
     * then goes straight home because the key was invalidated.
     */
    private boolean checkAndInitializeFingerprintAuth() {
        // Check if the fingerprint sensor is present
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager =
                    (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
            if (fingerprintManager != null && fingerprintManager.isHardwareDetected()) {
                try {
                    // mKeyStore and mKeyGenerator are assigned here. createKey and initCipher use
                    // them without null checks, so this method must run before either of them.
                    mKeyStore = KeyStore.getInstance("AndroidKeyStore");
                } catch (KeyStoreException e) {
                    throw new RuntimeException("Failed to get an instance of KeyStore", e);
                }
                try {
                    mKeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                    throw new RuntimeException("Failed to get an instance of KeyGenerator", e);
                }
                Cipher cipher;
                try {
                    cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                            + KeyProperties.BLOCK_MODE_CBC + "/"
                            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
                } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
                    throw new RuntimeException("Failed to get an instance of Cipher", e);
                }

                // Keys that require user authentication can only be created when a secure lock
                // screen is set. This check and the enrollment check therefore come before
                // createKey.
                KeyguardManager keyguardManager = getSystemService(KeyguardManager.class);

                Objects.requireNonNull(keyguardManager);
                if (!keyguardManager.isKeyguardSecure()) {
                    // Show a message that the user hasn't set up a fingerprint or lock screen.
                    Toast.makeText(this,
                            "Secure lock screen hasn't set up.\n"
                                    + "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint to save credentials",
                            Toast.LENGTH_LONG).show();
                    return false;
                }

                Objects.requireNonNull(fingerprintManager);
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    // This happens when no fingerprints are registered.
                    Toast.makeText(this,
                            "Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint to save credentials",
                            Toast.LENGTH_LONG).show();
                    return false;
                }
                // A new key is created on each setup attempt, before the cipher is initialised
                // with it.
                createKey(DEFAULT_KEY_NAME, true);
                handleCipher(cipher, DEFAULT_KEY_NAME);

                return true;
            }
        }

        return false;
    }

    private void handleCipher(Cipher cipher, String keyName) {
        // If the cipher initialises, the dialog opens at the fingerprint stage with the cipher
        // wrapped in a CryptoObject, and the result returns through onVerified or
        // onAuthenticateErrorFromFingerprint. The dialog is shown with the framework fragment
        // manager, not the support one.
        if (initCipher(cipher, keyName)) {
            // Show the fingerprint dialog. The user has the option to use the fingerprint with
            // crypto, or you can fall back to using a server-side verified password.
            FingerprintAuthenticationDialogFragment fragment
                    = new FingerprintAuthenticationDialogFragment();
            fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            fragment.setStage(
                    FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
            fragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
        } else {
            launchHomeActivity();
        }
    }
}
