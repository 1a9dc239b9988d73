/*
 * Runs the forgot-password screen, which has two modes shown as two layouts: asking for a recovery
 * code by email, and entering a new password twice. The owning activity inflates getLayoutResId(),
 * then calls bindViews(), which finds the widgets and wires the click and Enter-key listeners.
 * setInResetMode switches which layout is visible and what the return link does. Both submit paths
 * hide the keyboard and check the input locally, then pass valid values to the activity's
 * requestRecoveryCode or resetPassword; invalid input only shows a short toast.
 */
package com.tordenex.login;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;

/**
 * View of the forgot password screen.
 */
public class ForgotPasswordView {
    private ForgotPasswordActivity activity;
    public Button forgotPasswordButton;
    public Button saveNewPasswordButton;
    private EditText emailField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    private TextView returnToSignInText;
    private RelativeLayout forgotPasswordLayout;
    private RelativeLayout resetPasswordLayout;
    private Resources resources;
    private AppUtils utils;
    /**
     * Starts false, so the email layout's behaviour applies until setInResetMode(true) is called.
     */
    private boolean inResetMode = false;

    public ForgotPasswordView(ForgotPasswordActivity activity) {
        this.activity = activity;
        this.resources = activity.getResources();
        // createInstance runs before getInstance so that utils is set when this view is the first
        // to use AppUtils.
        AppUtils.createInstance();
        this.utils = AppUtils.getInstance();
    }

    /**
     * <p>Click listener of the views of the screen.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btnForgotPassword) {
                // Request for a new password.
                submitForgotPassword();
            } else if (id == R.id.btnSaveNewPassword) {
                // Reset the password.
                submitNewPassword();
            } else if (id == R.id.txtReturnToSignIn) {
                // From the reset layout the link restarts the login screen on a new task; from the
                // email layout it just closes this activity and goes back.
                if(inResetMode) {
                    returnToLogin();
                } else {
                    activity.finish();
                }
            }
        }
    };

    /**
     * <p>Returns the user to the login screen with its history cleared.
     */
    private void returnToLogin() {
        activity.clearDataScheme();
        Intent i = new Intent(activity, LoginActivity.class);
        // NEW_TASK combined with CLEAR_TASK empties the existing task before LoginActivity starts,
        // so Back from login cannot return to this flow.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * <p>Communicates the password retrieval request of the user to the remote server.
     */
    private void submitForgotPassword() {
        hideKeyboard();
        String email = emailField.getText().toString().trim();
        if (utils.isValidEmail(email)) {
            activity.requestRecoveryCode(email);
        } else {
            showToast(resources.getString(R.string.op2_COMMON_INVALID_EMAIL));
        }
    }

    /**
     * <p>Communicates the user's new password to the remote server.
     */
    private void submitNewPassword() {
        hideKeyboard();
        String newPassword = newPasswordField.getText().toString().trim();
        String confirmPassword = confirmPasswordField.getText().toString().trim();
        // Checks run in order: either field empty (spaces alone count as empty after trim), then a
        // mismatch, then length. For example, "abc12" twice is rejected for being 5 characters,
        // and "abc123" twice is sent.
        if (!newPassword.equals("") && !confirmPassword.equals("")) {
            if (!newPassword.equals(confirmPassword)) {
                showToast(resources.getString(R.string.op2_COMMON_PASSWORD_DOESNT_MATCH));
            } else if (newPassword.length() < 6) {
                showToast(resources.getString(R.string.op2_COMMON_PASSWORD_NOT_VALID));
            } else {
                activity.resetPassword(newPassword);
            }
        } else {
            showToast(resources.getString(R.string.op2_COMMON_PLEASE_PROVIDE_ALL_INPUTS));
        }
    }

    /**
     * <p>Hides the keyboard.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The token belongs to the window, not the field, so the email field's token also works
        // while a password field has focus.
        inputManager.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
    }

    /**
     * <p>Attach listeners to the keys events of the key board relevant to this screen.</p>
     */
    private void attachListeners() {
        forgotPasswordButton.setOnClickListener(clickListener);
        saveNewPasswordButton.setOnClickListener(clickListener);
        returnToSignInText.setOnClickListener(clickListener);

        emailField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Submitting only on ACTION_UP means one Enter press sends one request rather than
                // two (down and up); returning true consumes the key.
                if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    submitForgotPassword();
                    return true;
                }
                return false;
            }
        });
        // Only the confirm field submits on Enter; the new password field has no key listener.
        confirmPasswordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (KeyEvent.KEYCODE_ENTER == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    submitNewPassword();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * <p>Sets whether the app is currently in the password-reset mode.
     */
    public void setInResetMode(boolean inResetMode) {
        this.inResetMode = inResetMode;
        // Exactly one of the two layouts is visible after each call.
        if (inResetMode) {
            setForgotLayoutVisibility(View.GONE);
            setResetLayoutVisibility(View.VISIBLE);
        } else {
            setForgotLayoutVisibility(View.VISIBLE);
            setResetLayoutVisibility(View.GONE);
        }
    }

    public int getLayoutResId() {
        return R.layout.op2_forgot_password;
    }

    /**
     * This must run after the activity has set the layout from getLayoutResId(), or every lookup
     * returns null and the listener setup below fails.
     */
    public void bindViews() {
        forgotPasswordButton = (Button) this.activity.findViewById(R.id.btnForgotPassword);
        emailField = (EditText) this.activity.findViewById(R.id.edtEmailAddress);
        newPasswordField = (EditText) this.activity.findViewById(R.id.edtNewPassword);
        confirmPasswordField = (EditText) this.activity.findViewById(R.id.edtConfirmPassword);
        saveNewPasswordButton = (Button) this.activity.findViewById(R.id.btnSaveNewPassword);
        returnToSignInText = (TextView) this.activity.findViewById(R.id.txtReturnToSignIn);
        forgotPasswordLayout = (RelativeLayout) this.activity.findViewById(R.id.forgotPasswordLayout);
        resetPasswordLayout = (RelativeLayout) this.activity.findViewById(R.id.resetPasswordLayout);

        // The sign-in text is an HTML resource; LinkMovementMethod makes any links inside it
        // respond to taps, in addition to the click listener.
        String signHTML= resources.getString(R.string.op2_FORGOT_SIGNIN_TEXT);
        returnToSignInText.setText(Html.fromHtml(signHTML));
        returnToSignInText.setMovementMethod(LinkMovementMethod.getInstance()) ;

        // Listeners are attached last because they need the fields found above.
        attachListeners();
    }

    private void setResetLayoutVisibility(int visibility) {
        resetPasswordLayout.setVisibility(visibility);
    }

    private void setForgotLayoutVisibility(int visibility) {
        forgotPasswordLayout.setVisibility(visibility);
    }

    private void showToast(String message) {
        AppUtils.showToast(activity, message, Toast.LENGTH_SHORT);
    }

    /**
     * Lets the activity empty the email input.
     */
    public void clearEmailField() {
        emailField.setText("");
    }
}
