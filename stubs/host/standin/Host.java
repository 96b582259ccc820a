/*
 * The main looper runs only while awaitBrowser polls, unlike a device's, which runs all the time.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The device around the app under Robolectric (host side, not part of the app): runs the main
 * looper, moving Robolectric's clock along with real time, as a phone would.
 */
public final class Host {
    private Host() {}

    /**
     * Returns the next intent that the app asked the browser to open, waiting at most maxMillis of
     * real time; null when none came.
     */
    public static Intent awaitBrowser(long maxMillis) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + maxMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (opened != null || System.currentTimeMillis() >= end) return opened;
            Thread.sleep(5);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }
}
