/*
 * Runs LauncherActivity under Robolectric through JUnitCore. main passes the command to the test
 * in a newline-joined system property. The test installs a browser, adds a Play Store when a
 * referrer is given, and starts a share-stage server when no share URL is set. It then launches
 * with the intent built from the arguments before --then, prints what the browser was asked to
 * open, and does the same for any intent after --then.
 */
package standin;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.torvora.digicom.LauncherActivity;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (host side, not part of the app): runs LauncherActivity under Robolectric as
 * Android would, with the browser, the Play Store (when a referrer is given) and the share-stage
 * server (unless -Ddigicom.share.url names one), and prints what the browser was asked to open.
 *
 *   launch [--referrer REFERRER] | view URL | share-text TEXT [--subject SUBJECT] | share-files PATH...
 *   then optionally: --then INTENT, handed to the running activity's onNewIntent
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        System.setProperty("digicom.start", String.join("\n", args.length == 0 ? new String[] {"launch"} : args));
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> args = Arrays.asList(System.getProperty("digicom.start").split("\n", -1));
        int then = args.indexOf("--then");
        List<String> first = then < 0 ? args : args.subList(0, then);
        Application app = RuntimeEnvironment.getApplication();
        Browser.install(app, true, 0);
        String referrer = option(first, "--referrer");
        if (referrer != null) PlayStore.install(app, referrer);
        ShareStageServer server = null;
        if (System.getProperty("digicom.share.url") == null) {
            server = ShareStageServer.start(0);
            System.setProperty("digicom.share.url", server.url());
        }
        try {
            ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class, intent(first)).setup();
            report(Host.awaitBrowser(20000));
            if (then >= 0) {
                controller.newIntent(intent(args.subList(then + 1, args.size())));
                report(Host.awaitBrowser(20000));
            }
        } finally {
            if (server != null) {
                server.stop();
                System.clearProperty("digicom.share.url");
            }
        }
    }

    private static void report(Intent opened) {
        System.out.println(opened == null ? "browser: nothing opened"
                : "browser opened " + opened.getData() + " (package " + opened.getPackage() + ")");
    }

    private static String option(List<String> args, String name) {
        int at = args.indexOf(name);
        return at >= 0 && at + 1 < args.size() ? args.get(at + 1) : null;
    }

    private static Intent intent(List<String> args) {
        String kind = args.get(0);
        if (kind.equals("launch")) {
            return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else if (kind.equals("view")) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(args.get(1)));
        } else if (kind.equals("share-text")) {
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, args.get(1));
            String subject = option(args, "--subject");
            return subject == null ? intent : intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        } else if (kind.equals("share-files")) {
            ArrayList<Uri> uris = new ArrayList<Uri>();
            String type = null;
            for (String path : args.subList(1, args.size())) {
                File file = new File(path).getAbsoluteFile();
                uris.add(Uri.fromFile(file));
                String guessed = URLConnection.guessContentTypeFromName(file.getName());
                type = type == null || type.equals(guessed) ? guessed : "*/*";
            }
            if (type == null) type = "*/*";
            if (uris.size() == 1) {
                return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
            return new Intent(Intent.ACTION_SEND_MULTIPLE).setType(type).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        throw new IllegalArgumentException("unknown intent " + kind + "; use launch, view, share-text or share-files");
    }
}
