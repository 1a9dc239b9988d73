/*
 * Shows a fixed message that password-reset instructions were emailed and sends the user back to
 * LoginActivity.
 */
package com.valvora.ati.fr2.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valvora.ati.fr2.R;

public class PasswordRetrievalSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_retrieval_success);

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            bundle.getString("EMAIL_PASSWORD_RECOVERY");
        }

        TextView messageTV = findViewById(R.id.success_desc);
        messageTV.setText("Check your email for instructions on how to reset your password.");
    }

    /**
     * Its public, View-taking signature fits a layout android:onClick handler.
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing LoginActivity in the task and closes the
     * activities above it, and finish() removes this screen.
     */
    public void signInAgain(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
