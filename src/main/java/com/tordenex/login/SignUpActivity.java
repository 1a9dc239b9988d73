/*
 * Collects account details, checks them on the device and hands a JSON request to a presenter.
 * Resource flags decide whether a last name and a date of birth are required, and the acceptance
 * and promotion checkboxes count only when present and not GONE. The picked birth date lives in
 * the shared calendar field: the date dialog writes it, updateDobField shows it as dd/MM/yyyy and
 * attemptSignUp sends it as ddMMyyyy. The presenter field is assigned only in onResult, the
 * callback for the INITIALIZE_LOGIN listener that onCreate registers with AppFacade.
 */
package com.tordenex.login;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.taldatra.openpage.R;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.login.presenter.LoginView;
import com.tordenex.main.BaseActivity;
import com.tordenex.main.ResultListener;
import com.tordenex.main.facade.AppFacade;
import com.tordenex.webview.WebviewActivity;
import app.core.LoadingDialog;
import app.util.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The <code>SignUpActivity</code> is the activity class to create new
 * accounts. It has its own layout.
 */
public class SignUpActivity extends BaseActivity implements ResultListener {

    private EditText usernameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmPasswordField;
    private EditText lastNameField;
    private EditText dobField;

    private Button signUpButton;
    private CheckBox acceptanceCheckBox;
    private CheckBox promotionCheckBox;
    private TextView signInText;
    private TextView acceptanceText;
    private LoginView presenter;

