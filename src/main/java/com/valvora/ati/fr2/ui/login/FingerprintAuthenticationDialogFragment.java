/*
 * Runs a fingerprint prompt and reports its outcome to the hosting LoginActivity at most once.
 * Listening starts in onResume and is cancelled in onPause and on dismiss through the shared
 * cancellationSignal. A recognised finger dismisses the dialog and passes the CryptoObject given
 * to setCryptoObject to onVerified(true, ...). Missing hardware, no enrolled finger, a non-cancel
 * error or the Cancel button dismiss it and call onAuthenticateErrorFromFingerprint. The reported
 * flag keeps a late callback from reporting a second time.
 */
package com.valvora.ati.fr2.ui.login;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valvora.ati.fr2.R;

/**
 * Asks for a fingerprint to remember the login. A recognised finger is reported to LoginActivity
 * with the authorised CryptoObject; an error or Cancel continues without remembering.
 */
public class FingerprintAuthenticationDialogFragment extends DialogFragment {

    public enum Stage {
        FINGERPRINT
    }

    private FingerprintManager.CryptoObject cryptoObject;
    private Stage stage = Stage.FINGERPRINT;
    private CancellationSignal cancellationSignal;
    /**
     * Set by the first report, success or error; later callbacks and Cancel presses then return
     * without doing anything.
     */
    private boolean reported;

    public FingerprintAuthenticationDialogFragment() {
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps cryptoObject, stage and reported across a configuration
        // change instead of resetting them.
        setRetainInstance(true);
        // Back and outside touches do not close the dialog, so the user leaves it through Cancel
        // or a fingerprint result.
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Sign in with fingerprint");
        View view = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        Button cancelButton = view.findViewById(R.id.fingerprint_cancel_button);
        cancelButton.setOnClickListener(v -> reportError());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPause: each resume starts a new authentication after the pause cancelled
        // the previous one.
        if (stage == Stage.FINGERPRINT) {
            startListening();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopListening();
    }

    private void startListening() {
        FingerprintManager fingerprintManager = getActivity().getSystemService(FingerprintManager.class);
        // Without usable hardware or an enrolled finger the login goes on without remembering, the
        // same as pressing Cancel.
        if (fingerprintManager == null || !fingerprintManager.isHardwareDetected() || !fingerprintManager.hasEnrolledFingerprints()) {
            reportError();
            return;
        }
        // A new signal for each attempt, because a signal stays cancelled once cancel has been
        // called.
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                if (reported) {
                    return;
                }
                reported = true;
                LoginActivity activity = (LoginActivity) getActivity();
                // The activity is read before dismissing and called after, so the dialog is
                // already closing when LoginActivity acts on the result.
                dismissAllowingStateLoss();
                activity.onVerified(true, cryptoObject);
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that was read but not matched leaves the prompt listening; only the
                // status text changes.
                setStatus("Fingerprint not recognized. Try again.");
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                setStatus(helpString);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // Our own cancel (on pause) is not an error the user should act on.
                if (errorCode != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    reportError();
                }
            }
        }, null);
    }

    private void stopListening() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    private void setStatus(CharSequence text) {
        View view = getView();
        if (view != null) {
            ((TextView) view.findViewById(R.id.fingerprint_status)).setText(text);
        }
    }

    private void reportError() {
        if (reported) {
            return;
        }
        reported = true;
        // Cancelling here leads to a FINGERPRINT_ERROR_CANCELED callback, which the error handler
        // skips and reported would block anyway.
        stopListening();
        LoginActivity activity = (LoginActivity) getActivity();
        dismissAllowingStateLoss();
        activity.onAuthenticateErrorFromFingerprint();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        stopListening();
    }
}
