/*
 * Home screen fragment that greets the user, offers focused review and e-reader entry points, and
 * handles logout and a one-time video tutorial prompt. Opening the e-reader starts FRApp's reader
 * setup with this fragment as observer; onOPReaderInitialized then opens the bookshelf, and
 * onAccessTokenExpired sets isInitializeReader so that onSessionRefreshed retries the setup after
 * the base class refreshes the session. Logout calls the view model's logout Single and, whether
 * it succeeds or fails, clears stored preferences and opens the login screen. The start and stop
 * handlers record wall-clock times, and a return after 12 or more minutes away restarts
 * HomeActivity.
 */
package com.valvora.ati.fr2.ui.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProviders;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.data.model.api.login.LogoutRequest;
import com.valvora.ati.fr2.data.model.api.login.LogoutResponse;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.ui.BaseSessionRefreshFragment;
import com.valvora.ati.fr2.ui.focus_review.FocusedReviewActivity;
import com.valvora.ati.fr2.ui.login.LoginActivity;
import com.valvora.ati.fr2.ui.login.LoginViewModel;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.DialogFactory;
import com.valvora.ati.fr2.utils.FRApp;
import com.valvora.ati.fr2.utils.SharedPrefsUtils;
import com.tordenex.main.OPReader;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import javax.inject.Inject;

import org.json.JSONObject;

public class HomeFragment extends BaseSessionRefreshFragment implements View.OnClickListener, FRApp.EReaderObserver, LifecycleObserver {

    /**
     * Request code for the focused review launch; onActivityResult does not check it and reacts
     * only to the result code below.
     */
    private static final int FOCUSED_REVIEW_REQ_CODE = 444;
    /**
     * Result code that onActivityResult treats as no focused review, showing the help panel and
     * greying out the focused review card.
     */
    public static final int NO_FOCUSED_REVIEW_RESULT_CODE = 445;
    /**
     * Shared by the start and stop handlers; its pattern matches the one getMinuteDiff parses, so
     * the stored strings parse back at second precision.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Set only by onMoveToBackground and null until the first stop, so the first start skips the
     * restart check.
     */
    private String timeOut;
    private String timeIn;
    /**
     * True only between an access-token expiry and the next onStart, telling onSessionRefreshed
     * whether to retry the e-reader setup.
     */
    private boolean isInitializeReader = false;
    /**
     * Static, so one value is shared by every instance and can be read without a fragment
     * reference.
     */
    public static boolean isAppInForeground = false;

