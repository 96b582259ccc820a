package W;

import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

/**
 * Stand-in for the browser helper library's splash step: a() is told that the launch of a
 * Trusted Web Activity began, b() gets the runnable that launches it once the step is ready.
 */
public interface f_2 {
    void a(String customTabPackage, TrustedWebActivityIntentBuilder builder);

    void b(TrustedWebActivityIntentBuilder builder, CustomTabsSession session, Runnable onReady);
}
