package com.torvora.digicom;

import W.f_2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.androidbrowserhelper.trusted.b_2;

import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

/**
 * Wraps r()'s callbacks so that the runnable handed to the origin callback runs only after both a
 * navigation signal and origin verification.
 */
class TrustedLauncher extends b_2 {
    final LauncherActivity launcher;
    TrustedLauncher(LauncherActivity launcher, Context appContext, String providerPackage, Integer taskId, TokenStore delegateProvider) {
        super(appContext, providerPackage, taskId, delegateProvider);
        this.launcher = launcher;
    }

    @Override
    public void r(final TrustedWebActivityIntentBuilder request, androidx.browser.customtabs.CustomTabsCallback browserCallback, f_2 callback, Runnable extraCallback, b_3 postMessageSourceRequiredValidation) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // One-element arrays act as shared mutable flags between the wrappers. The gate itself is
        // only run from main-looper posts.
        final boolean[] fired = new boolean[] { false };
        final boolean[] navigationReady = new boolean[] { false };
        final boolean[] originVerified = new boolean[] { false };
        final Runnable[] pendingRunnable = new Runnable[] { null };
        final Runnable gated = new GatedRunnable(this, fired, navigationReady, originVerified, pendingRunnable);

        androidx.browser.customtabs.CustomTabsCallback wrappedBrowserCallback = new NavigationForwarder(this, browserCallback, handler, navigationReady, gated);

        f_2 wrappedCallback = null;
        // Without a callback no runnable is ever stored, so the gate never runs an action.
        if (callback != null) {
            wrappedCallback = new OriginVerifyingCallback(this, callback, pendingRunnable, navigationReady, handler, gated, originVerified);
        }

        super.r(request, wrappedBrowserCallback, wrappedCallback, extraCallback, postMessageSourceRequiredValidation);
    }
}
