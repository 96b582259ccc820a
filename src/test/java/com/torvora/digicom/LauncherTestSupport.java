package com.torvora.digicom;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.splashscreens.SplashScreenStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Browser;
import standin.Host;
import standin.ShareStageServer;

/** Starts LauncherActivity as Android would, beside the browser and the share-stage server. */
@RunWith(RobolectricTestRunner.class)
public abstract class LauncherTestSupport {
    Application app;
    ShareStageServer server;

    @Before
    public void startHost() throws IOException {
        app = RuntimeEnvironment.getApplication();
        Browser.install(app, true, 0);
        // Port 0 lets the system pick a free port; url() reads the chosen one back.
        server = ShareStageServer.start(0);
        // Tests redirect uploads by changing this property, so it has to be set before any
        // activity starts.
        System.setProperty("digicom.share.url", server.url());
        Robolectric.setupContentProvider(SenderFiles.class, SenderFiles.AUTHORITY);
        // FILES is static, so clearing it here keeps the Uri numbers starting at 0 in every test
        // and stops files from one test reaching the next.
        SenderFiles.FILES.clear();
    }

    @After
    public void stopHost() {
        server.stop();
        // Clearing the property keeps a redirected address from reaching the next test.
        System.clearProperty("digicom.share.url");
    }

    ActivityController<LauncherActivity> start(Intent intent) {
        // Only onCreate is driven; start, resume and the later lifecycle steps are not.
        return Robolectric.buildActivity(LauncherActivity.class, intent).create();
    }

    /** The URL that the browser is asked to open next, or null when it is asked for none. */
    String opened() throws InterruptedException {
        // Waits up to 3000 ms of real time while moving the looper's clock along with it.
        Intent intent = Host.awaitBrowser(3000);
        return intent == null ? null : intent.getDataString();
    }

    /**
     * Unlike opened(), this runs only what is already due on the main looper and does not move the
     * clock, so a test stepping time with idleFor sees exactly what that step released.
     */
    Intent nextOpen() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    SharedPreferences referrerPrefs() {
        return app.getSharedPreferences("digicom_referrer_prefs", 0);
    }

    /** The parts of the last upload, as "name=value" for text and "name=file|type|size" for files. */
    List<String> lastUpload() {
        List<String> parts = new ArrayList<String>();
        // Reads the newest upload; with no upload yet the index is -1 and get throws.
        for (ShareStageServer.Part part : server.uploads.get(server.uploads.size() - 1)) {
            // For example, a 5-byte a.png part gives media=a.png|image/png|5 and a title part
            // gives title=Trip.
            parts.add(part.name + "=" + (part.filename == null ? part.text()
                    : part.filename + "|" + part.contentType + "|" + part.body.length));
        }
        return parts;
    }

    String[] cacheCopies() {
        // Counts the cache files with the prefix that the share tests expect to be deleted once an
        // upload ends.
        return app.getCacheDir().list((dir, name) -> name.startsWith("digicom_share_"));
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    static Intent shareFiles(String type, Uri... uris) {
        // The varargs are copied into an ArrayList because putParcelableArrayListExtra accepts
        // only that type.
        ArrayList<Uri> list = new ArrayList<Uri>(Arrays.asList(uris));
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType(type).putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
    }

    /** Launches through the activity's own launcher; the returned runnable reports the splash step ready. */
    Runnable[] launchWithHeldSplash(boolean browserAccepts, long browserAnswersAfterMillis, CustomTabsCallback callback) throws Exception {
        // The first start opens the plain launch URL; opened() takes that intent out of the way so
        // only the launch below is seen.
        LauncherActivity activity = start(launcher()).get();
        opened();
        // Reinstalling rebinds the browser intent to a new service, so the launch below gets the
        // requested answer and delay.
        Browser.install(app, browserAccepts, browserAnswersAfterMillis);
        // A one-element array lets the anonymous strategy hand the ready runnable back to the
        // caller.
        final Runnable[] splashReady = new Runnable[1];
        // The strategy starts nothing and only keeps the ready runnable, so the launch cannot
        // proceed until the test runs it; if configureTwaBuilder was never called, the slot stays
        // null and running it throws.
        activity.createTwaLauncher().launch(new TrustedWebActivityIntentBuilder(Uri.parse("https://messenger.example/x")), callback, new SplashScreenStrategy() {
            @Override public void onTwaLaunchInitiated(String providerPackage, TrustedWebActivityIntentBuilder builder) {}
            @Override public void configureTwaBuilder(TrustedWebActivityIntentBuilder builder, CustomTabsSession session, Runnable ready) {
                splashReady[0] = ready;
            }
        }, null, null);
        assertNull(nextOpen());
        return splashReady;
    }

    /** A sending app's files: content://digicom.sender/N with an optional display name and type. */
    public static class SenderFiles extends ContentProvider {
        static final String AUTHORITY = "digicom.sender";
        /**
         * Keyed by Uri path such as /0; each value holds the display name, MIME type and content.
         */
        static final Map<String, String[]> FILES = new HashMap<String, String[]>();

        static Uri add(String displayName, String type, String content) {
            // The number is the map size before insertion, so after the clear in startHost the
            // first file is /0, the next /1, and so on.
            Uri uri = Uri.parse("content://" + AUTHORITY + "/" + FILES.size());
            FILES.put(uri.getPath(), new String[] {displayName, type, content});
            return uri;
        }

        @Override public boolean onCreate() { return true; }
        /**
         * An unknown path makes the array lookup throw NullPointerException.
         */
        @Override public String getType(Uri uri) { return FILES.get(uri.getPath())[1]; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only DISPLAY_NAME is offered, whatever projection is asked for; a null name stays
            // null in the row, as the unnamed-file tests need.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {FILES.get(uri.getPath())[0]});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Each open writes the content to a new temp file and returns it read-only, so
                // every read starts from the full content; the file goes away when the JVM exits.
                File file = File.createTempFile("sender", null);
                file.deleteOnExit();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(FILES.get(uri.getPath())[2].getBytes("UTF-8"));
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                // openFile as overridden here declares no checked exception, so the IOException is
                // wrapped.
                throw new IllegalStateException(e);
            }
        }

        /**
         * Writes are refused: insert gives null, and delete and update report 0 rows.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
