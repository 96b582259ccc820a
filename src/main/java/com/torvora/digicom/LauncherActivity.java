/*
 * Holds back the trusted web activity launch until a share upload or an install-referrer lookup
 * has finished. On a share intent, onCreate copies the shared text, subject and files into the
 * cache and rewrites the intent into a plain VIEW; uploadShare then sends the share off the main
 * thread. Otherwise, the first cold start queries the install referrer. Both paths end in
 * launchOnce, each backed by a timeout. getLaunchingUrl() then builds the final Uri from
 * sharedLaunch, stageToken and a stored invite. The sharing flag and the referrer_checked
 * preference decide whether the base class launches at once.
 */
package com.torvora.digicom;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import com.google.androidbrowserhelper.trusted.SessionStore;
import com.google.androidbrowserhelper.trusted.SharedPreferencesTokenStore;
import com.google.androidbrowserhelper.trusted.TwaLauncher;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Launcher that turns a share intent into a staged upload and adds the returned token, a stored
 * install-referrer invite and a twa flag to the Uri built in getLaunchingUrl().
 */
public class LauncherActivity extends com.google.androidbrowserhelper.trusted.LauncherActivity {
    private static final int backgroundColor = Color.parseColor("#070B0E");
    /**
     * Set by launchOnce so launchTwa() runs at most once; onNewIntent clears it for a new launch.
     */
    private boolean launched = false;
    /**
     * True while a share upload is pending; shouldLaunchImmediately() is false for that time, and
     * UploadResultApplier or the upload timeout clears it.
     */
    boolean sharing = false;
    /**
     * Marks a launch that began from a share. Unlike sharing, it stays true after the upload, so
     * getLaunchingUrl() still adds shared and sp. A VIEW in onNewIntent clears it.
     */
    private boolean sharedLaunch = false;
    /**
     * Token from the upload endpoint; getLaunchingUrl() adds it as sp only on shared launches. It
     * stays null when the upload fails or times out.
     */
    String stageToken = null;

    /**
     * A cache copy of one shared item, with the name and MIME type sent in its multipart part.
     * ShareUploader deletes the file once the upload ends.
     */
    static class SharedFile {
        final File file;
        final String displayName;
        final String mimeType;

        SharedFile(File file, String displayName, String mimeType) {
            this.file = file;
            this.displayName = displayName;
            this.mimeType = mimeType;
        }
    }

