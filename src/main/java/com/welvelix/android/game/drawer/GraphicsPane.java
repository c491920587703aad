/*
 * Builds the graphics section of a game drawer as a vertical, scrollable list: a frame generation
 * toggle, multiplier and quality pickers, an informational note and a performance HUD toggle. Each
 * row action writes through the callbacks object and then calls refresh. Refresh rereads the frame
 * generation config, DLL presence and HUD state from the callbacks and restyles every row from
 * them, so the pane keeps no settings of its own. The pickers turn a selected index into a stored
 * value through parallel arrays.
 */
package com.welvelix.android.game.drawer;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.welvelix.android.R;
import com.welvelix.android.core.settings.FrameGenSettings;

final class GraphicsPane implements DrawerPane {

    /**
     * Parallel with MULT_OPTIONS: picker index i stores MULT_VALUES[i], so both arrays must keep
     * the same length and order.
     */
    private static final int[] MULT_VALUES = { 2, 3, 4 };
    private static final String[] MULT_OPTIONS = { "2×", "3×", "4×" };
    /**
     * Parallel with QUALITY_LABELS: the quality row's index picks the flow scale written to the
     * config.
     */
    private static final float[] QUALITY_FLOW =
            { 1.0f, 0.8f, 0.5f, 0.25f };  // idx0 = Best … idx3 = Fastest
    private static final int[] QUALITY_LABELS = {
            R.string.drawer_quality_best, R.string.drawer_quality_high,
            R.string.drawer_quality_balanced, R.string.drawer_quality_fastest };

    private final Context ctx;
    private final GameDrawerCallbacks cb;
    private final ScrollView scroll;
    private final DrawerRow frameGenRow;
    private final DrawerOptionsRow multRow;
    private final DrawerOptionsRow qualityRow;
    private final TextView note;
    private final DrawerRow perfHudRow;

    GraphicsPane(Context ctx, GameDrawerCallbacks cb) {
        this.ctx = ctx;
        this.cb = cb;

        LinearLayout content = new LinearLayout(ctx);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(ctx, 14f), dp(ctx, 10f), dp(ctx, 14f), dp(ctx, 16f));

        // Frame generation master toggle. Taps are ignored unless the FrameGen DLL is present.
        frameGenRow = new DrawerRow(ctx, R.drawable.ic_frames, R.string.drawer_title_frame_gen,
                null, () -> {
                    if (!cb.isFrameGenDllPresent()) return;  // disabled row ignores tap
                    // Flips whatever the callbacks currently report rather than a local flag, so
                    // the new value always follows the stored config.
                    cb.setFrameGenEnabled(!cb.frameGenConfig().enabled);
                    refresh();
                });
        content.addView(frameGenRow.view());

        // Multiplier 2×/3×/4×
        multRow = new DrawerOptionsRow(ctx, R.string.drawer_title_frame_gen_multiplier,
                MULT_OPTIONS, 0, idx -> {
                    cb.setFrameGenMultiplier(MULT_VALUES[idx]);
                    refresh();
                });
        content.addView(multRow.view());

        // Quality (flowScale) Best/High/Balanced/Fastest — disabled when toggle off.
        String[] qualityOpts = new String[QUALITY_LABELS.length];
        // Labels are resolved to strings once, at construction; refresh only changes the selected
        // index, not the label text.
        for (int i = 0; i < QUALITY_LABELS.length; i++) qualityOpts[i] = ctx.getString(QUALITY_LABELS[i]);
        qualityRow = new DrawerOptionsRow(ctx, R.string.drawer_title_frame_gen_quality,
                qualityOpts, 0, idx -> {
                    cb.setFrameGenFlowScale(QUALITY_FLOW[idx]);
                    refresh();
                });
        content.addView(qualityRow.view());

        // Informational note about frame generation.
        note = new TextView(ctx);
        note.setText(ctx.getString(R.string.drawer_note_framegen));
        note.setTextSize(12f);
        note.setTextColor(0xFF8A96A6);
        note.setPadding(dp(ctx, 14f), dp(ctx, 4f), dp(ctx, 14f), dp(ctx, 10f));
        content.addView(note);

        perfHudRow = new DrawerRow(ctx, R.drawable.ic_tune, R.string.drawer_title_perf_hud,
                null, () -> {
                    cb.onTogglePerfHud();
                    refresh();
                });
        content.addView(perfHudRow.view());

        scroll = new ScrollView(ctx);
        scroll.setFillViewport(false);
        scroll.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override public View content() { return scroll; }
    @Override public View firstFocusTarget() { return frameGenRow.focusTarget(); }

    @Override
    public void refresh() {
        // Called after every tap and by the host, so the UI is always rebuilt from the callbacks'
        // current state rather than patched per change.
        FrameGenSettings.Config fg = cb.frameGenConfig();
        boolean dllPresent = cb.isFrameGenDllPresent();
        // Master row: enable only when the FrameGen DLL is present.
        frameGenRow.setEnabled(dllPresent);
        frameGenRow.setDetail(dllPresent
                ? ctx.getString(fg.enabled ? R.string.drawer_detail_on : R.string.drawer_detail_off)
                : ctx.getString(R.string.drawer_detail_lossless_import));
        // Hide the multiplier/quality/note rows entirely when the DLL isn't present.
        int vis = dllPresent ? android.view.View.VISIBLE : android.view.View.GONE;
        // GONE rather than INVISIBLE, so hidden rows also give up their space in the layout.
        multRow.view().setVisibility(vis);
        qualityRow.view().setVisibility(vis);
        note.setVisibility(vis);

        // Dependent rows enable only when both DLL present and toggle on.
        boolean dependentsOn = dllPresent && fg.enabled;
        multRow.setEnabled(dependentsOn);
        qualityRow.setEnabled(dependentsOn);

        // A multiplier outside 2–4 falls back to index 0, so a stored 5 would show as 2×; the
        // quality row instead snaps to the nearest flow scale.
        multRow.setSelectedIndex(indexOf(MULT_VALUES, fg.multiplier, 0));
        // Quality row: nearest match to the configured flow scale.
        qualityRow.setSelectedIndex(indexOfNearest(QUALITY_FLOW, fg.flowScale, 1));

        // The HUD detail is updated whether or not the DLL is present, since this row never hides.
        perfHudRow.setDetail(ctx.getString(cb.isPerfHudEnabled()
                ? R.string.drawer_detail_on : R.string.drawer_detail_off));
    }

    /**
     * Linear scan returning the first index equal to v; the fallback is used when nothing matches,
     * including for an empty array.
     */
    private static int indexOf(int[] a, int v, int fallback) {
        for (int i = 0; i < a.length; i++) if (a[i] == v) return i;
        return fallback;
    }
    /**
     * Picks the index with the smallest absolute distance, and strict < keeps the earlier index on
     * ties. For example, v = 0.6 gives distances 0.4, 0.2, 0.1 and 0.35, so it picks index 2. The
     * fallback survives only for an empty array or an infinite or NaN v.
     */
    private static int indexOfNearest(float[] a, float v, int fallback) {
        int best = fallback; float bd = Float.MAX_VALUE;
        for (int i = 0; i < a.length; i++) {
            float d = Math.abs(a[i] - v);
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    /**
     * Converts density-independent units to whole pixels, rounding to nearest; for example, 14 at
     * density 2.0 gives 28 px.
     */
    private static int dp(Context c, float d) {
        return Math.round(d * c.getResources().getDisplayMetrics().density);
    }
}
