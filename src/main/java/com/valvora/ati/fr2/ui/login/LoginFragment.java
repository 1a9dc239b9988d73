/*
 * Runs the sign-in screen. It inflates the login layout, shrinks the tail of the heading text,
 * checks the length of the username and password fields, and sends button taps to the hosting
 * LoginActivity. Both text watchers call checkAndEnableLoginButton after every edit, so the login
 * button stays enabled only while each field holds at least three characters. The keyboard Go or
 * Done action reuses onClick only when that button is enabled. On first display a
 * shared-preferences flag decides whether the video prompt appears, and seven quick logo taps
 * reveal a spinner that switches the static environment in AppConstants.
 */
package com.valvora.ati.fr2.ui.login;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.utils.AppConstants;
import com.valvora.ati.fr2.utils.DialogFactory;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Objects;

/**
 * getActivity() is cast to LoginActivity in several handlers, so attaching this fragment to any
 * other activity makes those casts throw ClassCastException.
 */
public class LoginFragment extends Fragment implements View.OnClickListener {
    /**
     * Holds SystemClock.elapsedRealtime() at the latest logo tap and starts at 0, so the first
     * tap's gap is the whole time since boot and usually resets the counter.
     */
    private long mLastClickTime;
    /**
     * Starts at 1, is incremented by taps arriving within 5000 ms of the previous one, and is
     * reset to 1 by any slower tap.
     */
    private int mClickCount = 1;

