/*
 * Wraps the platform fingerprint sensor and turns its callbacks into named events for observers.
 * startListening begins a request only when hardware and enrolled fingerprints exist, and keeps
 * the CancellationSignal that cancelAuthentication later uses to stop it. Each system callback
 * builds a NamedPayload whose name string the listener matches on. dispatchEvent passes that
 * payload to the registered Observers through the inner Observable, so observers should be added
 * before listening starts.
 */
package com.tordenex.login;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;
import app.events.NamedPayload;

import java.util.Observable;
import java.util.Observer;

/**
 * A wrapper class for fingerprint APIs.
 */
public class FingerprintAuthHandler extends FingerprintManager.AuthenticationCallback {

    private final FingerprintManager fingerprintManager;
    private CancellationSignal cancellationSignal;
    private EventObservable eventObservable;



    public FingerprintAuthHandler(FingerprintManager fingerprintManager,
                                           ImageView fingerprintIcon,TextView fingerprintStatus) {
        this.fingerprintManager = fingerprintManager;
        eventObservable=new EventObservable();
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
            // Clearing the field makes repeated calls, such as from both onPause and onDestroy, do
            // nothing.
            cancellationSignal = null;
        }
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Only the lockout code gets its own event; every other error code, cancellation included,
        // is reported as fingerprintOperationCancelled with the system text as payload.
        if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_LOCKOUT) {
            dispatchEvent(new NamedPayload("notifyFingerprintErrorLockOut",errString));
        } else {
            dispatchEvent(new NamedPayload("fingerprintOperationCancelled", errString));
        }
    }

    @Override
    public void onAuthenticationFailed() {
        dispatchEvent(new NamedPayload("notifyAuthenticationFailedError"));
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        dispatchEvent(new NamedPayload("notifyAuthenticationHelpError",helpString));
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {

        dispatchEvent(new NamedPayload("fragmentFingerprintAuthenticated"));
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAvailable()) {
            return;
        }

        // A fresh signal per attempt, kept so cancelAuthentication can stop this exact request;
        // the crypto object may be null for a plain match.
        cancellationSignal = new CancellationSignal();

        fingerprintManager
                .authenticate(cryptoObject, cancellationSignal, 0 /* flags */, this, null);
    }


    public synchronized void removeObserver(Observer observer)
    {
        eventObservable.deleteObserver(observer);
    }
    public void addObserver(Observer observer)
    {
        eventObservable.addObserver(observer);
    }

    public synchronized void dispatchEvent(NamedPayload e)
    {
        // notifyObservers does nothing unless the changed flag is set, so setChanged must come
        // first; any observer exception is printed and swallowed so the callback returns normally.
        try {
            eventObservable.setChanged();
            eventObservable.notifyObservers(e);
            eventObservable.clearChanged();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Re-declares setChanged and clearChanged as public, since the protected originals in
     * java.util.Observable cannot be called from the enclosing class.
     */
    class EventObservable extends Observable
    {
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