    private boolean isShareIntent(Intent intent) {
        if (intent == null) return false;
        String action = intent.getAction();
        return Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action);
    }

    /**
     * Returns the first non-blank value, trimmed, in this order: EXTRA_TEXT, EXTRA_HTML_TEXT, the
     * intent data Uri, then each ClipData item's text or http(s) Uri. Null means nothing was found
     * or reading an extra threw.
     */
    private String extractSharedText(Intent intent) {
        if (intent == null) return null;
        try {
            CharSequence extra = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            if (extra != null && extra.length() > 0) {
                String value = extra.toString().trim();
                if (!value.isEmpty()) return value;
            }

            String html = intent.getStringExtra(Intent.EXTRA_HTML_TEXT);
            if (html != null && !html.trim().isEmpty()) return html.trim();

            Uri data = intent.getData();
            if (data != null) {
                String value = data.toString().trim();
                if (!value.isEmpty()) return value;
            }

            android.content.ClipData clipData = intent.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    android.content.ClipData.Item item = clipData.getItemAt(i);
                    if (item == null) continue;
                    CharSequence text = item.getText();
                    if (text != null && text.length() > 0) {
                        String value = text.toString().trim();
                        if (!value.isEmpty()) return value;
                    }
                    // ClipData Uris count as text only for http and https; content and file Uris
                    // are left to collectSharedFiles.
                    Uri uri = item.getUri();
                    if (uri != null) {
                        String scheme = uri.getScheme();
                        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                            return uri.toString().trim();
                        }
                    }
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Subject wins over title. A subject made only of spaces falls through to the title.
     */
    private String extractSharedSubject(Intent intent) {
        if (intent == null) return null;
        try {
            CharSequence subject = intent.getCharSequenceExtra(Intent.EXTRA_SUBJECT);
            if (subject != null && !subject.toString().trim().isEmpty()) {
                return subject.toString().trim();
            }
            CharSequence title = intent.getCharSequenceExtra(Intent.EXTRA_TITLE);
            // Unlike a subject, a title made only of spaces returns an empty string, which
            // ShareUploader then drops as blank.
            if (title != null && title.length() > 0) {
                return title.toString().trim();
            }
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * content Uris pass as they are; file Uris pass only when they point outside this app's data
     * dir.
     */
    private boolean isContentOrFileUri(Uri uri) {
        if (uri == null) return false;
        String scheme = uri.getScheme();
        if ("content".equalsIgnoreCase(scheme)) return true;
        return "file".equalsIgnoreCase(scheme) && !isInsideAppDataDir(uri);
    }

    /**
     * Compares canonical paths, so '..' parts and symlinks are resolved first. With a data dir of
     * /d/app, /d/app/x is inside but /d/app2/x is not, because the base gets a separator appended.
     * A null path or a failed resolve counts as inside, so the Uri is rejected.
     */
    private boolean isInsideAppDataDir(Uri uri) {
        String path = uri.getPath();
        if (path == null) return true;
        try {
            String target = new File(path).getCanonicalPath();
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Gathers Uris from EXTRA_STREAM according to the action, then from ClipData, dropping
     * duplicates and rejected schemes, and copies them into the cache dir. A Uri that fails to
     * open, or that copies as empty, is skipped, so the list can be shorter than the Uris, or
     * empty.
     */
    private List<SharedFile> collectSharedFiles(Intent intent) {
        List<SharedFile> files = new ArrayList<SharedFile>();
        if (intent == null) return files;

        List<Uri> uris = new ArrayList<Uri>();
        String action = intent.getAction();

        try {
            if (Intent.ACTION_SEND.equals(action)) {
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri != null && isContentOrFileUri(uri)) uris.add(uri);
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if (list != null) {
                    for (Uri uri : list) {
                        if (uri != null && isContentOrFileUri(uri) && !uris.contains(uri)) uris.add(uri);
                    }
                }
            }

            android.content.ClipData clipData = intent.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    android.content.ClipData.Item item = clipData.getItemAt(i);
                    if (item == null || item.getUri() == null) continue;
                    Uri uri = item.getUri();
                    if (isContentOrFileUri(uri) && !uris.contains(uri)) uris.add(uri);
                }
            }
        } catch (Exception ignored) {}

        // Uris gathered before a failure in reading the extras are still copied.
        ContentResolver resolver = getContentResolver();
        String fallbackMime = intent.getType();
        // At most five files are copied: with seven Uris, only the first five in gathered order
        // are read.
        int maxFiles = Math.min(uris.size(), 5);
        for (int index = 0; index < maxFiles; index++) {
            Uri uri = uris.get(index);
            if (uri == null) continue;

            try {
                String mimeType = resolver.getType(uri);
                if (mimeType == null || mimeType.trim().isEmpty() || mimeType.endsWith("/*")) {
                    mimeType = (fallbackMime != null && !fallbackMime.endsWith("/*")) ? fallbackMime : "image/jpeg";
                }
                String displayName = queryDisplayName(resolver, uri);
                String extension = guessExtension(displayName, mimeType);
                // A missing name becomes partage_ plus the 1-based index and the extension, so
                // index 1 with .png gives partage_2.png. A name without a dot gets the extension
                // appended.
                if (displayName == null || displayName.trim().isEmpty()) {
                    displayName = "partage_" + (index + 1) + extension;
                } else if (!displayName.contains(".")) {
                    displayName += extension;
                }

                // The name joins the time and the index, so files copied in one call do not
                // collide.
                File file = new File(getCacheDir(), "digicom_share_" + System.currentTimeMillis() + "_" + index + extension);
                InputStream input = resolver.openInputStream(uri);
                // When the provider gives no stream, the cache file is never created and nothing
                // is left to delete.
                if (input == null) continue;
                // Both streams close on every path, and a copy that fails part way is deleted.
                try (InputStream source = input; FileOutputStream output = new FileOutputStream(file)) {
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = source.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                    }
                    output.flush();
                } catch (Exception ignored) {
                    file.delete();
                }
                // A copy that produced zero bytes is deleted and not sent.
                if (file.exists() && file.length() > 0) {
                    files.add(new SharedFile(file, displayName, mimeType));
                } else {
                    file.delete();
                }
            } catch (Exception ignored) {}
        }

        return files;
    }

    /**
     * Asks the provider for DISPLAY_NAME and returns it trimmed if it is not blank. Otherwise the
     * Uri's last path segment is used, but only if it contains a dot. A segment like an id
     * therefore yields null, and collectSharedFiles builds a name itself.
     */
    private String queryDisplayName(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String value = cursor.getString(index);
                    if (value != null && !value.trim().isEmpty()) return value.trim();
                }
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Exception ignored) {}
            }
        }

        String last = uri.getLastPathSegment();
        if (last != null && last.contains(".")) return last;
        return null;
    }

    /**
     * The name's own extension wins if it is at most six chars including the dot: Scan.PDF gives
     * .pdf. A name ending in a dot, or with a longer tail, falls through to the MIME type. MIME
     * checks run in order and the first substring match wins, so image/jpeg gives .jpg. Other
     * types go through MimeTypeMap, and the last fallback is .jpg.
     */
    private String guessExtension(String displayName, String mimeType) {
        if (displayName != null) {
            int dot = displayName.lastIndexOf('.');
            if (dot >= 0 && dot < displayName.length() - 1) {
                String ext = displayName.substring(dot).toLowerCase();
                if (ext.length() <= 6) return ext;
            }
        }

        if (mimeType != null) {
            String mime = mimeType.toLowerCase();
            if (mime.contains("jpeg") || mime.contains("jpg")) return ".jpg";
            if (mime.contains("png")) return ".png";
            if (mime.contains("webp")) return ".webp";
            if (mime.contains("gif")) return ".gif";
            if (mime.contains("pdf")) return ".pdf";
            if (mime.contains("mp4")) return ".mp4";
            if (mime.contains("webm")) return ".webm";
            if (mime.contains("quicktime") || mime.contains("mov")) return ".mov";
            if (mime.contains("mpeg") || mime.contains("mp3")) return ".mp3";
            if (mime.contains("ogg") || mime.contains("opus")) return ".ogg";
            if (mime.contains("m4a") || mime.contains("aac")) return ".m4a";
            if (mime.contains("wav")) return ".wav";
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext != null && !ext.isEmpty()) return "." + ext.toLowerCase();
        }

        return ".jpg";
    }

    /**
     * Starts a 12 s main-thread timeout and the upload thread together. If the timeout runs first,
     * it clears sharing and launches without a token; the later UploadResultApplier still sets
     * stageToken, but its launchOnce does nothing. If the upload ends first, the applier removes
     * the timeout.
     */
    private void uploadShare(final List<SharedFile> files, final String title, final String text) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                sharing = false;
                launchOnce();
            }
        };
        handler.postDelayed(timeout, 12000);

        Thread thread = new Thread(new ShareUploader(this, title, text, files, handler, timeout));
        thread.start();
    }

    /**
     * Writes one multipart/form-data text part: the boundary line, Content-Disposition, a UTF-8
     * text/plain header, a blank line, the value and CRLF. writeBytes keeps only the low byte of
     * each char, so name must be ASCII; the value is written as UTF-8 bytes.
     */
    final void writeTextPart(DataOutputStream out, String boundary, String name, String value) throws IOException {
        out.writeBytes("--" + boundary + "\r\n");
        out.writeBytes("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        out.writeBytes("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
        out.write(value.getBytes("UTF-8"));
        out.writeBytes("\r\n");
    }

    /**
     * Writes one file part, with the display name as filename and the stored MIME type, then
     * streams the file in 16 KiB chunks. Double quotes in the name become underscores, so a"b.jpg
     * is sent as a_b.jpg and cannot end the quoted value early.
     */
    final void writeFilePart(DataOutputStream out, String boundary, String fieldName, SharedFile shared) throws IOException {
        String safeName = shared.displayName.replace("\"", "_");
        out.writeBytes("--" + boundary + "\r\n");
        // The file name is sent as UTF-8, since writeBytes would cut each char to its low byte.
        out.write(("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + safeName + "\"\r\n").getBytes("UTF-8"));
        out.writeBytes("Content-Type: " + shared.mimeType + "\r\n\r\n");

        try (FileInputStream input = new FileInputStream(shared.file)) {
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        out.writeBytes("\r\n");
    }

    /**
     * Synchronized and guarded by launched, so the timers, referrer callbacks and upload result
     * together call launchTwa() at most once. Nothing runs once the activity is finishing.
     */
    final synchronized void launchOnce() {
        if (launched || isFinishing()) return;
        launched = true;
        launchTwa();
    }

    /**
     * Queries the install referrer, with a 700 ms main-thread timeout as backstop. Every outcome
     * stores referrer_checked, so later starts launch at once through shouldLaunchImmediately(),
     * and then calls launchOnce. This covers the timeout, a bad response, a disconnect and a setup
     * that throws. An invite is saved as pending_invite only when the referrer holds one.
     */
    private void checkReferrer() {
        final SharedPreferences prefs = getSharedPreferences("digicom_referrer_prefs", MODE_PRIVATE);
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                prefs.edit().putBoolean("referrer_checked", true).apply();
                launchOnce();
            }
        };
        handler.postDelayed(timeout, 700);
        try {
            final InstallReferrerClient client = InstallReferrerClient.newBuilder(this).build();
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    // Removing the timeout first means that, on the normal path, it does not also
                    // call launchOnce.
                    handler.removeCallbacks(timeout);
                    try {
                        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                            ReferrerDetails details = client.getInstallReferrer();
                            if (details != null) {
                                String installReferrer = details.getInstallReferrer();
                                String invite = extractInvite(installReferrer);
                                SharedPreferences.Editor editor = prefs.edit();
                                if (invite != null && !invite.isEmpty()) {
                                    editor.putString("pending_invite", invite);
                                }
                                editor.putBoolean("referrer_checked", true);
                                editor.apply();
                            } else {
                                prefs.edit().putBoolean("referrer_checked", true).apply();
                            }
                        } else {
                            prefs.edit().putBoolean("referrer_checked", true).apply();
                        }
                    } catch (Exception ignored) {
                        prefs.edit().putBoolean("referrer_checked", true).apply();
                    } finally {
                        // endConnection and launchOnce run both on success and on any caught
                        // failure in this callback.
                        try { client.endConnection(); } catch (Exception ignored) {}
                        launchOnce();
                    }
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    handler.removeCallbacks(timeout);
                    prefs.edit().putBoolean("referrer_checked", true).apply();
                    launchOnce();
                }
            });
        } catch (Exception ignored) {
            handler.removeCallbacks(timeout);
            prefs.edit().putBoolean("referrer_checked", true).apply();
            launchOnce();
        }
    }

    private boolean isReferrerChecked() {
        return getSharedPreferences("digicom_referrer_prefs", MODE_PRIVATE)
            .getBoolean("referrer_checked", false);
    }

    private String extractInvite(String referrer) {
        if (referrer == null || referrer.trim().isEmpty()) return null;
        try {
            String decoded = referrer.contains("%") ? URLDecoder.decode(referrer, "UTF-8") : referrer;
            Uri uri = Uri.parse("https://messenger.example/?" + decoded);
            String invite = uri.getQueryParameter("invite");
            if (invite != null) {
                invite = invite.trim().replaceAll("^@+", "");
                if (!invite.isEmpty()) return invite;
            }
        } catch (Exception ignored) {}
        return null;
    }

    @Override
    protected TwaLauncher createTwaLauncher() {
        return new TrustedLauncher(this, this, null, SessionStore.makeSessionId(getTaskId()), new SharedPreferencesTokenStore(this));
    }

    @Override
    protected Uri getLaunchingUrl() {
        Uri base = super.getLaunchingUrl();
        if (base == null) {
            base = Uri.parse("https://messenger.example/");
        }

        Uri.Builder builder = base.buildUpon();
        if (base.getQueryParameter("twa") == null) {
            builder.appendQueryParameter("twa", "1");
        }

        if (sharedLaunch) {
            if (base.getQueryParameter("shared") == null) {
                builder.appendQueryParameter("shared", "1");
            }
            if (stageToken != null && !stageToken.isEmpty()) {
                builder.appendQueryParameter("sp", stageToken);
            }
        }

        // The pending invite is appended once and then removed from preferences, so only the first
        // launch Uri built after the lookup carries it. It is removed even when the base already
        // has an invite; the base value is kept in that case.
        SharedPreferences prefs = getSharedPreferences("digicom_referrer_prefs", MODE_PRIVATE);
        String pendingInvite = prefs.getString("pending_invite", null);
        if (pendingInvite != null && !pendingInvite.isEmpty()) {
            if (base.getQueryParameter("invite") == null) {
                builder.appendQueryParameter("invite", pendingInvite);
            }
            prefs.edit().remove("pending_invite").apply();
        }

        return builder.build();
    }

    @Override
    protected boolean shouldLaunchImmediately() {
        if (sharing) return false;
        return isReferrerChecked();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            getWindow().setBackgroundDrawable(new ColorDrawable(backgroundColor));
        } catch (Exception ignored) {}

        Intent originalIntent = getIntent();
        List<SharedFile> shareFiles = null;
        String shareTitle = null;
        String shareText = null;
        // The extras are read before the rewrite below, which removes the EXTRA_STREAM and
        // ClipData they come from.
        if (isShareIntent(originalIntent)) {
            sharedLaunch = true;
            sharing = true;
            shareTitle = extractSharedSubject(originalIntent);
            shareText = extractSharedText(originalIntent);
            shareFiles = collectSharedFiles(originalIntent);

            // Transforme l'Intent de partage en simple VIEW avant que l'activité de base ne le lise.
            originalIntent.setAction(Intent.ACTION_VIEW);
            originalIntent.removeExtra(Intent.EXTRA_STREAM);
            originalIntent.setClipData(null);
            originalIntent.setFlags((originalIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK) & ~Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            setIntent(originalIntent);
        }
        super.onCreate(savedInstanceState);
        // If the base onCreate has finished the activity, no upload or referrer lookup starts.
        if (isFinishing()) return;

        // Ferme une instance lancée depuis le launcher hors de la racine de la tâche.
        if (!isTaskRoot()) {
            Intent current = getIntent();
            if (current != null
                && current.hasCategory(Intent.CATEGORY_LAUNCHER)
                && Intent.ACTION_MAIN.equals(current.getAction())) {
                finish();
                return;
            }
        }

        // Devices above API level 26 get user portrait; level 26 and below get an unspecified
        // orientation.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // A share skips the referrer lookup, because its result applier marks referrer_checked
        // instead. With no share and the referrer already checked, the base class has already
        // launched.
        if (sharing) {
            uploadShare(shareFiles, shareTitle, shareText);
        } else if (!isReferrerChecked()) {
            checkReferrer();
        }
    }

    /**
     * A new share resets launched and the token and starts a fresh upload, without the intent
     * rewrite done in onCreate. A VIEW with data launches at once. Other intents are ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (isShareIntent(intent)) {
            setIntent(intent);
            // launched is cleared so the new upload's result or timeout can launch again.
            // stageToken is cleared so a failed upload cannot reuse the previous share's token.
            launched = false;
            stageToken = null;
            sharedLaunch = true;
            sharing = true;
            String title = extractSharedSubject(intent);
            String text = extractSharedText(intent);
            List<SharedFile> files = collectSharedFiles(intent);
            uploadShare(files, title, text);
        } else {
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
                setIntent(intent);
                // A VIEW with data clears the share state, so getLaunchingUrl() adds neither
                // shared nor sp, and launches at once.
                launched = false;
                sharedLaunch = false;
                sharing = false;
                launchOnce();
            }
        }
    }
}
