package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy;

/**
 * Stand-in for the browser helper library's launcher activity base: opens getLaunchingUrl() as a
 * Trusted Web Activity through the launcher that createTwaLauncher() gives, at once from onCreate
 * when shouldLaunchImmediately() allows it.
 */
public abstract class LauncherActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (shouldLaunchImmediately()) launchTwa();
    }

    protected abstract TwaLauncher createTwaLauncher();

    /**
     * Only the intent's data is read here, giving null when there is none; the library's activity
     * falls back to the default URL from its manifest metadata.
     */
    protected Uri getLaunchingUrl() {
        return getIntent() != null ? getIntent().getData() : null;
    }

    protected boolean shouldLaunchImmediately() {
        return true;
    }

    protected void launchTwa() {
        createTwaLauncher().launch(new TrustedWebActivityIntentBuilder(getLaunchingUrl()), null, new SplashScreenStrategy() {
            @Override
            public void onTwaLaunchInitiated(String providerPackage, TrustedWebActivityIntentBuilder builder) {}

            // No splash screen to show, so the step is ready at once.
            @Override
            public void configureTwaBuilder(TrustedWebActivityIntentBuilder builder, CustomTabsSession session, Runnable onReadyCallback) {
                onReadyCallback.run();
            }
        }, null, null);
    }
}