    @Inject
    ProjectViewModelFactory viewModelFactory;
    private LoginViewModel viewModel;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before the next line, because the view model lookup reads the
        // injected viewModelFactory field.
        FRApp.getApp().getDiComponent().inject(this);
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(LoginViewModel.class);
    }

    public static HomeFragment newInstance() {
        Bundle args = new Bundle();
        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Check if faculty user logged in
        Boolean isFacultyLogin = (Boolean) SharedPrefsUtils.getSavedDataFromPref(getContext(), "FR_2.0_FACULTY_LOGIN_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.BOOLEAN);
        // A missing flag counts as not faculty, so the card stays visible unless true is stored.
        if (null != isFacultyLogin && isFacultyLogin) {
            CardView focusedReviewCard = view.findViewById(R.id.focus_review_option);
            // For faculty login, hide focused review option
            focusedReviewCard.setVisibility(View.GONE);
        }
        Button logoutBtn = view.findViewById(R.id.logout_btn);
        logoutBtn.setOnClickListener(v -> showLogoutDialog());

        checkForHasSeenVideo();
    }

    // Show Video Tutorial onLoad for users who haven't seen it before
    private void checkForHasSeenVideo() {
        // Reads from its own named preferences file; a missing key reads as false, so the prompt
        // appears on first launch.
        SharedPreferences sharedPrefs = Objects.requireNonNull(getContext()).getSharedPreferences("VIDEO_TUTORIAL_PREFS", Context.MODE_PRIVATE);

        Boolean hasSeenVideo = sharedPrefs.getBoolean("HAS_SEEN_VIDEO_TUTORIAL", false);

        if (null == hasSeenVideo || !hasSeenVideo)
            showVideoTutorialPrompt();
    }

    private void showVideoTutorialPrompt() {

        // Both buttons store the seen flag as true, so after either choice the prompt does not
        // return while that value stays stored. The watch button also requires the host to be a
        // HomeActivity, since it casts getActivity() to reach handleVideoTutorialLaunch.
        DialogInterface.OnClickListener onPositiveListener = (dialog, which) -> {

            Objects.requireNonNull(getContext()).getSharedPreferences("VIDEO_TUTORIAL_PREFS", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("HAS_SEEN_VIDEO_TUTORIAL", true)
                    .apply();

            ((HomeActivity) Objects.requireNonNull(getActivity())).handleVideoTutorialLaunch();
        };

        DialogInterface.OnClickListener onNegativeListener = (dialog, which) -> {
            Objects.requireNonNull(getContext()).getSharedPreferences("VIDEO_TUTORIAL_PREFS", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("HAS_SEEN_VIDEO_TUTORIAL", true)
                    .apply();
        };

        DialogFactory.showNonCancelableDialog(
                DialogFactory.createTwoButtonDialog(getActivity(),
                        null,
                        "Get Started!",
                        "Before jumping into the app, watch this helpful video overview.",
                        "WATCH VIDEO",
                        "CANCEL",
                        null,
                        null,
                        onPositiveListener,
                        onNegativeListener)
        ).show();
    }

    //Logout dialog
    private void showLogoutDialog() {
        // A missing username defaults to empty and shows as a blank name in the message.
        SharedPreferences sharedPrefs = SharedPrefsUtils.getAppSharedPrefs(FRApp.getApp());
        String username = sharedPrefs.getString("FR_2.0_USERNAME_KEY", "");

        int verCode = 0;
        String versionName = "";

        // If the package lookup fails, the error is logged and the dialog still shows version code
        // 0 and an empty version name.
        try {
            PackageInfo pInfo = FRApp.getApp().getPackageManager().getPackageInfo(FRApp.getApp().getPackageName(), 0);
            verCode = pInfo.versionCode;
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Error", e.getMessage());
        }

        SpannableString message = new SpannableString("You are logged in as: " + username + ". Are you sure you want to logout?\n\nVersion Code : " + verCode + "\t\tVersion Name : " + versionName);
        // Colours everything from "Version Code" to the end of the text; the search always finds
        // it because that literal is part of the message built above.
        message.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.colorSecondary)), message.toString().indexOf("Version Code"), message.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        DialogInterface.OnClickListener onPositiveListener = (dialog, which) -> {
            showProgressBar(R.id.home_progress);
            String sessionKey = (String) SharedPrefsUtils.getSavedDataFromPref(FRApp.getApp(), "FR_2.0_SESSION_KEY", AppConstants.APP_SHARED_PREF_DATA_TYPE.STRING);
            handleLogout(sessionKey);
        };

        DialogFactory.showCancelableDialog(
                DialogFactory.createTwoButtonDialog(getContext(), null,
                        "Logout",
                        message,
                        "Yes",
                        "No",
                        null,
                        null,
                        onPositiveListener,
                        null));
    }

    private void handleLogout(String sessionKey) {
        LogoutRequest request = new LogoutRequest(1, sessionKey);
        Single<LogoutResponse> logoutResponseSingle = viewModel.logout(request);
        // Runs the request on the IO scheduler and the callbacks on the main thread; the
        // subscription joins compositeDisposable so onDestroy can cancel it.
        compositeDisposable.add(logoutResponseSingle
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(logoutResponse -> {
                    hideProgressBar(R.id.home_progress);
                    Log.d("Logout Response", logoutResponse.getLogOutResult().toString());
                    clearCredsAndLogout();
                }, t -> {
                    hideProgressBar(R.id.home_progress);
                    // If success or failure, clear SharedPreferences and logout from app
                    Log.e("LOGOUT API FAILED", String.valueOf(t.getMessage()), t);
                    clearCredsAndLogout();
                }));
    }

    /**
     * Uses commit rather than apply, so the preferences are cleared synchronously before
     * LoginActivity starts.
     */
    private void clearCredsAndLogout() {
        SharedPreferences sharedPrefs = SharedPrefsUtils.getAppSharedPrefs(FRApp.getApp());

        // Clear data from SharedPreferences
        sharedPrefs.edit().clear().commit();

        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Runs once the activity exists, so showWelcomeMessage's activity-level lookup can reach the
     * greeting view; both option cards route their clicks to onClick.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showWelcomeMessage();
        getView().findViewById(R.id.focus_review_option).setOnClickListener(this);
        getView().findViewById(R.id.e_reader_option).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        View view = getView();
        if (view == null)
            return;

        // Any request code reaches this check. The card is made non-clickable and its title and
        // text take the disabled colour; the help panel stays until its dismiss button hides it.
        if (resultCode == NO_FOCUSED_REVIEW_RESULT_CODE) {

            LinearLayout helpLayout = view.findViewById(R.id.help_layout);
            helpLayout.setVisibility(View.VISIBLE);
            Button dismissBtn = helpLayout.findViewById(R.id.dismiss_btn);
            dismissBtn.setOnClickListener(v -> helpLayout.setVisibility(View.GONE));

            Context context = view.getContext();

            int disabledCol = ContextCompat.getColor(context, R.color.disabled_background);

            CardView focusedReviewCard = view.findViewById(R.id.focus_review_option);
            focusedReviewCard.setClickable(false);
            ((TextView) focusedReviewCard.findViewById(R.id.focused_review_title)).setTextColor(disabledCol);
            ((TextView) focusedReviewCard.findViewById(R.id.focused_review_text)).setTextColor(disabledCol);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears the retry flag on every start, then asks the base class to refresh the session
        // with the home progress bar.
        isInitializeReader = false;
        handleSessionRefreshAndRetry(viewModelFactory, R.id.home_progress);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposing drops any pending logout subscription, so its callbacks no longer run once the
        // fragment is destroyed.
        if (null != compositeDisposable)
            compositeDisposable.dispose();
    }

    private void showWelcomeMessage() {
        TextView textView = getActivity().findViewById(R.id.welcome_message);
        SharedPreferences sharedPrefs = SharedPrefsUtils.getAppSharedPrefs(getActivity());
        String firstName = sharedPrefs.getString("FR_2.0_FIRST_NAME_KEY", "");
        // An empty or missing first name gives plain "Welcome"; otherwise the name follows a
        // comma.
        textView.setText(TextUtils.isEmpty(firstName) ? "Welcome" : "Welcome, " + firstName);
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.focus_review_option) {
            startActivityForResult(new Intent(getActivity(), FocusedReviewActivity.class), FOCUSED_REVIEW_REQ_CODE);
        } else if (v.getId() == R.id.e_reader_option) {
            // The progress bar stays up until onOPReaderInitialized hides it.
            showProgressBar(R.id.home_progress);
            FRApp.getApp().initializeEReader(this, "ReviewModule");
        }
    }

    /**
     * Section progress from the reader is ignored on this screen.
     */
    @Override
    public void onSectionStatus(JSONObject completedSections) {
        /*do nothing*/
    }

    /**
     * Both progress-bar overrides only delegate to the base class.
     */
    @Override
    public void showProgressBar(int id) {
        super.showProgressBar(id);
    }

    @Override
    public void hideProgressBar(int id) {
        super.hideProgressBar(id);
    }

    /**
     * Called after the base class refreshes the session; the reader setup is repeated only when
     * onAccessTokenExpired triggered a refresh since the last start.
     */
    @Override
    protected void onSessionRefreshed() {
        if (isInitializeReader)
            FRApp.getApp().initializeEReader(this, "ReviewModule");
    }

    @Override
    public void onOPReaderInitialized() {
        hideProgressBar(R.id.home_progress);
        OPReader.launchBookshelf();
    }

    @Override
    public void onAccessTokenExpired() {
        // Setting the flag before the refresh lets onSessionRefreshed know to restart the reader
        // setup afterwards.
        isInitializeReader = true;
        handleSessionRefreshAndRetry(viewModelFactory, R.id.home_progress);
    }

    /**
     * Records the return time and compares it with the last stop time. Example: a stop and a start
     * 12 minutes 30 seconds apart give 12, which meets the threshold; 11 minutes 59 seconds gives
     * 11 and does nothing.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {

        isAppInForeground = true;
        timeIn = "";
        timeIn = sdf.format(new Date());

        if (!(timeOut == null)) {
            if (!timeOut.isEmpty()) {
                if (!(timeIn == null)) {
                    if (!timeIn.isEmpty()) {
                        // When either string fails to parse, getMinuteDiff yields 0, which never
                        // triggers the restart.
                        String minutesDiff = String.valueOf(getMinuteDiff(timeOut, timeIn));
                        Integer intMin = Integer.parseInt(minutesDiff);
                        if (intMin >= 12) {
                            // The restart also needs a non-null saved username.
                            if (!(SharedPrefsUtils.getSavedUsernamePref(FRApp.getApp()) == null)) {
                                // Restart the home screen after 12 or more minutes in the background
                                Intent intent = new Intent(FRApp.getApp(), HomeActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // NEW_TASK is needed because the start comes from the application
                                // context rather than an activity; CLEAR_TOP removes any
                                // activities above an existing HomeActivity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                FRApp.getApp().startActivity(intent);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Stores the stop time that the next onMoveToForeground compares against; each stop overwrites
     * the previous value.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        isAppInForeground = false;
        timeOut = "";
        timeOut = sdf.format(new Date());
    }

    /**
     * Parses both timestamps with a local format and returns the whole minutes between them,
     * rebuilt from days, hours and minutes so the full gap counts.
     */
    private static long getMinuteDiff(String startInterval, String endInterval) {
        long minuteCal = 0;

        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        try {
            Date startTime = format.parse(startInterval);
            Date endTime = format.parse(endInterval);

            // Difference
            long difference = endTime.getTime() - startTime.getTime();

            // Splits the millisecond gap into days, hours and minutes. Example: 3,723,000 ms gives
            // 0 days, 1 hour and 2 minutes, dropping the 3 seconds, so minuteCal is 62.
            long days = (int) (difference / (1000 * 60 * 60 * 24));
            long hours = (int) ((difference - (1000 * 60 * 60 * 24 * days)) / (1000 * 60 * 60));
            long minutes = (int) (difference - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) / (1000 * 60);
            long seconds = ((difference - (1000 * 60 * 60 * 24 * days) - (1000 * 60 * 60 * hours)) % (1000 * 60) / 1000);

            minuteCal = minutes + (hours * 60) + (days * 24 * 60);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Returns 0 when either string fails to parse; an end time earlier than the start gives a
        // negative count.
        return minuteCal;
    }
}
