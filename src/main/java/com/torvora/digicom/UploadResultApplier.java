/*
 * Applies the upload result on the main thread: cancels the upload timeout, stores the token, ends
 * the sharing state and launches.
 */
package com.torvora.digicom;

class UploadResultApplier implements Runnable {
    final ShareUploader uploader;
    final String stageToken;

    UploadResultApplier(ShareUploader uploader, String stageToken) {
        this.uploader = uploader;
        this.stageToken = stageToken;
    }

    @Override
    public void run() {
        uploader.handler.removeCallbacks(uploader.timeoutRunnable);
        uploader.launcher.stageToken = stageToken;
        uploader.launcher.sharing = false;
        // Marking referrer_checked here means a share launch skips the install-referrer lookup, on
        // later starts too.
        uploader.launcher.getSharedPreferences("digicom_referrer_prefs", LauncherActivity.MODE_PRIVATE)
            .edit()
            .putBoolean("referrer_checked", true)
            .apply();
        uploader.launcher.launchOnce();
    }
}
