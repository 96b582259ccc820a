/*
 * Checks the launcher's start-up rules under Robolectric: how the install referrer lookup ends and
 * is recorded, how a pending invite enters the opened URL, the task-root check with its portrait
 * lock, and how long a launch waits for the browser's validation answer. The lookup's outcome is
 * kept in the digicom_referrer_prefs preferences, so a test clears them before starting again to
 * force a fresh lookup.
 */
package com.torvora.digicom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.PlayStore;

/** The install referrer, the start of the activity and the gate before the browser opens. */
public class LaunchRulesTest extends LauncherTestSupport {
    private static final String PLAIN = "https://messenger.example/?twa=1";

    private boolean referrerChecked() {
        return referrerPrefs().getBoolean("referrer_checked", false);
    }

    @Test
    public void referrerFailuresOpenWithoutInviteAndMarkTheCheckDone() throws Exception {
        // No PlayStore is installed yet, so the lookup cannot succeed; the launch must still open
        // the plain URL and store the check as done.
        start(launcher());
        assertEquals(PLAIN, opened());
        assertTrue(referrerChecked());

        // Clearing the preferences forgets the finished check, so the next start looks the
        // referrer up again.
        referrerPrefs().edit().clear().commit();
        PlayStore.install(app, "invite=bob");
        start(launcher());
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // A disconnect reported on the last bound connection stands for a service that dies before
        // answering; the installed invite bob must not reach the URL.
        bound.get(bound.size() - 1).onServiceDisconnected(null);
        assertEquals(PLAIN, opened());
        assertTrue(referrerChecked());

        referrerPrefs().edit().clear().commit();
        start(launcher());
        // The Play Store does not answer: its pending connection is taken off the main looper.
        List<Message> pending = new ArrayList<Message>();
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        // Walks the queue's linked list through its next field and keeps only messages whose
        // callback comes from ShadowInstrumentation, which delivers bound connections.
        for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
            if (m.getCallback() != null && m.getCallback().getClass().getName().contains("ShadowInstrumentation")) pending.add(m);
        }
        // Removal happens after the walk so the walk never follows a message the queue has already
        // unlinked.
        for (Message message : pending) message.getTarget().removeCallbacks(message.getCallback());
        // At 699 ms nothing has opened and the check is not yet stored; one more millisecond
        // reaches the 700 ms limit the test expects, after which the plain URL opens and the check
        // is marked done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(699));
        assertNull(nextOpen());
        assertFalse(referrerChecked());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(PLAIN, nextOpen().getDataString());
        assertTrue(referrerChecked());
    }

    @Test
    public void inviteIsUsedOnceNeverTwiceInAUrlAndLaterStartsOpenAtOnce() throws Exception {
        // Marking the check done skips the referrer lookup, so the stored invite bob is the only
        // source of an invite.
        referrerPrefs().edit().putBoolean("referrer_checked", true).putString("pending_invite", "bob").commit();
        start(launcher());
        assertEquals(PLAIN + "&invite=bob", nextOpen().getDataString());
        // The invite was used up by the first start, so this one opens the plain URL.
        start(launcher());
        assertEquals(PLAIN, nextOpen().getDataString());

        // The shared data URL is opened as given, with its own invite=al, twa=0 and shared=0, plus
        // the staged token; carol is not added, yet the pending invite is still cleared.
        referrerPrefs().edit().putString("pending_invite", "carol").commit();
        start(new Intent(Intent.ACTION_SEND, Uri.parse("https://messenger.example/?twa=0&shared=0&invite=al")));
        String opened = opened();
        assertEquals("https://messenger.example/?twa=0&shared=0&invite=al&sp=" + server.tokens.get(0), opened);
        assertNull(referrerPrefs().getString("pending_invite", null));
    }

    @Test
    public void launcherInstanceOutsideTheTaskRootFinishesAndTheRootLocksToPortrait() {
        // A launcher instance that is not its task root must finish during onCreate.
        ActivityController<LauncherActivity> second = Robolectric.buildActivity(LauncherActivity.class, launcher());
        shadowOf(second.get()).setIsTaskRoot(false);
        assertTrue(second.create().get().isFinishing());

        LauncherActivity root = start(launcher()).get();
        assertFalse(root.isFinishing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, root.getRequestedOrientation());
    }

    @Test
    public void refusedValidationWaitsOnlyForTheSplashStep() throws Exception {
        // The browser refuses validation, so only the splash step holds the launch: five simulated
        // seconds pass with nothing opened, then the URL opens as soon as the ready runnable runs.
        Runnable[] splashReady = launchWithHeldSplash(false, 0, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextOpen());
        splashReady[0].run();
        assertEquals("https://messenger.example/x", nextOpen().getDataString());
    }

    @Test
    public void acceptedValidationWithoutAnAnswerOpensAfter650MillisecondsOnce() throws Exception {
        // The browser accepts but answers only after 5000 ms; once the splash is ready, the launch
        // stops waiting at 650 ms, and idling past the late answer must not open the URL a second
        // time.
        Runnable[] splashReady = launchWithHeldSplash(true, 5000, null);
        splashReady[0].run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(649));
        assertNull(nextOpen());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("https://messenger.example/x", nextOpen().getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(nextOpen());
    }
}
