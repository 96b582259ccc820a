package com.torvora.digicom;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import n.b_2;

/**
 * Passes every callback to the delegate when one is present. i() also marks navigation ready and
 * tries the gate.
 */
class NavigationForwarder extends b_2 {
    final TrustedLauncher launcher;
    final b_2 delegate;
    final Handler handler;
    final boolean[] navigationReady;
    final Runnable onReady;
    NavigationForwarder(TrustedLauncher launcher, b_2 delegate, Handler handler, boolean[] navigationReady, Runnable onReady) {
        this.launcher = launcher;
        this.delegate = delegate;
        this.handler = handler;
        this.navigationReady = navigationReady;
        this.onReady = onReady;
    }

    @Override public void a(String navigationEvent, Bundle extras) { if (delegate != null) delegate.a(navigationEvent, extras); }
    @Override public Bundle b(String callbackName, Bundle args) { return delegate != null ? delegate.b(callbackName, args) : null; }
    @Override public void e(Bundle args) { if (delegate != null) delegate.e(args); }
    @Override public void g(int navigationEvent, Bundle extras) { if (delegate != null) delegate.g(navigationEvent, extras); }
    @Override public void h(String messageChannel, Bundle extras) { if (delegate != null) delegate.h(messageChannel, extras); }
    @Override public void i(int navigationEvent, Uri url, boolean next, Bundle extras) {
        if (delegate != null) delegate.i(navigationEvent, url, next, extras);
        // Posted rather than run inline, so the flag and gate update on the main looper after the
        // delegate returns.
        handler.post(new MarkReadyTask(this));
    }
}
