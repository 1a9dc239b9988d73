/*
 * Refreshes an expired session by logging in again with the username and password saved in shared
 * preferences, then hands control back to the subclass through onSessionRefreshed.
 * handleSessionRefreshAndRetry picks the faculty or student path from a saved flag. Each path
 * starts a request on a LoginViewModel and observes that request's response LiveData, with this
 * fragment as lifecycle owner. A successful response stores the new session key and first name
 * before the hook runs. Errors show an indefinite snackbar, most of them with a retry action that
 * restarts the whole refresh.
 */
package com.valvora.ati.fr2.ui;

import android.util.Log;

import androidx.lifecycle.ViewModelProviders;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.login.AuthenticateResponse;
import com.valvora.ati.fr2.data.model.api.login.AuthenticateResult;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.ui.login.LoginViewModel;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;

public abstract class BaseSessionRefreshFragment extends BaseFragment {

    /**
     * Runs only after a successful login with a non-null result, once the new session key and
     * first name have been written to shared preferences.
     */
    protected abstract void onSessionRefreshed();

    /**
     * Shows the progress bar with this id first and hides it when a non-loading response arrives;
     * returns early when the fragment is not attached, before ViewModelProviders.of(this) and
     * getActivity() are used.
     */
    protected void handleSessionRefreshAndRetry(ProjectViewModelFactory factory, int progressBarId){

            showProgressBar(progressBarId);
            if (!isAdded()) return;
            // Scoped to this fragment, so every retry gets the same LoginViewModel and observes
            // the same LiveData.
            LoginViewModel loginViewModel = ViewModelProviders.of(this, factory).get(LoginViewModel.class);
            Boolean isFacultyUser = (Boolean) SharedPrefsUtils.getSavedDataFromPref(getActivity(), "FR_2.0_FACULTY_LOGIN_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.BOOLEAN);
            // A missing flag reads as null and is treated as a student login.
            if (isFacultyUser != null && isFacultyUser) {
                handleFacultyLogin(loginViewModel, factory, progressBarId);
            } else {
                handleStudentLogin(loginViewModel, factory, progressBarId);
            }

    }

    private void handleStudentLogin(LoginViewModel loginViewModel, ProjectViewModelFactory factory, int progressBarId) {
        loginViewModel.authenticateUser(SharedPrefsUtils.getSavedUsernamePref(FRApp.getApp()),
                SharedPrefsUtils.getSavedPasswordPref(FRApp.getApp()));
        // Each retry calls this method again on the same LiveData; removing this fragment's
        // earlier observers first leaves a single observer, so one success saves the credentials
        // and calls onSessionRefreshed once rather than once per attempt.
        loginViewModel.getAuthResponse().removeObservers(this);
        loginViewModel.getAuthResponse().observe(
                this, authResponseResource -> {
                    // Null values and LOADING updates are ignored, so the progress bar stays up
                    // until a final SUCCESS or ERROR.
                    if (authResponseResource != null && authResponseResource.status != Resource.Status.LOADING) {
                        hideProgressBar(progressBarId);
                        // A SUCCESS with null data only hides the progress bar: it shows no
                        // message and makes no hook call.
                        if (authResponseResource.status == Resource.Status.SUCCESS && authResponseResource.data != null) {
                            saveUpdatedSessionCreds(((AuthenticateResponse) authResponseResource.data).getAuthenticateResult());
                        }
                        // Any error other than 401 or 403 is shown with a retry that starts the
                        // whole refresh again, including one with no status code; 401 and 403
                        // end it here with no message.
                        if (authResponseResource.status == Resource.Status.ERROR) {
                            if (authResponseResource.statusCode != null){
                                if (authResponseResource.statusCode == 499) {
                                    showIndefiniteSnackBarMessage(authResponseResource.message, getString(R.string.retry), v -> handleSessionRefreshAndRetry(factory, progressBarId));
                                } else if (authResponseResource.statusCode == 401 || authResponseResource.statusCode == 403)  {
                                    // rejected credentials: no retry
                                } else {
                                    showIndefiniteSnackBarMessage(authResponseResource.message, getString(R.string.retry), v -> handleSessionRefreshAndRetry(factory, progressBarId));
                                }
                            } else {
                                // With no status code, the resource's own message is not shown; a
                                // fixed session-expired text is used instead.
                                showIndefiniteSnackBarMessage(getString(R.string.http_session_key_expired_message), getString(R.string.retry), v -> handleSessionRefreshAndRetry(factory, progressBarId));
                            }
                        }
                    }
                }
        );
    }

    /**
     * Same flow as handleStudentLogin but through authenticateFacultyUser and
     * getFacultyAuthResponse. It also logs every error, and on 401 or 403 it shows the server
     * message with a dismiss action whose listener is empty, so no retry is offered.
     */
    private void handleFacultyLogin(LoginViewModel loginViewModel, ProjectViewModelFactory factory, int progressBarId) {
        loginViewModel.authenticateFacultyUser(SharedPrefsUtils.getSavedUsernamePref(FRApp.getApp()),
                SharedPrefsUtils.getSavedPasswordPref(FRApp.getApp()));
        loginViewModel.getFacultyAuthResponse().removeObservers(this);
        loginViewModel.getFacultyAuthResponse().observe(
                this, authResponseResource -> {
                    if (authResponseResource != null && authResponseResource.status != Resource.Status.LOADING) {
                        hideProgressBar(progressBarId);
                        if (authResponseResource.status == Resource.Status.SUCCESS && authResponseResource.data != null) {
                            saveUpdatedSessionCreds(((AuthenticateResponse) authResponseResource.data).getAuthenticateResult());
                        }
                        if (authResponseResource.status == Resource.Status.ERROR) {
                            // String.valueOf turns a null message into the text "null" before
                            // logging.
                            Log.e("Error", String.valueOf(authResponseResource.message));
                            if (authResponseResource.statusCode != null){
                                if (authResponseResource.statusCode == 499) {
                                    showIndefiniteSnackBarMessage(authResponseResource.message, getString(R.string.retry), v -> handleSessionRefreshAndRetry(factory, progressBarId));
                                } else if (authResponseResource.statusCode == 401 || authResponseResource.statusCode == 403) {
                                    //show invalid login message
                                    showIndefiniteSnackBarMessage(authResponseResource.message, getString(R.string.dismiss), v -> {
                                    });
                                } else {
                                    showIndefiniteSnackBarMessage(authResponseResource.message, getString(R.string.retry), v -> handleSessionRefreshAndRetry(factory, progressBarId));
                                }
                            } else {
                                showIndefiniteSnackBarMessage(getString(R.string.http_session_key_expired_message), getString(R.string.retry), v -> handleSessionRefreshAndRetry(factory, progressBarId));
                            }
                        }
                    }
                }
        );
    }

    private void saveUpdatedSessionCreds(AuthenticateResult authenticateResult) {
        // A null result ends the refresh: the session-expired text is shown with no retry action,
        // and onSessionRefreshed is not called.
        if(authenticateResult == null) {
            Log.e("NULL", "CREDS could not be updated");
            showIndefiniteSnackBarMessage(getString(R.string.http_session_key_expired_message));
            return;
        }
        SharedPrefsUtils.saveInSharedPrefs(getContext(), "FR_2.0_SESSION_KEY", authenticateResult.getSessionKey());
        SharedPrefsUtils.saveInSharedPrefs(getContext(), "FR_2.0_FIRST_NAME_KEY", authenticateResult.getFirstName());
        // Called after both writes, so anything the hook reads from these preferences already
        // holds the new values.
        onSessionRefreshed();
    }
}
