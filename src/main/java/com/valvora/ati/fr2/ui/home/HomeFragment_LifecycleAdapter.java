/*
 * Routes lifecycle events to HomeFragment: ON_START calls onMoveToForeground and ON_STOP calls
 * onMoveToBackground on the receiver given at construction. Catch-all dispatches and all other
 * events do nothing.
 */
package com.valvora.ati.fr2.ui.home;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class HomeFragment_LifecycleAdapter implements GeneratedAdapter {

    final HomeFragment mReceiver;
    HomeFragment_LifecycleAdapter(HomeFragment receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                    boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            // With a logger present, the call runs only if the logger approves it, which keeps the
            // same method from running twice for one event.
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
        mReceiver.onMoveToForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
        mReceiver.onMoveToBackground();
            }
            return;
        }
    }
}
