package com.google.androidbrowserhelper.trusted.splashscreens;

import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

/**
 * Stand-in for the browser helper library's splash screen strategy: onTwaLaunchInitiated() is told
 * that the launch of a Trusted Web Activity began, configureTwaBuilder() gets the runnable that
 * launches it once the splash screen is ready.
 */
public interface SplashScreenStrategy {
    void onTwaLaunchInitiated(String providerPackage, TrustedWebActivityIntentBuilder builder);

    void configureTwaBuilder(TrustedWebActivityIntentBuilder builder, CustomTabsSession session, Runnable onReadyCallback);
}
