/*
 * Shared base for activities: it installs the common options menu, shows snackbars and progress
 * views, and recovers an expired session by logging in again with the saved credentials.
 * handleSessionRefreshAndRetry shows a progress view, chooses the faculty or student login on
 * LoginViewModel, and observes the result. On success the new session key and first name go to
 * shared preferences and onSessionRefreshed lets the subclass continue. On failure an indefinite
 * snackbar appears, in most error cases with a Retry action that runs the whole flow again.
 * Subclasses must supply menu handling and menu visibility.
 */
package com.valvora.ati.fr2.ui;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProviders;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.login.AuthenticateResult;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.ui.login.LoginViewModel;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;
import com.google.android.material.snackbar.Snackbar;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Keeps the menu given to onCreateOptionsMenu so menu item visibility can be changed later; it
     * stays null until the menu has been created.
     */
    protected Menu menu;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.common_menu, menu);
        // Stored before showOrHideMenuItems runs, so the subclass can already reach the menu
        // through this field.
        this.menu = menu;
        showOrHideMenuItems();
        return true;
    }


    @Override
    public abstract boolean onOptionsItemSelected(MenuItem item);

    public abstract void showOrHideMenuItems();

    /**
     * Empty hook, called only after new session credentials have been saved; subclasses override
     * it to act on the refreshed session.
     */
    protected void onSessionRefreshed(){

    }

    /**
     * The progress view shown here is hidden by the login observer once a result that is not
     * LOADING arrives. The faculty flag is read as a Boolean, and a missing (null) value takes the
     * student path.
     */
    protected void handleSessionRefreshAndRetry(ProjectViewModelFactory factory, int progressBarId) {
        showProgressBar(progressBarId);
        // Scoped to this activity, so repeated retries get the same LoginViewModel and the same
        // LiveData instances.
        LoginViewModel viewModel = ViewModelProviders.of(this, factory).get(LoginViewModel.class);
        Boolean isFaculty = (Boolean) SharedPrefsUtils.getSavedDataFromPref(this, "FR_2.0_FACULTY_LOGIN_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.BOOLEAN);
        if (isFaculty != null && isFaculty) {
            handleFacultyLogin(viewModel, factory, progressBarId);
        } else {
            handleStudentLogin(viewModel, factory, progressBarId);
        }
    }

    /**
     * Authentication starts with the stored username and password, then any observers left by
     * earlier retries are removed, so each attempt has exactly one observer and no result is
     * handled twice.
     */
    private void handleStudentLogin(LoginViewModel viewModel, ProjectViewModelFactory factory, int progressBarId) {
        viewModel.authenticateUser(SharedPrefsUtils.getSavedUsernamePref(FRApp.getApp()), SharedPrefsUtils.getSavedPasswordPref(FRApp.getApp()));
        viewModel.getAuthResponse().removeObservers(this);
        viewModel.getAuthResponse().observe(this,
            resource -> {
                // LOADING updates are skipped; only a final result hides the progress view and
                // gets handled.
                if (resource != null && resource.status != Resource.Status.LOADING) {
                    hideProgressBar(progressBarId);
                    // Any non-success result, or success without data, shows the expired-session
                    // message; an ERROR result then posts a second snackbar below, right after
                    // this one.
                    if (resource.status == Resource.Status.SUCCESS && resource.data != null) {
                        saveUpdatedSessionCreds(resource.data.getAuthenticateResult());
                    } else {
                        showIndefiniteSnackBarMessage(getString(R.string.http_session_key_expired_message));
                    }
                    // The status code picks the action: 499 shows the server message with Retry,
                    // 401 or 403 shows it with a Dismiss whose click handler is empty, and any
                    // other code, or no code at all, shows the generic expired-session message
                    // with Retry; e.g. a 500 gets the generic message with Retry.
                    if (resource.status == Resource.Status.ERROR) {
                        if (resource.statusCode != null) {
                            if (resource.statusCode == 499) {
                                showIndefiniteSnackBarMessage(resource.message, getString(R.string.retry),
                                    view -> handleSessionRefreshAndRetry(factory, progressBarId));
                            } else if (resource.statusCode == 401 || resource.statusCode == 403) {
                                showIndefiniteSnackBarMessage(resource.message, getString(R.string.dismiss), view -> {
                                });
                            } else {
                                showIndefiniteSnackBarMessage(getString(R.string.http_session_key_expired_message), getString(R.string.retry),
                                    view -> handleSessionRefreshAndRetry(factory, progressBarId));
                            }
                        } else {
                            showIndefiniteSnackBarMessage(getString(R.string.http_session_key_expired_message), getString(R.string.retry),
                                view -> handleSessionRefreshAndRetry(factory, progressBarId));
                        }
                    }
                }
            });
    }

    /**
     * Same flow as the student path, but it calls the faculty endpoint, observes its own LiveData,
     * and also logs the error message.
     */
    private void handleFacultyLogin(LoginViewModel viewModel, ProjectViewModelFactory factory, int progressBarId) {
        viewModel.authenticateFacultyUser(SharedPrefsUtils.getSavedUsernamePref(FRApp.getApp()), SharedPrefsUtils.getSavedPasswordPref(FRApp.getApp()));
        viewModel.getFacultyAuthResponse().removeObservers(this);
        viewModel.getFacultyAuthResponse().observe(this,
            resource -> {
                if (resource != null && resource.status != Resource.Status.LOADING) {
                    hideProgressBar(progressBarId);
                    if (resource.status == Resource.Status.SUCCESS && resource.data != null) {
                        saveUpdatedSessionCreds(resource.data.getAuthenticateResult());
                    } else {
                        showIndefiniteSnackBarMessage(getString(R.string.http_session_key_expired_message));
                    }
                    if (resource.status == Resource.Status.ERROR) {
                        // String.valueOf logs the text "null" when the message is null.
                        Log.e("Error", String.valueOf(resource.message));
                        if (resource.statusCode != null) {
                            if (resource.statusCode == 499) {
                                showIndefiniteSnackBarMessage(resource.message, getString(R.string.retry),
                                    view -> handleSessionRefreshAndRetry(factory, progressBarId));
                            } else if (resource.statusCode == 401 || resource.statusCode == 403) {
                                showIndefiniteSnackBarMessage(resource.message, getString(R.string.dismiss), view -> {
                                });
                            } else {
                                showIndefiniteSnackBarMessage(getString(R.string.http_session_key_expired_message), getString(R.string.retry),
                                    view -> handleSessionRefreshAndRetry(factory, progressBarId));
                            }
                        } else {
                            showIndefiniteSnackBarMessage(getString(R.string.http_session_key_expired_message), getString(R.string.retry),
                                view -> handleSessionRefreshAndRetry(factory, progressBarId));
                        }
                    }
                }
            });
    }


    /**
     * Only the session key and first name are written; the saved username and password stay as
     * they are. onSessionRefreshed runs after both writes, and a null result shows the
     * expired-session message instead.
     */
    private void saveUpdatedSessionCreds(AuthenticateResult data) {
        if (data != null) {
            SharedPrefsUtils.saveInSharedPrefs(BaseActivity.this, "FR_2.0_SESSION_KEY", data.getSessionKey());
            SharedPrefsUtils.saveInSharedPrefs(BaseActivity.this, "FR_2.0_FIRST_NAME_KEY", data.getFirstName());
            onSessionRefreshed();
        } else {
            Log.e("NULL", "CREDS could not be updated");
            showIndefiniteSnackBarMessage(getString(R.string.http_session_key_expired_message));
        }

    }

    protected void showSnackBarMessage(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    /**
     * Stays on screen until the user taps Dismiss or another snackbar replaces it.
     */
    protected void showIndefiniteSnackBarMessage(String message) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(getString(R.string.dismiss),
            view -> snackbar.dismiss());
        snackbar.show();
    }

    /**
     * The caller supplies the action label and the click listener, which runs when the action is
     * tapped.
     */
    protected void showIndefiniteSnackBarMessage(String message, String actionLabel, View.OnClickListener onClickListener) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(actionLabel, onClickListener);
        snackbar.show();
    }

    /**
     * Posts to the main looper, so it can be called from any thread; the view is looked up when
     * the post runs, and an id with no matching view is ignored.
     */
    protected void showProgressBar(int viewId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            View progressBar = findViewById(viewId);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * Both helpers post to the same main looper, so a hide called right after a show still runs
     * after it, in the order they were posted.
     */
    protected void hideProgressBar(int viewId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            View progressBar = findViewById(viewId);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

}
