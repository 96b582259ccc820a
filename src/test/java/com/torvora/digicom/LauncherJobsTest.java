/*
 * Covers one end-to-end path per launcher job: a first start that reads the referrer, a text
 * share, a file share, intents that arrive while the activity is running, and the browser
 * handshake before the launch. Each test drives LauncherActivity through LauncherTestSupport, then
 * checks the browser intent, the parts the share-stage server received and any cache copies left
 * behind.
 */
package com.torvora.digicom;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import standin.Browser;
import standin.Host;
import standin.PlayStore;

/** One test for each job of the launcher. */
public class LauncherJobsTest extends LauncherTestSupport {
    @Test
    public void firstLauncherStartOpensTheWebAppWithTheReferrerInvite() throws Exception {
        // The invite value %40%40bob is expected to arrive as plain bob, with its encoded @ signs
        // and the utm pair dropped.
        PlayStore.install(app, "invite=%40%40bob&utm=x");
        start(launcher());
        Intent browser = Host.awaitBrowser(3000);
        assertEquals("https://messenger.example/?twa=1&invite=bob", browser.getDataString());
        assertEquals(Browser.PACKAGE, browser.getPackage());
        assertTrue(referrerPrefs().getBoolean("referrer_checked", false));
    }

    @Test
    public void sharedTextIsStagedAndOpensWithItsToken() throws Exception {
        // The subject becomes the title part, the link inside the text is also sent as its own url
        // part, and the token the server handed out appears as sp.
        start(share("Look https://example.org/a now").putExtra(Intent.EXTRA_SUBJECT, "Trip"));
        String opened = opened();
        assertEquals("https://messenger.example/?twa=1&shared=1&sp=" + server.tokens.get(0), opened);
        assertEquals(asList("title=Trip", "text=Look https://example.org/a now", "url=https://example.org/a"), lastUpload());
    }

    @Test
    public void sharedFilesAreSentAsMediaAndTheirCopiesDeleted() throws Exception {
        // Two sender files with 5 and 3 bytes of content; the server must see the same names,
        // types and sizes, and no digicom_share_ copy may stay in the cache.
        start(shareFiles("image/*", SenderFiles.add("a.png", "image/png", "12345"),
                SenderFiles.add("notes.pdf", "application/pdf", "abc")));
        String opened = opened();
        assertEquals("https://messenger.example/?twa=1&shared=1&sp=" + server.tokens.get(0), opened);
        assertEquals(asList("media=a.png|image/png|5", "media=notes.pdf|application/pdf|3"), lastUpload());
        assertEquals(0, cacheCopies().length);
    }

    @Test
    public void newIntentsOpenAViewedUrlUploadANewShareAndIgnoreTheRest() throws Exception {
        ActivityController<LauncherActivity> controller = start(launcher());
        assertEquals("https://messenger.example/?twa=1", opened());
        // A VIEW intent for the web app's own origin opens that path with twa=1 added.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/chat/42")));
        assertEquals("https://messenger.example/chat/42?twa=1", opened());
        controller.newIntent(share("again"));
        String opened = opened();
        assertEquals("https://messenger.example/?twa=1&shared=1&sp=" + server.tokens.get(0), opened);
        // A socket with a backlog of 1 that never accepts leaves the upload unanswered; after 12
        // simulated seconds the share opens without a token.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("digicom.share.url", "http://127.0.0.1:" + silent.getLocalPort() + "/");
            controller.newIntent(share("unanswered"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
            assertEquals("https://messenger.example/?twa=1&shared=1", nextOpen().getDataString());
        }
        // A VIEW intent with no data and a repeated launcher intent must both open nothing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        controller.newIntent(launcher());
        assertNull(nextOpen());
    }

    @Test
    public void browserLaunchWaitsForTheSplashStepAndNavigationAndPassesCallbacksOn() throws Exception {
        final List<String> forwarded = new ArrayList<String>();
        // The browser accepts and answers at once, so the validation result reaches the caller's
        // callback before the splash is ready; the URL then opens once, when the splash step
        // reports ready.
        Runnable[] splashReady = launchWithHeldSplash(true, 0, new CustomTabsCallback() {
            @Override public void onRelationshipValidationResult(int relation, Uri origin, boolean result, Bundle extras) {
                forwarded.add(relation + " " + origin + " " + result);
            }
        });
        assertEquals(asList("2 https://messenger.example true"), forwarded);
        splashReady[0].run();
        assertEquals("https://messenger.example/x", nextOpen().getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(nextOpen());
    }
}
