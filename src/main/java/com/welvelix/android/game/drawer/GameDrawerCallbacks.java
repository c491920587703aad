package com.welvelix.android.game.drawer;

import com.welvelix.android.core.settings.FrameGenSettings;

/** What the drawer panes read and change in the running game; implemented by GameActivity. */
public interface GameDrawerCallbacks {
    /** Whether Lossless.dll is available, without which frame generation cannot run. */
    boolean isFrameGenDllPresent();

    /** The frame-generation settings as stored now. */
    FrameGenSettings.Config frameGenConfig();

    void setFrameGenEnabled(boolean enabled);

    /** 2, 3 or 4. */
    void setFrameGenMultiplier(int multiplier);

    /** 1.0, 0.8, 0.5 or 0.25. */
    void setFrameGenFlowScale(float flowScale);

    boolean isPerfHudEnabled();

    /** Flips the performance HUD on or off. */
    void onTogglePerfHud();
}
