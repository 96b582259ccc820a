package com.google.androidbrowserhelper.trusted;

import W.f_2;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

/**
 * Stand-in for the browser helper library's launcher activity base: opens j() as a Trusted Web
 * Activity through the launcher that e() gives, at once from onCreate when v() allows it.
 */
public abstract class a_2 extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (v()) s();
    }

    protected abstract b_2 e();

    protected Uri j() {
        return getIntent() != null ? getIntent().getData() : null;
    }

    protected boolean v() {
        return true;
    }

    protected void s() {
        e().r(new TrustedWebActivityIntentBuilder(j()), null, new f_2() {
            @Override
            public void a(String customTabPackage, TrustedWebActivityIntentBuilder builder) {}

            // No splash screen to show, so the step is ready at once.
            @Override
            public void b(TrustedWebActivityIntentBuilder builder, CustomTabsSession session, Runnable onReady) {
                onReady.run();
            }
        }, null, null);
    }
}
