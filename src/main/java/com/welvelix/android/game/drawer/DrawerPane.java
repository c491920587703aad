package com.welvelix.android.game.drawer;

import android.view.View;

/** One page of the in-game drawer. */
interface DrawerPane {
    /** The pane's view, added to the drawer once. */
    View content();

    /** The view that takes focus when the drawer opens on this pane (pad/keyboard navigation). */
    View firstFocusTarget();

    /** Re-reads the current settings into the rows; called each time the drawer opens. */
    void refresh();
}
