/*
 * Wraps a splash screen strategy so the launch's ready callback is held back instead of passed on.
 * configureTwaBuilder stores that callback for the gate, starts a relationship check and a URL
 * warm-up on the session, and hands the delegate a substitute callback. When the delegate calls
 * the substitute, origin verification is marked on the handler and the gate is tried. The stored
 * callback therefore runs only through GatedRunnable.
 */
package com.torvora.digicom;

import android.net.Uri;
import android.os.Handler;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy;

class OriginVerifyingCallback implements SplashScreenStrategy {
    final TrustedLauncher launcher;
    final SplashScreenStrategy delegate;
    final Runnable[] pendingRunnable;
    final boolean[] navigationReady;
    final Handler handler;
    final Runnable gated;
    final boolean[] originVerified;
    OriginVerifyingCallback(TrustedLauncher launcher, SplashScreenStrategy delegate, Runnable[] pendingRunnable, boolean[] navigationReady, Handler handler, Runnable gated, boolean[] originVerified) {
        this.launcher = launcher;
        this.delegate = delegate;
        this.pendingRunnable = pendingRunnable;
        this.navigationReady = navigationReady;
        this.handler = handler;
        this.gated = gated;
        this.originVerified = originVerified;
    }

    @Override
    public void onTwaLaunchInitiated(String providerPackage, TrustedWebActivityIntentBuilder builder) {
        delegate.onTwaLaunchInitiated(providerPackage, builder);
    }

    @Override
    public void configureTwaBuilder(final TrustedWebActivityIntentBuilder builder, CustomTabsSession session, final Runnable onReadyCallback) {
        // Stored in the array that GatedRunnable reads as its action; until this runs, the gate
        // has nothing to run.
        pendingRunnable[0] = onReadyCallback;

        boolean sourceOriginAccepted = false;
        try {
            if (session != null) {
                // The boolean returned here, not the later validation callback, picks the
                // readiness path below.
                sourceOriginAccepted = session.validateRelationship(CustomTabsService.RELATION_HANDLE_ALL_URLS, Uri.parse("https://messenger.example"), null);
                session.mayLaunchUrl(builder.getUri(), null, null);
            }
        } catch (Exception ignored) {
            sourceOriginAccepted = false;
        }

        // With no session, or if validation throws or returns false, navigation is ready at once. If
        // it returns true, readiness waits 650 ms and then tries the gate.
        if (!sourceOriginAccepted) {
            navigationReady[0] = true;
        } else {
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    navigationReady[0] = true;
                    gated.run();
                }
            }, 650);
        }

        // The delegate gets a substitute, so onReadyCallback never reaches it. The substitute
        // posts to the handler, so originVerified changes on the same thread as the navigation
        // flag.
        delegate.configureTwaBuilder(builder, session, new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override public void run() {
                        originVerified[0] = true;
                        gated.run();
                    }
                });
            }
        });
    }
}
