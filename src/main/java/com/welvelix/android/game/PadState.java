package com.welvelix.android.game;

import java.util.Set;
import java.util.TreeSet;

/**
 * The logical PlayStation buttons (PadMapping.PS_BUTTONS names) held on the pad right now, fed by
 * GameActivity's key and motion events and read by SaveDialogBridge while its dialog is open.
 */
final class PadState {
    private final Set<String> held = new TreeSet<>();
    /** Pressed since the last currentButtons(), so a tap between two polls of the dialog still counts. */
    private final Set<String> pressed = new TreeSet<>();
    /** Set while the save dialog owns the pad; Back then cancels the dialog. */
    private boolean dialogActive;

    synchronized void set(String button, boolean down) {
        if (down) { held.add(button); pressed.add(button); } else held.remove(button);
    }

    synchronized Set<String> currentButtons() {
        Set<String> now = new TreeSet<>(held);
        now.addAll(pressed);
        pressed.clear();
        return now;
    }

    synchronized Set<String> heldButtons() { return new TreeSet<>(held); }

    /** The held buttons as one string, e.g. "cross,l1", for restore(). */
    synchronized String snapshot() { return String.join(",", held); }

    synchronized void restore(String snapshot) {
        held.clear();
        pressed.clear();
        for (String b : snapshot.split(",")) if (PadMapping.isValidTarget(b)) held.add(b);
    }

    synchronized void reset() { held.clear(); pressed.clear(); }

    synchronized void setDialogActive(boolean active) { dialogActive = active; }

    synchronized boolean isDialogActive() { return dialogActive; }
}
