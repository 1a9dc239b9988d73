/*
 * Wraps the platform fingerprint sensor like FingerprintAuthHandler, but reports only two
 * outcomes. A successful match and a rejected finger each become a NamedPayload event sent to the
 * observers, while errors and help messages are dropped. startListening starts a request only when
 * hardware and enrolled fingerprints exist, and keeps its CancellationSignal for
 * cancelAuthentication.
 */
package com.tordenex.login;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import app.events.NamedPayload;

import java.util.Observable;
import java.util.Observer;

/**
 * A wrapper class for fingerprint APIs.
 */
public class SimpleFingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {

    private final FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    private SimpleEventObservable eventObservable;


    public SimpleFingerprintAuthHandler(Context context, FingerprintManager fingerprintManager) {
        this.fingerprintManager = fingerprintManager;
        eventObservable = new SimpleEventObservable();
    }

    /**
     * Returns true if the device has fingerprint hardware and enrolled fingerprints
     */
    public boolean isFingerprintAvailable() {
        return fingerprintManager.isHardwareDetected()
                && fingerprintManager.hasEnrolledFingerprints();
    }

    public void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            // Nulling the signal makes a second cancel do nothing.
            cancellationSignal = null;
        }
    }

    /**
     * Errors, including the lockout and cancellation codes, produce no event, so observers learn
     * only of success or a rejected finger.
     */
    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
    }

    @Override
    public void onAuthenticationFailed() {
        dispatchEvent(new NamedPayload("fingerprintAuthenticationFailed"));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpStr) {
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

        dispatchEvent(new NamedPayload("fingerprintAuthenticated"));
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAvailable()) {
            return;
        }

        // A new signal per request, kept so cancelAuthentication stops this one.
        cancellationSignal = new CancellationSignal();
        fingerprintManager
                .authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
    }


    public synchronized void removeObserver(Observer observer) {
        eventObservable.deleteObserver(observer);
    }


    public void addObserver(Observer observer) {
        eventObservable.addObserver(observer);
    }


    public synchronized void dispatchEvent(NamedPayload e) {
        try {
            // The changed flag must be set or notifyObservers skips the observers; exceptions from
            // an observer are printed and not rethrown.
            eventObservable.setChanged();
            eventObservable.notifyObservers(e);
            eventObservable.clearChanged();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Exposes the protected setChanged and clearChanged of java.util.Observable as public so the
     * enclosing class can call them.
     */
    class SimpleEventObservable extends Observable {
        @Override
        public void clearChanged() {
            super.clearChanged();
        }

        @Override
        public void setChanged() {
            super.setChanged();
        }
    }


}
