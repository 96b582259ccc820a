package com.google.androidbrowserhelper.trusted;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TokenStore;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy;

import java.util.List;

/**
 * Stand-in for the browser helper library's Trusted Web Activity launcher: binds the browser's
 * custom tabs service, opens a session with the given callback and launches the built intent
 * once the splash step hands the launch back.
 */
public class TwaLauncher {
    /** Stand-in for the library's fallback when no browser can open a Trusted Web Activity; nothing calls it. */
    public interface FallbackStrategy {}

    private final Context context;
    private final String providerPackage;

    /**
     * This stub ignores sessionId and tokenStore; the library's launcher opens its session with
     * that id and records the verified browser in the token store.
     */
    public TwaLauncher(Context context, String providerPackage, Integer sessionId, TokenStore tokenStore) {
        this.context = context;
        this.providerPackage = providerPackage;
    }

    /**
     * fallbackStrategy is ignored here, unlike the library, which uses it when no browser can open
     * a Trusted Web Activity.
     */
    public void launch(final TrustedWebActivityIntentBuilder builder, final CustomTabsCallback callback, final SplashScreenStrategy splash,
            final Runnable completion, FallbackStrategy fallbackStrategy) {
        String browser = providerPackage != null ? providerPackage : findBrowser();
        if (splash != null) splash.onTwaLaunchInitiated(browser, builder);
        CustomTabsClient.bindCustomTabsService(context, browser, new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
                // No session id: browser 1.3.0 would make it a PendingIntent without a mutability
                // flag, which Android 12 and later refuse at this target SDK.
                final CustomTabsSession session = client.newSession(callback);
                Runnable launch = new Runnable() {
                    @Override
                    public void run() {
                        builder.build(session).launchTrustedWebActivity(context);
                    }
                };
                if (splash != null) {
                    splash.configureTwaBuilder(builder, session, launch);
                } else {
                    launch.run();
                }
                if (completion != null) completion.run();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {}
        });
    }

    private String findBrowser() {
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION), 0);
        return services.isEmpty() ? null : services.get(0).serviceInfo.packageName;
    }
}
