package com.welvelix.android.game.drawer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvelix.android.R;

import static com.welvelix.android.game.drawer.DrawerRow.dp;

/**
 * The in-game drawer: a panel at the right edge over a dimmed game, hosting the graphics pane.
 * Hidden until open(); a tap on the dimmed part closes it.
 */
public final class GameDrawer {
    private final FrameLayout root;
    private final DrawerPane pane;

    public GameDrawer(Context ctx, GameDrawerCallbacks cb) {
        pane = new GraphicsPane(ctx, cb);

        LinearLayout panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xF0151A22);
        panel.setClickable(true);
        TextView title = new TextView(ctx);
        title.setText(R.string.drawer_tab_graphics);
        title.setTextSize(18f);
        title.setTextColor(0xFFFFFFFF);
        title.setPadding(dp(ctx, 28f), dp(ctx, 20f), dp(ctx, 28f), dp(ctx, 4f));
        panel.addView(title);
        panel.addView(pane.content(), new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        root = new FrameLayout(ctx);
        root.setBackgroundColor(0x80000000);
        root.setOnClickListener(v -> close());
        root.addView(panel, new FrameLayout.LayoutParams(
                dp(ctx, 360f), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END));
        root.setVisibility(View.GONE);
    }

    /** The drawer's view, to be laid over the game full-screen. */
    public View view() { return root; }

    public boolean isOpen() { return root.getVisibility() == View.VISIBLE; }

    public void open() {
        pane.refresh();
        root.setVisibility(View.VISIBLE);
        pane.firstFocusTarget().requestFocus();
    }

    public void close() { root.setVisibility(View.GONE); }
}
