/*
 * Shows a non-cancelable fingerprint login dialog and reacts to events from a
 * FingerprintAuthHandler that it creates in onCreateView and observes. Scanning runs only while
 * the fragment is resumed: onResume starts listening, and onPause and onDestroy cancel it. update
 * switches on the event name to set the icon, status text and colour. A success waits briefly,
 * then either hands off to LoginActivity or, under BookshelfActivity, records preference flags and
 * closes. A lockout shows the error and closes the dialog shortly after, while a delayed reset
 * task posted on statusText shares the same status views.
 */
package com.tordenex.login;

import android.app.DialogFragment;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.BookshelfActivity;
import app.events.NamedPayload;

import java.util.Observable;
import java.util.Observer;

public class FingerprintDialogFragment extends android.app.DialogFragment
        implements TextView.OnEditorActionListener, Observer {


    /**
     * Delay in milliseconds before acting on a successful authentication.
     */
    private static final int FINGERPRINT_STATUS_DELAY = 1300;
    /**
     * How long a lockout message stays up before resetStatusTask restores the hint.
     */
    private static final int FINGERPRINT_STATUS_RESET_DELAY = 30000; // 30 seconds

    /**
     * Delay in milliseconds before the dialog is closed after a lockout.
     */
    private static final int FINGERPRINT_CLOSE_DIALOG_DELAY = 1600;

    private EditText passwordField;
    private TextView descriptionText;
    private TextView statusText;
    private ImageView iconView;

    private Button cancelButton;


    private FingerprintAuthHandler fingerprintHandler;
    private InputMethodManager inputMethodManager;
    /**
     * Shows the soft keyboard for the password field.
     */
    private Runnable statusUpdatePromptRunnable = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.showSoftInput(passwordField, 0);
        }
    };

    /**
     * Resets the status text, its colour and the icon to the initial hint.
     */
    private Runnable resetStatusTask = new Runnable() {
        @Override
        public void run() {
            statusText.setTextColor(statusText.getResources().getColor(R.color.op2_hint_color, null));
            statusText.setText(statusText.getResources().getString(R.string.op2_fingerprint_hint));
            iconView.setImageResource(R.drawable.op2_ic_fingerprint);
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        inputMethodManager = context.getSystemService(InputMethodManager.class);
        PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment object survives activity recreation, but onCreateView still runs again and
        // builds a new handler and new views.
        setRetainInstance(true);
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        getDialog().setTitle(getString(R.string.op2_login_dialog_title));
        // Back presses and outside taps do not close the dialog, so the user leaves through the
        // cancel button; lockout and success are handled in update.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        View v = inflater.inflate(R.layout.op2_fingerprint_dialog_container, container, false);

        cancelButton=(Button) v.findViewById(R.id.cancel_button);


        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelPressed();
            }
        });


        statusText = (TextView) v.findViewById(R.id.fingerprint_status);
        descriptionText = (TextView) v.findViewById(R.id.fingerprint_description);
        v.findViewById(R.id.fingerprint_container);
        v.findViewById(R.id.backup_container);
        passwordField = (EditText) v.findViewById(R.id.password);
        passwordField.setOnEditorActionListener(this);
        TextView passwordDescriptionText = (TextView) v.findViewById(R.id.password_description);

        iconView = (ImageView) v.findViewById(R.id.fingerprint_icon);

        /* Listen for fingerprint events from the authentication handler. */
        fingerprintHandler = new FingerprintAuthHandler(getActivity().getSystemService(FingerprintManager.class),
                (ImageView) v.findViewById(R.id.fingerprint_icon),
                (TextView) v.findViewById(R.id.fingerprint_status));
        // Registering here, before onResume calls startListening, means no authentication result
        // arrives without an observer.
        fingerprintHandler.addObserver(this);
        showEnrollmentPrompt();


        return v;
    }


    @Override
    public void onDestroy() {
        // Lets a LoginActivity host resume its own fingerprint flow before this dialog's request
        // is cancelled.
        closeLoginScreen();
        fingerprintHandler.cancelAuthentication();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Stops the sensor request whenever the dialog leaves the foreground; onResume starts a
        // new one.
        fingerprintHandler.cancelAuthentication();
        super.onPause();
    }

    @Override
    public void onResume() {
        // A null crypto object asks for a plain fingerprint match with no key bound to it.
        fingerprintHandler.startListening(null);
        super.onResume();
    }


    @Override
    public void update(Observable o, Object arg) {

        // Arguments come from the handler's dispatchEvent, whose parameter is a NamedPayload;
        // events without payload, such as success or a failed match, leave errorMessage empty.
        NamedPayload ne = (NamedPayload) arg;
        String cmd = ne.name;
        String errorMessage = "";
        if (ne.payload != null) {
            errorMessage = ne.payload.toString();
        }
        // Bound to the looper of the thread running update, which the delayed actions below post
        // to.
        Handler handler = new Handler();
        if (cmd.equals("notifyFingerprintErrorLockOut")) {

            showLockoutError(errorMessage);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The dialog may already be gone by the time the 1600 ms delay passes.
                    if (getDialog() != null) {
                        getDialog().dismiss();
                    }
                }
            }, FINGERPRINT_CLOSE_DIALOG_DELAY);
        } else if (cmd.equals("fragmentFingerprintAuthenticated")) {
            showFingerprintSuccess();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    // What success means depends on the host: LoginActivity navigates on, while
                    // BookshelfActivity stores that the popup was shown and enrollment succeeded,
                    // clears the button-click flag and closes with state loss allowed, since this
                    // runs 1300 ms later and may follow onSaveInstanceState.
                    if (getActivity() instanceof LoginActivity) {
                        ((LoginActivity) getActivity()).navigateToBookshelf();
                    } else if (getActivity() instanceof BookshelfActivity) {
                        AppUtils.putDefaultBoolean(getActivity(), "FINGERPRINT_POPUP_PREFERNCE_VALUE", true);
                        AppUtils.putDefaultBoolean(getActivity(), "FINGERPRINT_POPUP_SUCCESSFULLY_ENROLLED_PREFERNCE_VALUE", true);
                        AppUtils.putDefaultBoolean(getActivity(), "FINGERPRINT_BUTTON_CLICK_PREFERNCE_VALUE", false);
                        dismissAllowingStateLoss();
                    }
                }
            }, FINGERPRINT_STATUS_DELAY);

            // Unsubscribing right away keeps later sensor events from replacing the success state
            // during the delay.
            fingerprintHandler.removeObserver(this);
        } else if (cmd.equals("notifyAuthenticationHelpError")) {

            showFingerprintError(errorMessage);


        } else if (cmd.equals("notifyAuthenticationFailedError")) {

            // A failed match carries no text, so a fixed not-recognized string is shown instead.
            showFingerprintError(iconView.getResources().getString(R.string.op2_fingerprint_not_recognized));


        } else if (cmd.equals("fingerprintOperationCancelled")) {

            showFingerprintError(errorMessage);

        }
    }


    /**
     * Show the success color, icon and message and disable the cancel button.
     */
    private void showFingerprintSuccess() {
        // Drops any pending lockout reset so it cannot turn the success state back into the hint,
        // and disables cancel so a dismiss cannot race the delayed success action.
        statusText.removeCallbacks(resetStatusTask);
        cancelButton.setEnabled(false);
        iconView.setImageResource(R.drawable.op2_ic_fingerprint_success);
        statusText.setTextColor(statusText.getResources().getColor(R.color.op2_success_color, null));
        statusText.setText(statusText.getResources().getString(R.string.op2_fingerprint_success));
    }

    public void closeLoginScreen() {
        // Only a LoginActivity host is told; other hosts get no call when the dialog closes.
        if (getActivity() instanceof LoginActivity) {
            ((LoginActivity) getActivity()).resumeFingerprint();
        }
    }


    public void onCancelPressed() {
        // From the bookshelf a cancel still marks the popup as shown and clears the button-click
        // flag, but leaves the enrolled flag untouched; both branches dismiss.
        if (getActivity() instanceof BookshelfActivity) {
            AppUtils.putDefaultBoolean(getActivity(), "FINGERPRINT_POPUP_PREFERNCE_VALUE", true);
            AppUtils.putDefaultBoolean(getActivity(), "FINGERPRINT_BUTTON_CLICK_PREFERNCE_VALUE", false);
            dismiss();
        } else {
            dismiss();
        }
    }

    /**
     * Shows the enrollment message in the description text.
     */
    public void showEnrollmentPrompt() {
        descriptionText.setText(R.string.op2_login_enrollment_dialog_content);
    }


    private void showFingerprintError(CharSequence errString) {
        // Help, failure and cancel states stay until the next event; unlike showLockoutError, no
        // reset is scheduled.
        iconView.setImageResource(R.drawable.op2_ic_fingerprint_error);
        statusText.setText(errString);
        statusText.setTextColor(statusText.getResources().getColor(R.color.op2_warning_color, null));
    }

    private void showLockoutError(CharSequence errString) {
        iconView.setImageResource(R.drawable.op2_ic_fingerprint_error);
        statusText.setText(errString);
        statusText.setTextColor(statusText.getResources().getColor(R.color.op2_warning_color, null));
        // Removing first keeps a single pending reset, so the hint returns 30 seconds after the
        // latest lockout message.
        statusText.removeCallbacks(resetStatusTask);
        statusText.postDelayed(resetStatusTask, FINGERPRINT_STATUS_RESET_DELAY);
    }


    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning false leaves the keyboard action to the EditText's default handling.
        return false;
    }


}
