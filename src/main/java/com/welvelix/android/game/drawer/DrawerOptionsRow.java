package com.welvelix.android.game.drawer;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.IntConsumer;

import static com.welvelix.android.game.drawer.DrawerRow.dp;

/** A titled row of options of which one is selected; tapping an option reports its index. */
final class DrawerOptionsRow {
    private final LinearLayout root;
    private final TextView[] chips;

    DrawerOptionsRow(Context ctx, int titleRes, String[] options, int initialIndex, IntConsumer onSelect) {
        root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(ctx, 14f), dp(ctx, 8f), dp(ctx, 14f), dp(ctx, 8f));
        TextView title = new TextView(ctx);
        title.setText(titleRes);
        title.setTextSize(13f);
        title.setTextColor(0xFFB0B0B0);
        root.addView(title);

        LinearLayout bar = new LinearLayout(ctx);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setPadding(0, dp(ctx, 6f), 0, 0);
        chips = new TextView[options.length];
        for (int i = 0; i < options.length; i++) {
            final int idx = i;
            TextView chip = new TextView(ctx);
            chip.setText(options[i]);
            chip.setTextSize(14f);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(0, dp(ctx, 8f), 0, dp(ctx, 8f));
            chip.setFocusable(true);
            chip.setClickable(true);
            chip.setOnClickListener(v -> {
                setSelectedIndex(idx);
                onSelect.accept(idx);
            });
            chips[i] = chip;
            bar.addView(chip, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(bar);
        setSelectedIndex(initialIndex);
    }

    View view() { return root; }

    /** Disabled options are dimmed and take no taps. */
    void setEnabled(boolean enabled) {
        root.setAlpha(enabled ? 1f : 0.5f);
        for (TextView chip : chips) chip.setEnabled(enabled);
    }

    /** Highlights the option at index without reporting it. */
    void setSelectedIndex(int index) {
        for (int i = 0; i < chips.length; i++) {
            chips[i].setSelected(i == index);
            chips[i].setBackgroundColor(i == index ? 0xFF3A4A5E : 0x00000000);
            chips[i].setTextColor(i == index ? 0xFFFFFFFF : 0xFFB0B0B0);
        }
    }
}
