/*
 * Checks what a share upload contains: which intent field supplies the text, title and url parts,
 * which files are sent and under what name and type, and how a failed or unanswered upload still
 * opens the web app. Follow-up shares go through reshare on the same running activity, so a single
 * test can read several uploads in turn with lastUpload.
 */
package com.torvora.digicom;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** What a share sends: its text, its files, and how the upload ends. */
public class ShareRulesTest extends LauncherTestSupport {
    /**
     * The URL opened for a share that got no token.
     */
    private static final String SHARED = "https://messenger.example/?twa=1&shared=1";

    /**
     * Waits for the browser intent so that the upload has reached the server before the test reads
     * it.
     */
    private void reshare(ActivityController<LauncherActivity> controller, Intent intent) throws Exception {
        controller.newIntent(intent);
        opened();
    }

    @Test
    public void sharedTextAndTitleComeFromTheFirstSourceThatHoldsThem() throws Exception {
        // EXTRA_TEXT wins over EXTRA_HTML_TEXT and EXTRA_SUBJECT over EXTRA_TITLE; no url part is
        // sent because the text holds no link.
        ActivityController<LauncherActivity> controller = start(share("text").putExtra(Intent.EXTRA_HTML_TEXT, "html")
                .putExtra(Intent.EXTRA_SUBJECT, "subject").putExtra(Intent.EXTRA_TITLE, "title"));
        opened();
        assertEquals(asList("title=subject", "text=text"), lastUpload());

        // Blank values are skipped: the whitespace text falls through to the HTML text and the
        // blank subject to EXTRA_TITLE, while the data Uri is ignored because text is present.
        reshare(controller, share("  ").putExtra(Intent.EXTRA_HTML_TEXT, "html").setData(Uri.parse("https://d.example/"))
                .putExtra(Intent.EXTRA_SUBJECT, "   ").putExtra(Intent.EXTRA_TITLE, "Trip"));
        assertEquals(asList("title=Trip", "text=html"), lastUpload());

        // With no extras, the data Uri is taken before the clip text, and being a single link it
        // also fills the url part; no title part is sent.
        Intent dataBeforeClip = new Intent(Intent.ACTION_SEND, Uri.parse("https://d.example/"));
        dataBeforeClip.setClipData(ClipData.newPlainText("", "clip"));
        reshare(controller, dataBeforeClip);
        assertEquals(asList("text=https://d.example/", "url=https://d.example/"), lastUpload());

        // The clip holds a content Uri and a web Uri: the web one becomes text and url, the
        // content one a file part named by the provider.
        Intent clip = new Intent(Intent.ACTION_SEND);
        clip.setClipData(ClipData.newRawUri("", SenderFiles.add("a.txt", "text/plain", "file")));
        clip.getClipData().addItem(new ClipData.Item(Uri.parse("https://web.example/")));
        reshare(controller, clip);
        assertEquals(asList("text=https://web.example/", "url=https://web.example/", "media=a.txt|text/plain|4"), lastUpload());
    }

    @Test
    public void sharedFilesAreFilteredNamedAndCapped() throws Exception {
        // Two file Uris point into the app's own data directory, one directly and one through x/..
        // from its parent; neither may be sent.
        File dataDir = new File(app.getApplicationInfo().dataDir);
        File inside = new File(dataDir, "secret.txt");
        try (OutputStream out = new FileOutputStream(inside)) {
            out.write("secret".getBytes(StandardCharsets.UTF_8));
        }
        // After those come an empty file, one.png twice, an unnamed png, a name without an
        // extension and two more files; the upload must send one.png once, skip the empty file,
        // name the unnamed png with a generated name and cut off five.txt at the cap.
        Uri one = SenderFiles.add("one.png", "image/png", "1");
        ActivityController<LauncherActivity> controller = start(shareFiles("application/pdf",
                Uri.fromFile(inside), Uri.fromFile(new File(dataDir.getParent(), "x/../" + dataDir.getName() + "/secret.txt")),
                SenderFiles.add("empty.txt", "text/plain", ""), one, one,
                SenderFiles.add(null, "image/png", "22"),
                SenderFiles.add("notes", "image/*", "333"),
                SenderFiles.add("four.txt", "text/plain", "4444"),
                SenderFiles.add("five.txt", "text/plain", "55555")));
        opened();
        assertEquals(asList("media=one.png|image/png|1", "media=partage_3.png|image/png|2",
                "media=notes.pdf|application/pdf|3", "media=four.txt|text/plain|4"), lastUpload());

        // Both types are wildcards here, so the expected part falls back to image/jpeg with a .jpg
        // name.
        reshare(controller, shareFiles("*/*", SenderFiles.add("pic", "image/*", "x")));
        assertEquals(asList("media=pic.jpg|image/jpeg|1"), lastUpload());
    }

    @Test
    public void urlPartIsTheWholeTextWhenItIsOneLinkAndAbsentWithoutALink() throws Exception {
        // Surrounding spaces are trimmed, and a text that is exactly one link is also sent as url.
        ActivityController<LauncherActivity> controller = start(share(" https://example.org/only "));
        opened();
        assertEquals(asList("text=https://example.org/only", "url=https://example.org/only"), lastUpload());
        reshare(controller, share("no link here"));
        assertEquals(asList("text=no link here"), lastUpload());
    }

    @Test
    public void failedUploadsOpenWithoutAToken() throws Exception {
        // A wrong path makes the server answer 404; the share still opens, without sp.
        System.setProperty("digicom.share.url", server.url() + "/missing");
        ActivityController<LauncherActivity> controller = start(share("a"));
        assertEquals(SHARED, opened());
        // With the server stopped the connection fails; the file share opens without a token and
        // its cache copy is deleted.
        server.stop();
        System.setProperty("digicom.share.url", server.url());
        controller.newIntent(shareFiles("image/png", SenderFiles.add("a.png", "image/png", "1")));
        assertEquals(SHARED, opened());
        assertEquals(0, cacheCopies().length);
    }

    @Test
    public void unansweredUploadOpensAfterTwelveSecondsOnlyOnce() throws Exception {
        // The socket accepts the connection but answers only when the test writes a reply itself.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("digicom.share.url", "http://127.0.0.1:" + silent.getLocalPort() + "/api/native-share-stage");
            start(shareFiles("*/*", SenderFiles.add("film.torrent", "application/pdf", "1")));
            try (Socket request = silent.accept()) {
                // While the request is open, the cache copy of film.torrent is expected to take
                // .pdf from its declared type.
                assertTrue(cacheCopies()[0].endsWith(".pdf"));
                // Nothing opens at 11999 ms; the 12000th millisecond opens the shared URL without
                // a token.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11999));
                assertNull(nextOpen());
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
                assertEquals(SHARED, nextOpen().getDataString());

                StringBuilder received = new StringBuilder();
                // Reading up to the closing boundary's -- and CRLF makes sure the whole body has
                // arrived before the late answer is sent.
                InputStream in = request.getInputStream();
                while (!received.toString().endsWith("--\r\n")) received.append((char) in.read());
                // The late 200 carries a token after the timeout has already fired; it must not
                // open the URL a second time.
                request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 13\r\nConnection: close\r\n\r\n{\"sp\":\"late\"}")
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
            // Waits up to 5 s of real time for the app to post its reaction to the main looper,
            // then checks that nothing opened and the cache copy is gone.
            long end = System.currentTimeMillis() + 5000;
            while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) Thread.sleep(5);
            assertNull(nextOpen());
            assertEquals(0, cacheCopies().length);
        }
    }
}