    /**
     * Starts at the current moment and afterwards holds the last picked birth date; both the
     * display text and the request value are formatted from it.
     */
    Calendar calendar = Calendar.getInstance();

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // One listener serves the sign-up button, the sign-in link, the terms text and the
            // acceptance checkbox, told apart by view id.
            if (v.getId() == R.id.btn_signup) {

                attemptSignUp();
            } else if (v.getId() == R.id.txtSignIn) {

                // Closing this screen returns to whichever activity started it.
                finish();
            } else if (v.getId() == R.id.acceptance_text) {
                // Open webview with terms and condition url.
                openTermsPage();
            } else if (v.getId() == R.id.cb_acceptance) {

                // Ticking or unticking acceptance only refreshes the button's look.
                updateSignUpButton();
            }
        }
    };

    /**
     * Listener for date of birth selection.
     */
    DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {

            // monthOfYear is zero-based, matching Calendar.MONTH, so it is stored unchanged.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            updateDobField();
        }
    };

    private void updateSignUpButton() {

        // Only the alpha changes and the button stays clickable, so attemptSignUp repeats the
        // acceptance check; a missing checkbox counts as accepted, and an empty date field keeps
        // the button dimmed at 0.5.
        if ((acceptanceCheckBox == null || acceptanceCheckBox.isChecked()) && dobField.getText().length() > 0) {
            signUpButton.setAlpha(1.f);
        } else {
            signUpButton.setAlpha(0.5f);
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // getInputWindowToken returns the confirm-password field's window token, which is enough
        // to close the keyboard for the whole window.
        imm.hideSoftInputFromWindow(getInputWindowToken(), 0);
    }

    private void bindViews() {

        usernameField = (EditText) findViewById(R.id.edt_username);
        emailField = (EditText) findViewById(R.id.edt_email);
        passwordField = (EditText) findViewById(R.id.edt_password);
        // The password fields are given the username field's typeface so all text fields look
        // alike.
        passwordField.setTypeface(usernameField.getTypeface());
        confirmPasswordField = (EditText) findViewById(R.id.edt_confirm_password);
        confirmPasswordField.setTypeface(usernameField.getTypeface());

        lastNameField = findViewById(R.id.edt_lastname);
        dobField = (EditText) findViewById(R.id.edt_dob);
        signUpButton = (Button) findViewById(R.id.btn_signup);
        signInText = (TextView) findViewById(R.id.txtSignIn);
        acceptanceText=(TextView)findViewById(R.id.acceptance_text);
        acceptanceCheckBox=(CheckBox)findViewById(R.id.cb_acceptance);
        promotionCheckBox=(CheckBox)findViewById(R.id.cb_promotion);
    }

    private void openTermsPage() {

        Intent openTermsPage = new Intent(this, WebviewActivity.class);
        // The terms address comes from Constants.termsUrl and is passed under the url key together
        // with a localized title.
        openTermsPage.putExtra("url", Constants.termsUrl);
        openTermsPage.putExtra("title", getString(R.string.op2_SIGNUP_TERMS_AND_CONDITIONS));
        startActivity(openTermsPage);
    }

    private void showDatePicker() {

        Calendar nowClndr = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Open date selection from now -DOB_validation.
        if (year >= nowClndr.get(Calendar.YEAR) - getResources().getInteger(R.integer.DOB_validation)) {
            // With a limit of L years, any starting year from now minus L upward is moved back to
            // now minus L, so the first opening, with calendar still at today, lands on that year.
            year = nowClndr.get(Calendar.YEAR) - getResources().getInteger(R.integer.DOB_validation);
        }

        DatePickerDialog dialog = new DatePickerDialog(this, dateSetListener, year, calendar
                .get(Calendar.MONTH), calendar
                .get(Calendar.DAY_OF_MONTH)) {

            private void setDate(int y, int m, int d) {
                updateDate(y, m, d);
            }

            @Override
            public void onDateChanged(DatePicker view, int year, int month, int
                    day) {

                // Runs on each change in the picker and snaps any date later than today's month
                // and day in the limit year back into range.
                int maxYearForDobValidation = getContext()
                        .getResources().getInteger(R.integer.DOB_validation);
                Calendar notCrossedAgeCalendar = Calendar.getInstance();
                int currentYear = notCrossedAgeCalendar.get(Calendar.YEAR);

                // In a year at or past the limit, a day after today's day in this or a later month
                // becomes today's exact day and month in the limit year.
                if ((day > notCrossedAgeCalendar.get(Calendar.DAY_OF_MONTH))
                        && (month >= notCrossedAgeCalendar.get(Calendar.MONTH))
                        && (year >= (currentYear) - maxYearForDobValidation)) {

                    setDate(currentYear - maxYearForDobValidation,
                            notCrossedAgeCalendar.get(Calendar.MONTH),
                            notCrossedAgeCalendar.get(Calendar.DAY_OF_MONTH));
                } else if ((month > notCrossedAgeCalendar.get(Calendar.MONTH))
                        && (year >= (currentYear) - maxYearForDobValidation)) {

                    // A later month with a day up to today's keeps that day but takes today's
                    // month in the limit year; for example, if today is the 20th, the 5th two
                    // months ahead becomes the 5th of this month.
                    setDate(currentYear - maxYearForDobValidation,
                            notCrossedAgeCalendar.get(Calendar.MONTH), day);
                } else if ((year > (currentYear) - maxYearForDobValidation)) {
                    // Here only the year is too late, so month and day are kept and the year is
                    // pulled back to the limit.
                    setDate(currentYear - maxYearForDobValidation, month, day);
                } else {
                    // Everything left falls on or before today's month and day in the limit year
                    // and is accepted as picked.
                    super.onDateChanged(view, year, month, day);
                }
            }
        };
        dialog.show();
    }

    private void updateDobField() {
        // Display format with slashes; the request uses ddMMyyyy from the same calendar.
        String myFormat = "dd/MM/yyyy";

        String dobInString = formatDate(myFormat);

        dobField.setText(dobInString);

        updateSignUpButton();
    }

    /**
     * Makes a sign up request
     */
    private void attemptSignUp() {
        hideKeyboard();

        // An unticked visible acceptance box stops the attempt silently, with no message shown.
        if (acceptanceCheckBox != null && acceptanceCheckBox.getVisibility() != View.GONE)
        {
            if (!acceptanceCheckBox.isChecked()) {
                return;
            }
        }

        String username = usernameField.getText().toString().trim();
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        String confirmPassword = confirmPasswordField.getText().toString().trim();
        // Stays null when last names are not required, and is then left out of the request.
        String lastName = null;
        boolean isLastNameRequired = getResources().getBoolean(R.bool.op2_sendLastNameField);
        boolean isDobRequired = getResources().getBoolean(R.bool.op2_sendDOBField);

        if (isLastNameRequired) {
            lastName = lastNameField.getText().toString().trim();
            if (isEmptyField(lastName)) {
                return;
            }
        }
        if (isDobRequired) {
            // Only the field's text is checked here; the value sent comes from calendar, which
            // updateDobField keeps in step with that text.
            String dob = dobField.getText().toString().trim();
            if (isEmptyField(dob)) {
                return;
            }
        }
        // return if fields are empty
        if (username.equals("") || email.equals("") || password.equals("") || confirmPassword.equals("")) {
            showMessage(getResources().getString(R.string.op2_SIGNUP_EMPTY_FIELDS_MSG));
            return;
        }

        // return if password and confirmpassword is not same
        if (!password.equals(confirmPassword)) {
            showMessage(getResources().getString(R.string.op2_COMMON_PASSWORD_DOESNT_MATCH));
            return;
        }

        // return if email is invalid
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // Checked with the platform's EMAIL_ADDRESS pattern; on a mismatch the field is focused
        // with its text selected and the keyboard reopened, since hideKeyboard closed it at the
        // start.
        Boolean isEmailValid = emailPattern.matcher(email).matches();
        if (!isEmailValid) {
            showMessage(getResources().getString(R.string.op2_COMMON_INVALID_EMAIL));
            emailField.setSelectAllOnFocus(true);
            emailField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(emailField, InputMethodManager.SHOW_IMPLICIT);

            return;
        }

        // return if password length is less than 6
        if (password.length() < 6) {
            // The length is measured after trimming, so surrounding spaces do not count, and the
            // trimmed value is also what is sent.
            showMessage(getResources().getString(R.string.op2_COMMON_PASSWORD_NOT_VALID));
            return;
        }

        JSONObject jsonData = new JSONObject();
        try {

            String fullName;
            if (isLastNameRequired) {
                // With a last name, the display name joins both parts with one space: first name A
                // and last name B give the name A B.
                fullName = username + " " + lastName;
            } else {
                fullName = username;
            }
            if (isDobRequired) {
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy",
                        Locale.US);
                String formattedDate = sdf.format(calendar.getTime());
                jsonData.put("dateOfBirth", formattedDate);
            }

            jsonData.put("name", fullName);
            if (isLastNameRequired) {
                jsonData.put("firstName", username);
                jsonData.put("lastName", lastName);
            }
            if (acceptanceCheckBox != null && acceptanceCheckBox.getVisibility() != View.GONE)
            {
                jsonData.put("ageConditionAccepted", acceptanceCheckBox.isChecked());
                jsonData.put("interestedInPromotions", promotionCheckBox.isChecked());
            }

            // The email address is sent as userName; the username field's text is used only for
            // the name fields.
            jsonData.put("userName", email);
            jsonData.put("password", password);

        } catch (JSONException e) {
            // A JSON error is only printed, and the request continues with whatever fields were
            // already added.
            e.printStackTrace();
        }
        // A network type below 1 is treated as no connection, and no request is made.
        if (NetworkUtil.getNetworkType(this) < 1) {
            showMessage(getString(R.string.op2_COMMON_INTERNET_NOT_AVAILABLE));

        } else {
            presenter.loginWithAccount(jsonData);
        }
    }

    public void resetFields() {
        // Clears the six text fields only; the calendar and the checkboxes keep their state.
        usernameField.setText("");
        emailField.setText("");
        passwordField.setText("");
        confirmPasswordField.setText("");
        lastNameField.setText("");
        dobField.setText("");
    }

    public IBinder getInputWindowToken() {
        return confirmPasswordField.getWindowToken();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.op2_activity_signup);

        bindViews();
        // The button is styled only when the acceptance box is shown; otherwise it keeps its
        // layout alpha.
        if (acceptanceCheckBox!=null && acceptanceCheckBox.getVisibility() != View.GONE)
        {
           updateSignUpButton();
        }
        if (promotionCheckBox!=null && promotionCheckBox.getVisibility() != View.GONE)
        {
            // A visible promotion box starts ticked.
            promotionCheckBox.setChecked(true);
        }
        signUpButton.setOnClickListener(clickListener);

        String underlined = getString(R.string.op2_FORGOT_SIGNIN_TEXT_REGISTER);
        // The sign-in string is HTML so that it can render underlined; the click listener still
        // closes the screen.
        signInText.setText(Html.fromHtml(underlined));
        signInText.setMovementMethod(LinkMovementMethod.getInstance());
        signInText.setOnClickListener(clickListener);

        if(acceptanceText!=null)
        {
            String underlinedAcceptanceText = getString(R.string.op2_SIGNUP_COLLINS_ACCEPTANCE_MESSAGE);
            acceptanceText.setText(Html.fromHtml(underlinedAcceptanceText));
            acceptanceText.setMovementMethod(LinkMovementMethod.getInstance());
            acceptanceText.setOnClickListener(clickListener);
        }

        if (acceptanceCheckBox!=null && acceptanceCheckBox.getVisibility() != View.GONE)
        {
            acceptanceCheckBox.setOnClickListener(clickListener);
        }

        // Attempt to sign up when enter is released on the confirm password
        // field.
        confirmPasswordField.setOnKeyListener(new EditText.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acts on key release only; the press is not consumed, so one Enter gives a single
                // attempt.
                if ((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event
                        .getAction())) {

                    attemptSignUp();
                    return true;
                }
                return false;
            }
        });

        dobField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                //Open when finger raised
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    showDatePicker();
                }
                // Consuming every touch keeps the field from taking focus or opening the keyboard,
                // so the date can only come from the picker.
                return true; // consume the touch event
            }
        });

        // Registers for INITIALIZE_LOGIN so that onResult can supply the presenter used by the
        // next line and by attemptSignUp.
        AppFacade.getInstance().addListener(
                "INITIALIZE_LOGIN", this);

        presenter.setActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        LoadingDialog.create(this);
    }

    private boolean isEmptyField(String value) {
        if (TextUtils.isEmpty(value)) {
            showMessage(getResources().getString(R.string.op2_SIGNUP_EMPTY_FIELDS_MSG));
            return true;
        }
        return false;
    }

    private void showMessage(String message) {
        AppUtils.showToast(this, message, Toast.LENGTH_LONG);
    }

    private String formatDate(String format) {
        String dob;
        SimpleDateFormat sdf = new SimpleDateFormat(format,
                Locale.US);
        dob = sdf.format(calendar.getTime());
        return dob;
    }
    /**
     * Receives the presenter for this screen.
     *
     * @param annotation presenter object
     */
    @Override
    public void onResult(c.a.a.a.b.e annotation) {
        // Stores the callback argument as the presenter; an argument that is not a LoginView
        // throws ClassCastException.
        presenter = (LoginView) annotation;
    }
}
