/*
 * Shows the credential-help panel with forgot-username and forgot-password buttons. Each button
 * opens CredsRetrievalActivity with a CREDS_RETRIEVAL_OPTIONS value that selects which recovery to
 * run. It then replaces this panel in the activity's loginContainer with LoginFragment under
 * LoginActivity.FRAGMENT_TAG, so the login form is showing when the user returns. The needHelp
 * label is restyled once the view exists.
 */
package com.valvora.ati.fr2.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.valvora.ati.fr2.R;

import java.util.Objects;

public class LoginCredentialRetrievalFragment extends Fragment {


    public LoginCredentialRetrievalFragment() {

    }

    /**
     * No arguments are passed; the bundle is empty.
     */
    public static LoginCredentialRetrievalFragment newInstance() {
        LoginCredentialRetrievalFragment fragment = new LoginCredentialRetrievalFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_credential_retrieval, container, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The buttons are looked up through the activity, which finds them only because this
        // fragment's view is attached by now.
        handleForgotUsername();
        handleForgotPassword();

        // Shrink the text after the first 12 characters of the "Need Help?" label
        View view = getView();
        // onCreateView always returns an inflated view, so getView should be non-null here.
        // requireNonNull fails fast if it is not.
        Objects.requireNonNull(view);
        TextView needHelp = view.findViewById(R.id.needHelp);
        Spannable s_needHelpText = new SpannableString(needHelp.getText());
        // Text from index 12 to the end is drawn at 60% size. For example, a 30-character label
        // shrinks characters 12 to 29. The label must have at least 12 characters, or setSpan
        // throws IndexOutOfBoundsException.
        s_needHelpText.setSpan(new RelativeSizeSpan(0.6f), 12, s_needHelpText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        needHelp.setText(s_needHelpText);

    }

    private void handleForgotPassword() {
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        Button forgotPasswordButton = activity.findViewById(R.id.forgot_password);
        forgotPasswordButton.setOnClickListener(view -> {
            Intent credsRetrievalIntent = new Intent(getActivity(), CredsRetrievalActivity.class);
            credsRetrievalIntent.putExtra("CREDS_RETRIEVAL_OPTION", CredsRetrievalActivity.CREDS_RETRIEVAL_OPTIONS.RECOVER_PASSWORD);
            startActivity(credsRetrievalIntent);
            // After the recovery screen is launched, this panel is replaced by the login form.
            showLoginFragment();

        });
    }

    private void handleForgotUsername() {
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        Button forgotUsernameButton = activity.findViewById(R.id.forgot_username);
        forgotUsernameButton.setOnClickListener(view -> {
            Intent credsRetrievalIntent = new Intent(getActivity(), CredsRetrievalActivity.class);
            credsRetrievalIntent.putExtra("CREDS_RETRIEVAL_OPTION", CredsRetrievalActivity.CREDS_RETRIEVAL_OPTIONS.RECOVER_USERNAME);
            startActivity(credsRetrievalIntent);
            showLoginFragment();

        });
    }

    /**
     * Uses commit rather than commitNow, so the replacement runs asynchronously after this click
     * handler returns.
     */
    private void showLoginFragment() {
        FragmentActivity activity = getActivity();
        Objects.requireNonNull(activity);
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        Fragment loginFragment = LoginFragment.newInstance();
        ft.replace(R.id.loginContainer, loginFragment, LoginActivity.FRAGMENT_TAG);
        ft.commit();
    }

}
