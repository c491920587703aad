package com.welvelix.android.game;

import android.content.Context;

/** What SaveDialogBridge needs from the game screen that shows its dialog. */
interface SaveDialogHost {
    /** True once the screen is gone; the bridge then stops polling. */
    boolean isHostDestroyed();

    /** The pad the dialog reads while open. */
    PadState pad();

    void closeDrawer();

    /** The Activity the dialog is built on. */
    Context context();

    /** dp to pixels. */
    int dp(int value);

    /** Hides the system bars again after the dialog. */
    void immersive();

    /** Gives input focus back to the game view. */
    void requestFocus();
}
