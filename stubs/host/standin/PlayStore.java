/*
 * Answers only the install_referrer string and ignores the request bundle, whereas the Play Store
 * also returns click and install timestamps.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

/**
 * Stand-in for the Play Store's install referrer service (host side, not part of the app): the
 * package com.android.vending with the service that the install referrer library binds, answering
 * the referrer string it was installed with.
 */
public class PlayStore extends IGetInstallReferrerService.Stub {
    static final String PACKAGE = "com.android.vending";
    static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    static final String SERVICE = "com.google.android.finsky.externalreferrer.GetInstallReferrerService";

    private final String referrer;

    private PlayStore(String referrer) {
        this.referrer = referrer;
    }

    public static void install(Application app, String referrer) {
        ComponentName component = new ComponentName(PACKAGE, SERVICE);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.setLongVersionCode(80837300);
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setComponent(component),
                component, new PlayStore(referrer));
        // As on Android, the client's own unbinding is not reported to it as a disconnect.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @Override
    public Bundle c(Bundle request) {
        Bundle details = new Bundle();
        details.putString("install_referrer", referrer);
        return details;
    }
}
