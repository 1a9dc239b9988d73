/*
 * Validates an e-mail address and asks LoginViewModel to send the username, showing the result on
 * the same screen. The factory is injected in onCreate before the view model is fetched, and the
 * response LiveData is observed with the view's lifecycle owner. Success, a 499 status with the
 * server's message, or a generic failure text all end in the message view with the form enabled
 * again.
 */
package com.valvora.ati.fr2.ui.login;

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
import com.valvora.ati.fr2.utils.CommonUtils;
import com.valvora.ati.fr2.utils.FRApp;

import javax.inject.Inject;

/**
 * Asks for the account e-mail and requests the username be sent to it.
 */
public class ForgotUserNameFragment extends Fragment {

    @Inject
    ProjectViewModelFactory viewModelFactory;
    private LoginViewModel viewModel;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede the next line, which needs the injected viewModelFactory.
        FRApp.getApp().getDiComponent().inject(this);
        viewModel = ViewModelProviders.of(this, viewModelFactory).get(LoginViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_username, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EditText emailEditText = view.findViewById(R.id.forgotEmailEditText);
        TextView message = view.findViewById(R.id.forgotMessage);
        Button submit = view.findViewById(R.id.forgotSubmitButton);
        View progress = view.findViewById(R.id.forgotProgress);

        submit.setOnClickListener(v -> {
            String email = emailEditText.getText().toString().trim();
            // The trimmed address must pass CommonUtils.isEmailValid; otherwise the field shows an
            // error and no request is sent.
            if (!CommonUtils.isEmailValid(email)) {
                emailEditText.setError("Enter a valid email address");
                return;
            }
            progress.setVisibility(View.VISIBLE);
            submit.setEnabled(false);
            viewModel.forgotUserName(email);
            viewModel.getForgotUserNameResponse().observe(getViewLifecycleOwner(), resource -> {
                // Null and LOADING leave the spinner showing and submit disabled.
                if (resource == null || resource.status == Resource.Status.LOADING) {
                    return;
                }
                progress.setVisibility(View.GONE);
                submit.setEnabled(true);
                // Unlike the password form, success keeps this screen open and only changes the
                // message.
                if (resource.status == Resource.Status.SUCCESS) {
                    message.setText("Check your email for your username.");
                } else if (resource.statusCode != null && resource.statusCode == 499) {
                    message.setText(resource.message);
                } else {
                    message.setText("We could not send your username. Please try again.");
                }
            });
        });
    }
}
