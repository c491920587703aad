/*
 * Shows a long toast, using the activity kept at construction, that points the user to importing
 * the DLL by hand on the launcher Home page.
 */
package com.welvelix.android.game;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;

/** Steam downloader omitted in this release. */
public final class SteamDllDialog {
    public SteamDllDialog(Activity activity, File ignoredTarget) {
        this(activity, ignoredTarget, null);
    }

    public SteamDllDialog(Activity activity,
                          File ignoredTarget,
                          java.util.function.BiConsumer<Boolean, String> onInstalled) {
        this.activity = activity;
    }

    private final Activity activity;

    /**
     * Each call shows one toast; no dialog or download is started.
     */
    public void show() {
        Toast.makeText(activity, "Steam downloads are not part of this build. Use IMPORT .DLL on the launcher Home page to add Lossless.dll yourself.", Toast.LENGTH_LONG).show();
    }
}
