/*
 * Sends the share to the staging endpoint as one multipart POST on a background thread, then hands
 * the result back to the main thread. Optional title and text parts come first. A url part follows
 * when the text holds an http or https address, then one media part per cached file. Any caught
 * failure leaves the token null. The cached files are deleted in the finally block, and
 * UploadResultApplier is posted afterwards, so the launch goes ahead with or without a token.
 */
package com.torvora.digicom;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

class ShareUploader implements Runnable {
        final LauncherActivity launcher;
        final String title;
        final String text;
        final List<LauncherActivity.SharedFile> files;
        final Handler handler;
        final Runnable timeoutRunnable;
        ShareUploader(LauncherActivity launcher, String title, String text, List<LauncherActivity.SharedFile> files, Handler handler, Runnable timeoutRunnable) {
            this.launcher = launcher;
            this.title = title;
            this.text = text;
            this.files = files;
            this.handler = handler;
            this.timeoutRunnable = timeoutRunnable;
        }

        @Override
        public void run() {
            String token = null;
            HttpURLConnection connection = null;
            try {
                String boundary = "----DigiComNativeShare" + System.currentTimeMillis();
                // When set, the system property replaces the default endpoint.
                URL url = new URL(System.getProperty("digicom.share.url", "https://messenger.example/api/native-share-stage"));
                connection = (HttpURLConnection) url.openConnection();
                // Together the 8 s connect and 10 s read limits can exceed the activity's 12 s
                // timeout; the launch has then already gone ahead without a token.
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(10000);
                connection.setUseCaches(false);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                if (title != null && !title.trim().isEmpty()) {
                    launcher.writeTextPart(out, boundary, "title", title.trim());
                }
                if (text != null && !text.trim().isEmpty()) {
                    String cleanText = text.trim();
                    launcher.writeTextPart(out, boundary, "text", cleanText);
                    if (cleanText.matches("(?s).*https?://\\S+.*")) {
                        if (cleanText.matches("(?s)^https?://\\S+$")) {
                            launcher.writeTextPart(out, boundary, "url", cleanText);
                        } else {
                            Matcher matcher = Pattern.compile("https?://\\S+").matcher(cleanText);
                            if (matcher.find()) {
                                launcher.writeTextPart(out, boundary, "url", matcher.group());
                            }
                        }
                    }
                }
                if (files != null) {
                    for (LauncherActivity.SharedFile shared : files) {
                        // Files are checked again here, so only cache copies that still exist are
                        // sent.
                        if (shared != null && shared.file != null && shared.file.exists()) {
                            launcher.writeFilePart(out, boundary, "media", shared);
                        }
                    }
                }
                // The closing boundary, ending in --, finishes the body; the stream is closed
                // before the response is read.
                out.writeBytes("--" + boundary + "--\r\n");
                out.flush();
                out.close();

                int code = connection.getResponseCode();
                // Only a 2xx response is read. Its body must parse as a JSON object, and the sp
                // string becomes the token. A body that is not JSON throws into the catch and
                // leaves the token null.
                if (code >= 200 && code < 300) {
                    InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    int read;
                    while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                    input.close();
                    JSONObject json = new JSONObject(new String(output.toByteArray(), "UTF-8"));
                    if (json.has("sp")) token = json.getString("sp");
                }
            } catch (Exception ignored) {
            } finally {
                if (connection != null) {
                    try { connection.disconnect(); } catch (Exception ignored) {}
                }
                // The cache copies are deleted whether or not the upload succeeded.
                if (files != null) {
                    for (LauncherActivity.SharedFile shared : files) {
                        if (shared != null && shared.file != null) {
                            try { shared.file.delete(); } catch (Exception ignored) {}
                        }
                    }
                }
            }

            // Posted to the main-looper handler from uploadShare, so the activity's fields change
            // on the main thread.
            handler.post(new UploadResultApplier(this, token));
        }
}
