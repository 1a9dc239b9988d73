/*
 * Declares the user-payload, request and online-check calls that WebviewProxy implements.
 */
package com.tordenex.webview;

public interface WebviewBridge {
    public String getUserPayload();

    public void request(String optionsJSON);

    public Boolean isOnline();
}
