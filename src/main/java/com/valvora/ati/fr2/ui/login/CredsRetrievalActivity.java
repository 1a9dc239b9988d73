/*
 * Shows one of two credential-recovery fragments inside this activity, chosen from the serialized
 * CREDS_RETRIEVAL_OPTION extra, and sets the matching title; Up finishes the activity.
 */
package com.valvora.ati.fr2.ui.login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.valvora.ati.fr2.R;

/**
 * Hosts the forgot-username or forgot-password form, as chosen by the CREDS_RETRIEVAL_OPTION
 * extra. Up and Back close it.
 */
public class CredsRetrievalActivity extends AppCompatActivity {

    /**
     * Passed as the serialized value of the CREDS_RETRIEVAL_OPTION extra.
     */
    public enum CREDS_RETRIEVAL_OPTIONS {
        RECOVER_USERNAME, RECOVER_PASSWORD
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_creds_retrieval);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the fragment manager restores the fragment it already holds, so the
        // fragment is placed only on first creation.
        if (savedInstanceState == null) {
            CREDS_RETRIEVAL_OPTIONS option = (CREDS_RETRIEVAL_OPTIONS) getIntent().getSerializableExtra("CREDS_RETRIEVAL_OPTION");
            // Anything other than RECOVER_PASSWORD, including a missing extra read as null, gets
            // the username form.
            Fragment fragment = option == CREDS_RETRIEVAL_OPTIONS.RECOVER_PASSWORD ? new ForgotPasswordFragment() : new ForgotUserNameFragment();
            setTitle(option == CREDS_RETRIEVAL_OPTIONS.RECOVER_PASSWORD ? "Forgot Password" : "Forgot Username");
            getSupportFragmentManager().beginTransaction().replace(R.id.credsContainer, fragment).commitNow();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
