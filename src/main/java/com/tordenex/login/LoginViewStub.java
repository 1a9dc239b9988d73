/*
 * Takes an Activity and ignores it; onStart does nothing.
 */
package com.tordenex.login;

import android.app.Activity;

public class LoginViewStub {

    public LoginViewStub(Activity activity){
    }
    public void onStart() {
    }
}
