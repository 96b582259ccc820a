/*
 * Serves custom tabs sessions and answers validation without checking any Digital Asset Links,
 * unlike a real browser; its other calls return fixed replies and do nothing.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * Stand-in for the user's browser (host side, not part of the app): a custom tabs service in its
 * own package, installed into Robolectric's package manager so that the app finds and binds it.
 * It accepts a relationship validation (or refuses it, when installed so) and reports the
 * result to the session's callback after the given delay. The Trusted Web Activity intent that the
 * app launches is recorded by Robolectric.
 */
public class Browser extends CustomTabsService {
    public static final String PACKAGE = "org.example.browser";

    private boolean accepts;
    private long answerAfterMillis;

    public static void install(Application app, boolean accepts, long answerAfterMillis) {
        ComponentName component = new ComponentName(PACKAGE, Browser.class.getName());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForService(component, new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION));
        Intent bind = new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE);
        Browser browser = Robolectric.setupService(Browser.class);
        browser.accepts = accepts;
        browser.answerAfterMillis = answerAfterMillis;
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, browser.onBind(bind));
    }

    @Override protected boolean warmup(long flags) { return true; }
    @Override protected boolean newSession(CustomTabsSessionToken session) { return true; }
    @Override protected boolean mayLaunchUrl(CustomTabsSessionToken session, Uri url, Bundle extras, List<Bundle> others) { return true; }
    @Override protected Bundle extraCommand(String command, Bundle args) { return null; }
    @Override protected boolean updateVisuals(CustomTabsSessionToken session, Bundle bundle) { return false; }
    @Override protected boolean requestPostMessageChannel(CustomTabsSessionToken session, Uri origin) { return false; }
    @Override protected int postMessage(CustomTabsSessionToken session, String message, Bundle extras) { return RESULT_FAILURE_DISALLOWED; }
    @Override protected boolean receiveFile(CustomTabsSessionToken session, Uri uri, int purpose, Bundle extras) { return false; }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken session, final int relation, final Uri origin, final Bundle extras) {
        final CustomTabsCallback callback = session.getCallback();
        // When refusing, it returns false and never calls the callback, so no failed result is
        // delivered.
        if (!accepts || callback == null) return false;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override public void run() {
                callback.onRelationshipValidationResult(relation, origin, true, extras);
            }
        }, answerAfterMillis);
        return true;
    }
}
