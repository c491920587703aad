package com.welvelix.android.game;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows a native ListView dialog in place of the game's on-screen save/load list.
 *
 * <h2>File-based IPC</h2>
 * Requests are read from {@code save-dialog.request} (with optional per-save
 * thumbnails {@code save-dialog.request.p<n>}); the answer is written to
 * {@code save-dialog.request.result}.
 *
 * <h2>Key adapter behaviour</h2>
 * <ul>
 *   <li>{@link #adapter} is <b>not</b> {@code final} - detached on dismiss via
 *       {@code setAdapter(null)}</li>
 *   <li>Thumbnails are recycled in {@code setOnDismissListener} to free pixel memory</li>
 *   <li>Dialog dismissal is handled in {@code setOnDismissListener}, which resets
 *       the {@code open} flag and the pad state</li>
 * </ul>
 */
final class SaveDialogBridge {
    private final SaveDialogHost host;
    private final File base;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards one answer per dialog: set by the first answer, cleared again when a dialog is shown
     * or when writing the answer fails.
     */
    private final AtomicBoolean answered = new AtomicBoolean();
    private boolean polling;
    private boolean open;
    /**
     * When set, the dismiss listener resets the pad instead of restoring the snapshot taken when
     * the dialog opened. Set by stop() and cleared when the next dialog is shown.
     */
    private boolean stopping;
    private AlertDialog dialog;
    private ListView list;
    /** Not final — detached from the list on dismiss. */
    private BaseAdapter adapter;
    private int selected;
    private int count;
    private Bitmap[] thumbs;
    private Set<String> padSeen = new HashSet<>();

    /** @param base the game's file-IPC directory */
    SaveDialogBridge(SaveDialogHost host, File base) {
        this.host = host; this.base = base;
    }

    /** Begin polling for save dialog requests. */
    void start() {
        if (polling) return;
        polling = true; main.postDelayed(this::poll, 250);
    }

    /**
     * Stop polling and dismiss any open dialog, answering it with cancel so the game does not wait
     * for a result that never comes.
     * Sets {@code stopping=true} to suppress pad state restore on the
     * dismiss listener.
     */
    void stop() {
        polling = false; main.removeCallbacksAndMessages(null);
        if (dialog != null) { stopping = true; cancel(); dialog.dismiss(); }
    }

    /** @return {@code true} if the save dialog is currently visible */
    boolean isOpen() { return open; }
    /** Cancel the current dialog (same as user pressing Cancel or circle). */
    void cancel() { answer(false, -1); }

    /**
     * Main-thread poll: scans for {@code save-dialog.request}.
     * Parses all items, shows dialog, then polls for pad input.
     */
    private void poll() {
        if (host.isHostDestroyed()) return;
        File request = new File(base, "save-dialog.request");
        if (!open && request.isFile()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(request), "UTF-8"))) {
                // The request must start with an "ok" line; anything else is handled like a failed
                // parse below.
                if (!"ok".equals(reader.readLine())) throw new IOException("bad handshake");
                // A short file makes readLine return null, and the resulting exception is caught
                // below; the same goes for a bad or negative count.
                int type = Integer.parseInt(reader.readLine().trim());
                int nsaves = Integer.parseInt(reader.readLine().trim());
                String[] titles = new String[nsaves], subs = new String[nsaves], dates = new String[nsaves];
                for (int index = 0; index < nsaves; index++) {
                    titles[index] = reader.readLine();
                    subs[index] = reader.readLine();
                    dates[index] = reader.readLine();
                }
                // Deleting the request before showing keeps later polls from reading it again;
                // open also blocks them until dismissal.
                request.delete(); show(type, titles, subs, dates);
            } catch (Exception caught) {
                Log.e("Devil May Cry 4", "save list request: " + caught);
                // Clearing the flag first makes sure a cancel answer is written even if an earlier
                // dialog was already answered.
                request.delete(); answered.set(false); answer(false, -1);
            }
        }
        // Reschedules itself every 250 ms; stop() removes the pending callback, and a destroyed
        // host ends the loop.
        if (open) pollPad(); main.postDelayed(this::poll, 250);
    }

    /**
     * Build and show the native dialog with a scrollable ListView.
     * Thumbnails are loaded from per-save image files.
     */
    private void show(int type, String[] titles, String[] subs, String[] dates) {
        open = true; stopping = false; answered.set(false);
        // Taken before reset() so that dismissal can restore the pad exactly as it was.
        String snapshot = host.pad().snapshot();
        host.pad().setDialogActive(true);
        host.pad().reset();
        host.closeDrawer();
        // Starts empty, so the first pad poll treats every held button as newly pressed.
        padSeen = new HashSet<>();
        selected = 0; count = titles.length;
        thumbs = new Bitmap[count]; boolean any = false;
        for (int index = 0; index < count; index++) {
            File pic = new File(base, "save-dialog.request.p" + index);
            if (pic.isFile()) { Bitmap b = BitmapFactory.decodeFile(pic.getPath());
                if (b != null) { thumbs[index] = b; any = true; } }
        }
        // If any thumbnail loaded, every row keeps the image slot, even rows with a null bitmap,
        // so the text lines up.
        final boolean hasThumbs = any;
        list = new ListView(host.context());
        adapter = new BaseAdapter() {
            @Override public int getCount() { return count; }
            @Override public Object getItem(int p) { return p; }
            @Override public long getItemId(int p) { return p; }
            @Override public View getView(int p, View v, ViewGroup parent) {
                LinearLayout row = new LinearLayout(host.context()); row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(host.dp(12), host.dp(8), host.dp(12), host.dp(8));
                row.setBackgroundResource(android.R.drawable.list_selector_background);
                if (hasThumbs) { ImageView img = new ImageView(host.context()); img.setImageBitmap(thumbs[p]);
                    img.setAdjustViewBounds(true); row.addView(img, new LinearLayout.LayoutParams(host.dp(76), host.dp(43))); }
                LinearLayout col = new LinearLayout(host.context()); col.setOrientation(LinearLayout.VERTICAL);
                col.setPadding(hasThumbs ? host.dp(10) : 0, 0, 0, 0);
                TextView tt = new TextView(host.context()); tt.setTextSize(15); tt.setTextColor(0xffe8e8e8); tt.setSingleLine(true); tt.setEllipsize(android.text.TextUtils.TruncateAt.END);
                TextView ts = new TextView(host.context()); ts.setTextSize(12); ts.setTextColor(0xffb0b0b0); ts.setSingleLine(true); ts.setEllipsize(android.text.TextUtils.TruncateAt.END);
                TextView td = new TextView(host.context()); td.setTextSize(12); td.setTextColor(0xff909090); td.setSingleLine(true);
                tt.setText(titles[p]); ts.setText(subs[p]); td.setText(dates[p]);
                col.addView(tt); col.addView(ts); col.addView(td);
                row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // The highlight follows selected; move() calls notifyDataSetChanged so rows are
                // rebuilt with the new flag.
                row.setSelected(p == selected); return row;
            }
        };
        list.setAdapter(adapter); list.setOnItemClickListener((p, v, position, id) -> answer(true, position));
        dialog = new AlertDialog.Builder(host.context())
                .setTitle(type == 1 ? "Save game" : type == 2 ? "Load game" : "Delete save")
                .setView(list).setNegativeButton("Cancel", (d, w) -> answer(false, -1))
                .setOnCancelListener(d -> answer(false, -1)).create();
        // The dialog's window takes the pad's key events; the game screen turns them into the pad
        // state pollPad reads (and Back into cancel()).
        dialog.setOnKeyListener((d, code, event) -> ((android.app.Activity) host.context()).dispatchKeyEvent(event));
        dialog.setOnDismissListener(d -> {
            open = false; host.pad().setDialogActive(false);
            if (stopping) host.pad().reset(); else host.pad().restore(snapshot);
            host.immersive(); host.requestFocus();
            // The adapter is detached before the bitmaps are recycled, so no row draws a recycled
            // thumbnail.
            if (list != null) list.setAdapter(null);
            if (thumbs != null) { for (Bitmap bitmap : thumbs) if (bitmap != null) bitmap.recycle(); }
            thumbs = null;
        }); dialog.show();
    }

    /** Move list selection up or down (wrapping) with smooth scroll. */
    private void move(int delta) {
        // Adding count keeps the sum non-negative; with count 5, selected 0 and delta -1 the
        // result is (0-1+5)%5 = 4.
        if (count <= 0) return; selected = (selected + delta + count) % count;
        if (adapter != null) adapter.notifyDataSetChanged(); if (list != null) list.smoothScrollToPosition(selected);
    }

    /** Detects newly-pressed pad buttons while the dialog is open. */
    private void pollPad() {
        Set<String> fresh = new HashSet<>(host.pad().currentButtons());
        // Only buttons not held at the previous poll count, so a button released since then counts
        // again. Pressing up and down together gives no net move, and if cross and circle come
        // together, cross answers first.
        fresh.removeAll(padSeen); padSeen = host.pad().heldButtons();
        if (fresh.contains("up")) move(-1); if (fresh.contains("down")) move(1);
        if (fresh.contains("cross")) answer(true, selected); if (fresh.contains("circle")) answer(false, -1);
    }

    /**
     * Write the user's choice through a temporary file and rename, then dismiss.
     * The result file {@code save-dialog.request.result} holds the selected index.
     */
    private void answer(boolean ok, int index) {
        if (!answered.compareAndSet(false, true)) return;
        File temporary = new File(base, "save-dialog.request.result.tmp"), result = new File(base, "save-dialog.request.result");
        boolean wrote = false;
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(temporary), "UTF-8")) {
            // The result holds "ok <index>" or "cancel" on one line.
            // Closed before the rename, so the game never sees a partly written result.
            writer.write(ok ? ("ok " + index + "\n") : "cancel\n"); writer.close(); wrote = temporary.renameTo(result);
        } catch (Exception caught) { Log.e("Devil May Cry 4", "save answer: " + caught); }
        // The flag is reset so a later call may try again, but the dialog is dismissed either way.
        if (!wrote) { Log.e("Devil May Cry 4", "save answer: write/rename failed"); answered.set(false);
            if (dialog != null) dialog.dismiss(); return; }
        if (dialog != null) dialog.dismiss();
    }
}
