/*
 * Callback that receives a title and a path string together.
 */
package com.tordenex.main;

public interface StringPairCallback {
    void onPairReceived(String title, String path);
}
