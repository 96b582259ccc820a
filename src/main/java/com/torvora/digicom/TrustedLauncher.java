/*
 * Intercepts each launch to build fresh gate state: three one-element flag arrays and a holder for
 * the ready callback. GatedRunnable, NavigationForwarder and OriginVerifyingCallback share this
 * state. Each launch call creates new arrays, so flags set during an earlier launch do not count
 * toward a later one. The wrapped callbacks are then handed to the base launch.
 */
package com.torvora.digicom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.androidbrowserhelper.trusted.TwaLauncher;
import com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

/**
 * Wraps launch()'s callbacks so that the runnable handed to the origin callback runs only after both a
 * navigation signal and origin verification.
 */
class TrustedLauncher extends TwaLauncher {
    final LauncherActivity launcher;
    TrustedLauncher(LauncherActivity launcher, Context context, String providerPackage, Integer sessionId, TokenStore tokenStore) {
        super(context, providerPackage, sessionId, tokenStore);
        this.launcher = launcher;
    }

    @Override
    public void launch(final TrustedWebActivityIntentBuilder builder, CustomTabsCallback browserCallback, SplashScreenStrategy callback, Runnable completionCallback, FallbackStrategy fallbackStrategy) {
        final Handler handler = new Handler(Looper.getMainLooper());
        // One-element arrays let the helper classes share mutable booleans; most writes to them
        // are posted to the main-looper handler created here.
        final boolean[] fired = new boolean[] { false };
        final boolean[] navigationReady = new boolean[] { false };
        final boolean[] originVerified = new boolean[] { false };
        final Runnable[] pendingRunnable = new Runnable[] { null };
        final Runnable gated = new GatedRunnable(this, fired, navigationReady, originVerified, pendingRunnable);

        CustomTabsCallback wrappedBrowserCallback = new NavigationForwarder(this, browserCallback, handler, navigationReady, gated);

        // With a null splash strategy no wrapper is made and pendingRunnable stays null, so
        // GatedRunnable runs no action for this launch.
        SplashScreenStrategy wrappedCallback = null;
        if (callback != null) {
            wrappedCallback = new OriginVerifyingCallback(this, callback, pendingRunnable, navigationReady, handler, gated, originVerified);
        }

        super.launch(builder, wrappedBrowserCallback, wrappedCallback, completionCallback, fallbackStrategy);
    }
}
