/*
 * Validates a username and asks LoginViewModel for a password reset, watching its response
 * LiveData for the outcome. Dagger fills the factory in onCreate before the view model is fetched,
 * and the observer is tied to the view's lifecycle. Success opens PasswordRetrievalSuccessActivity
 * and finishes the hosting activity; failures stay on the form with a message.
 */
package com.valvora.ati.fr2.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.valvora.ati.fr2.R;
import com.valvora.ati.fr2.helpers.ProjectViewModelFactory;
import com.valvora.ati.fr2.helpers.Resource;
import com.valvora.ati.fr2.utils.FRApp;

import javax.inject.Inject;

/**
 * Asks for the username and requests a password-reset e-mail; on success shows
 * PasswordRetrievalSuccessActivity.
 */
public class ForgotPasswordFragment extends Fragment {

    @Inject
    ProjectViewModelFactory viewModelFactory;
    private LoginViewModel viewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must come first: the next line reads viewModelFactory, which stays null until
        // then.
        FRApp.getApp().getDiComponent().inject(this);
        // Scoped to this fragment, so the same LoginViewModel is handed back after a configuration
        // change.
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(LoginViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText usernameEditText = view.findViewById(R.id.forgotUsernameEditText);
        TextView message = view.findViewById(R.id.forgotMessage);
        Button submit = view.findViewById(R.id.forgotSubmitButton);
        View progress = view.findViewById(R.id.forgotProgress);

        submit.setOnClickListener(v -> {
            String username = usernameEditText.getText().toString().trim();
            // The check runs on the trimmed text, so "  ab " counts as two characters and is
            // refused with no request.
            if (username.length() < 3) {
                usernameEditText.setError(getString(R.string.input_error));
                return;
            }
            // The spinner shows and submit stays disabled until a result other than LOADING
            // arrives.
            progress.setVisibility(View.VISIBLE);
            submit.setEnabled(false);
            viewModel.forgotPassword(username);
            viewModel.getForgotPasswordResponse().observe(getViewLifecycleOwner(), resource -> {
                // Null and LOADING values leave the spinner and the disabled button as they are.
                if (resource == null || resource.status == Resource.Status.LOADING) {
                    return;
                }
                progress.setVisibility(View.GONE);
                submit.setEnabled(true);
                if (resource.status == Resource.Status.SUCCESS) {
                    Intent intent = new Intent(getActivity(), PasswordRetrievalSuccessActivity.class);
                    // The entered username travels to the success screen under this key.
                    intent.putExtra("EMAIL_PASSWORD_RECOVERY", username);
                    startActivity(intent);
                    // Finishing the host removes the form, so Back from the success screen does
                    // not return to it.
                    requireActivity().finish();
                } else if (resource.statusCode != null && resource.statusCode == 499) {
                    message.setText(resource.message);
                } else {
                    message.setText("We could not reset your password. Please try again.");
                }
            });
        });
    }
}