    /**
     * Use this factory method to create a new instance of
     * this fragment
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initializeUI runs here, not in onCreateView, because it calls getView(), which returns
        // null until onCreateView has returned.
        initializeUI(view);
    }

    /**
     * Initialize the data and UI
     */
    private void initializeUI(final View view) {
        TextView applicationType = getView().findViewById(R.id.signIn);
        SpannableString applicationTypeString = new SpannableString(applicationType.getText());
        // Characters from index 8 to the end are drawn at 60% size. For a 20-character label,
        // characters 0 to 7 keep full size and 8 to 19 shrink. A text shorter than 8 characters
        // makes setSpan throw IndexOutOfBoundsException.
        applicationTypeString.setSpan(new RelativeSizeSpan(0.6f),8,
                applicationTypeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        applicationType.setText(applicationTypeString);

        setupFloatingLabelErrorForEmail(view);
        setupFloatingLabelErrorForPassword(view);

        setUpClickListener(view);

        // Runs last, after every listener is wired, so the prompt sits over a form that is already
        // usable.
        checkForHasSeenVideo();
    }

    /**
     * Checks if the user has ever viewed the video tutorial before. If not, it displays a prompt dialog.
     */
    private void checkForHasSeenVideo() {
        SharedPreferences prefs = getContext().getSharedPreferences("VIDEO_TUTORIAL_PREFS", Context.MODE_PRIVATE);
        // The false default means a fresh install, or cleared app data, shows the prompt.
        Boolean hasSeenVideo = prefs.getBoolean("HAS_SEEN_VIDEO_TUTORIAL", false);

        if (hasSeenVideo == null || !hasSeenVideo) {
            showVideoTutorialPrompt();
        }
    }

    /**
     * Displays the prompt to ask user to watch video tutorial
     */
    private void showVideoTutorialPrompt() {
        // Both buttons write the same flag, so the prompt is shown once per install. Only the
        // watch button also launches the tutorial through the activity, and apply() writes the
        // flag asynchronously.
        DialogInterface.OnClickListener watchClickListener = (dialog, which) -> {
            getContext().getSharedPreferences("VIDEO_TUTORIAL_PREFS", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("HAS_SEEN_VIDEO_TUTORIAL", true)
                    .apply();

            ((LoginActivity)getActivity()).handleVideoTutorialLaunch();
        };

        DialogInterface.OnClickListener cancelClickListener = (dialog, which) -> getContext().getSharedPreferences("VIDEO_TUTORIAL_PREFS", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("HAS_SEEN_VIDEO_TUTORIAL", true)
                .apply();

        AlertDialog.Builder dialog = DialogFactory.createTwoButtonDialog(getActivity(),
                null,
                "Get Started!",
                "Before jumping into the app, watch this helpful video overview.",
                "WATCH VIDEO",
                "CANCEL",
                null,
                null,
                watchClickListener,
                cancelClickListener);

        // The flag is written only from the two button listeners, so a dialog closed any other way
        // leaves it false and the prompt returns the next time the view is created.
        DialogFactory.showNonCancelableDialog(dialog);
    }

    /**
     * Setup click listeners
     *
     * @param view base view
     */
    private void setUpClickListener(View view) {

        Button loginButton = view.findViewById(R.id.loginButton);
        TextView forgotCred = view.findViewById(R.id.forgotCredentials);
        ImageButton appLogo = view.findViewById(R.id.appLogo);
        TextView getStartedVideo = view.findViewById(R.id.getStartedVideo);

        // These three views share onClick, which tells them apart by view id. The logo gets its
        // own lambda below.
        loginButton.setOnClickListener(this);
        forgotCred.setOnClickListener(this);
        getStartedVideo.setOnClickListener(this);

        // Rapid taps on the logo reveal the environment selector
        appLogo.setOnClickListener(logoView -> {
            // Example: with taps 1 s apart, the first tap resets the count to 1 and taps two
            // through seven raise it to 7, which reveals the spinner. A gap of 5000 ms or more at
            // any point restarts the count at 1.
            long timeDiff = SystemClock.elapsedRealtime() - mLastClickTime;
            if (timeDiff < 5000) {
                mClickCount++;

                // Every further quick tap keeps the count at 7 or more, so the spinner is shown
                // again and its listener is replaced each time.
                if (mClickCount >= 7) {
                    // view is the fragment's root captured from setUpClickListener, not the logo
                    // passed as logoView.
                    Spinner environmentSpinner = (Spinner) view.findViewById(R.id.envSpinner);
                    environmentSpinner.setVisibility(View.VISIBLE);

                    environmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            // Adapter items are cast to String, and any label other than QA or
                            // STAGE falls through to PROD. Each branch sets SELECTED_ENV before
                            // calling initializeBaseURLs, so the call always sees the new value.
                            switch ((String) parent.getItemAtPosition(position)) {
                                case "QA":
                                    AppConstants.SELECTED_ENV = AppConstants.QA_ENV;
                                    AppConstants.initializeBaseURLs();
                                    break;
                                case "STAGE":
                                    AppConstants.SELECTED_ENV = AppConstants.STAGE_ENV;
                                    AppConstants.initializeBaseURLs();
                                    break;
                                case "PROD":
                                default:
                                    AppConstants.SELECTED_ENV = AppConstants.PROD_ENV;
                                    AppConstants.initializeBaseURLs();
                                    break;
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {
                        }
                    });
                }
            } else {
                mClickCount = 1;
            }
            // Updated after every tap, including one that resets the count, so each gap is
            // measured from the previous tap.
            mLastClickTime = SystemClock.elapsedRealtime();
        });
    }

    /**
     * Implement field validations for email
     *
     * @param baseView base view
     */
    private void setupFloatingLabelErrorForEmail(final View baseView) {
        //Username
        final TextInputLayout floatingUsername = baseView.findViewById(R.id.emailTextInput);
        Objects.requireNonNull(floatingUsername.getEditText()).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // One or two characters show the styled error, an empty field sets an empty error
                // message, and three or more turn the error off. For example, "ab" shows the
                // error, "abc" hides it, and deleting everything leaves an empty message.
                if (charSequence.toString().length() > 0 && charSequence.toString().length() < 3) {
                    floatingUsername.setErrorTextAppearance(R.style.textInputError);
                    floatingUsername.setError(getString(R.string.input_error));
                    floatingUsername.setErrorEnabled(true);
                } else if (charSequence.toString().length() == 0) {
                    floatingUsername.setError("");
                } else {
                    floatingUsername.setErrorEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // afterTextChanged runs after each edit, so the button state always reflects the
            // current text of both fields.
            @Override
            public void afterTextChanged(Editable editable) {
                //Check if both entities are valid to enable submit button
                checkAndEnableLoginButton(baseView);
            }
        });
    }

    /**
     * Implement field validations for password
     *
     * @param baseView base view
     */
    private void setupFloatingLabelErrorForPassword(final View baseView) {
        final TextInputLayout floatingPassword = baseView.findViewById(R.id.passwordTextInput);
        final EditText passwordEditText = baseView.findViewById(R.id.passwordEditText);
        final EditText userNameEditText = baseView.findViewById(R.id.emailEditText);

        final Button loginButton = baseView.findViewById(R.id.loginButton);
        //when enter button in keyboard is clicked inside password or username, hide the keyboard and call login API
        final TextView.OnEditorActionListener keyBoardActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Go and Done are handled. Any other action returns false, so the system's
                // default handling still applies; returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                    if (loginButton.isEnabled()) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        //hide the keypad
                        imm.hideSoftInputFromWindow(passwordEditText.getWindowToken(), 0);
                        //if login button is enabled, login API will be called

                        if (loginButton.isEnabled()) {
                            // Routing through onClick with the login button's view gives the
                            // keyboard and the button tap the same login path.
                            onClick((baseView.findViewById(R.id.loginButton)));
                        }
                        return true;
                    }
                }
                return false;
            }
        };
        passwordEditText.setOnEditorActionListener(keyBoardActionListener);
        // The same listener sits on the username field, so pressing Done there also submits once
        // both fields are long enough.
        userNameEditText.setOnEditorActionListener(keyBoardActionListener);
        // requireNonNull throws NullPointerException if the password layout has no child EditText.
        Objects.requireNonNull(floatingPassword.getEditText()).addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().length() > 0 && charSequence.toString().length() < 3) {
                    floatingPassword.setErrorTextAppearance(R.style.textInputError);
                    floatingPassword.setError(getString(R.string.input_error));
                    floatingPassword.setErrorEnabled(true);
                } else if (charSequence.toString().length() == 0) {
                    floatingPassword.setError("");
                } else {
                    floatingPassword.setErrorEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                //Check if both entities are valid to enable submit button
                checkAndEnableLoginButton(baseView);
            }
        });
    }

    /**
     * Enable the login button?
     *
     * @param view base view
     */
    private void checkAndEnableLoginButton(View view) {
        TextInputLayout userNameLayout = view.findViewById(R.id.emailTextInput);
        TextInputLayout passwordLayout = view.findViewById(R.id.passwordTextInput);
        Button login = view.findViewById(R.id.loginButton);
        // If either layout is missing, the method returns without touching the button.
        if (userNameLayout != null && passwordLayout != null) {
            // The threshold of 3 matches the watchers' error rule. For example, "ab" with "secret"
            // disables the button, while "abc" with "abc" enables it.
            if (userNameLayout.getEditText().getText().length() >= 3 && passwordLayout.getEditText().getText().length() >= 3) {
                login.setEnabled(true);
            } else {
                login.setEnabled(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Handle the Button Clicks Here
        switch (view.getId()) {
            case R.id.loginButton:
                // Collect Username and Password
                TextInputLayout usernameLayout = getView().findViewById(R.id.emailTextInput);
                TextInputLayout passwordLayout = getView().findViewById(R.id.passwordTextInput);

                // The text is passed exactly as typed, with no trimming, so surrounding spaces
                // reach handleLogin.
                String userName = ((EditText) usernameLayout.getEditText()).getText().toString();
                String password = ((EditText) passwordLayout.getEditText()).getText().toString();
                //Ask the activity to authenticate the user
                ((LoginActivity)getActivity()).handleLogin(userName, password, false);
                break;
            case R.id.forgotCredentials:
                // commitNow swaps the fragment synchronously, so this fragment leaves
                // loginContainer before onClick returns. No back-stack entry is recorded for the
                // swap.
                LoginCredentialRetrievalFragment fragment = LoginCredentialRetrievalFragment.newInstance();
                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.loginContainer, fragment, "LOGIN_FRAGMENT_TAG")
                        .commitNow();
                break;
            case R.id.getStartedVideo:
                ((LoginActivity)getActivity()).handleVideoTutorialLaunch();
                break;
        }
    }
}
