/*
 * Wraps a browser callback so each Custom Tabs event still reaches the original delegate. The
 * relationship validation callback doubles as the navigation signal for the launch gate, and its
 * result value is not checked: any outcome marks navigation ready. The flag is set on the
 * handler's thread via MarkReadyTask, which then runs onReady.
 */
package com.torvora.digicom;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.browser.customtabs.CustomTabsCallback;

/**
 * Passes every callback to the delegate when one is present. onRelationshipValidationResult()
 * also marks navigation ready and tries the gate.
 */
class NavigationForwarder extends CustomTabsCallback {
    final TrustedLauncher launcher;
    final CustomTabsCallback delegate;
    final Handler handler;
    final boolean[] navigationReady;
    final Runnable onReady;
    NavigationForwarder(TrustedLauncher launcher, CustomTabsCallback delegate, Handler handler, boolean[] navigationReady, Runnable onReady) {
        this.launcher = launcher;
        this.delegate = delegate;
        this.handler = handler;
        this.navigationReady = navigationReady;
        this.onReady = onReady;
    }

    /**
     * With a null delegate, every event is dropped, and extraCallbackWithResult returns null.
     */
    @Override public void extraCallback(String callbackName, Bundle args) { if (delegate != null) delegate.extraCallback(callbackName, args); }
    @Override public Bundle extraCallbackWithResult(String callbackName, Bundle args) { return delegate != null ? delegate.extraCallbackWithResult(callbackName, args) : null; }
    @Override public void onMessageChannelReady(Bundle extras) { if (delegate != null) delegate.onMessageChannelReady(extras); }
    @Override public void onNavigationEvent(int navigationEvent, Bundle extras) { if (delegate != null) delegate.onNavigationEvent(navigationEvent, extras); }
    @Override public void onPostMessage(String message, Bundle extras) { if (delegate != null) delegate.onPostMessage(message, extras); }
    @Override public void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean result, Bundle extras) {
        if (delegate != null) delegate.onRelationshipValidationResult(relation, requestedOrigin, result, extras);
        // Posting moves the flag write onto the handler's looper, the main one in TrustedLauncher.
        // The origin flag is also set on that looper, so both gate flags change on one thread.
        handler.post(new MarkReadyTask(this));
    }
}
