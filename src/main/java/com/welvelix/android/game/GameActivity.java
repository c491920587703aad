package com.welvelix.android.game;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.welvelix.android.R;
import com.welvelix.android.core.settings.FrameGenSettings;
import com.welvelix.android.core.settings.GamePrefs;
import com.welvelix.android.core.settings.Gow3Settings;
import com.welvelix.android.core.settings.LanguageManager;
import com.welvelix.android.data.Gow3Data;
import com.welvelix.android.data.Gow3Prepare;
import com.welvelix.android.data.PatchCatalog;
import com.welvelix.android.data.PatchCatalogException;
import com.welvelix.android.data.model.GameIdentity;
import com.welvelix.android.data.session.LosslessDllManager;
import com.welvelix.android.data.session.LosslessDllState;
import com.welvelix.android.game.drawer.GameDrawer;
import com.welvelix.android.game.drawer.GameDrawerCallbacks;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * The game screen, started by MainActivity with action=launch. It prepares the game data, then runs
 * the present, audio and save-dialog bridges over the IPC folder, feeds the pad state from key and
 * motion events, and hosts the in-game drawer (Back opens and closes it) and the performance HUD.
 */
public final class GameActivity extends Activity implements SaveDialogHost, GameDrawerCallbacks {
    private static final String TAG = "GameActivity";
    /**
     * The game's IPC folder under filesDir: the present socket, the audio FIFO (+ .ready), the
     * save-dialog request/result files, framegen.state and framegen.stats.
     */
    static final String IPC_DIR = "gow3port/ipc";
    static final String SOCKET = "present.sock";
    static final String AUDIO_FIFO = "audio.fifo";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PadState pad = new PadState();
    // The button each capturable axis holds down now, so it can be released when the axis returns.
    private final Map<Integer, String> axisButtons = new HashMap<>();
    private GamePrefs prefs;
    private Map<String, String> padMap;
    private File ipc, config;
    private FrameLayout root;
    private TextView status, hud;
    private GameDrawer drawer;
    private AudioBridge audio;
    private SaveDialogBridge saveDialog;
    private long hudFrames, hudTime;

    /** The user's app language, as MainActivity applies it. */
    @Override
    protected void attachBaseContext(Context base) {
        Configuration config = new Configuration(base.getResources().getConfiguration());
        config.setLocale(LanguageManager.INSTANCE.resolve(base));
        super.attachBaseContext(base.createConfigurationContext(config));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!"launch".equals(getIntent().getStringExtra("action"))) { finish(); return; }
        prefs = new GamePrefs(this);
        padMap = prefs.padMapping();
        ipc = new File(getFilesDir(), IPC_DIR);

        SurfaceView surface = new SurfaceView(this);
        status = new TextView(this);
        status.setTextColor(0xFFFFFFFF);
        status.setGravity(Gravity.CENTER);
        status.setPadding(dp(24), dp(24), dp(24), dp(24));
        hud = new TextView(this);
        hud.setTextColor(0xFFFFFFFF);
        hud.setTextSize(12f);
        hud.setBackgroundColor(0x99000000);
        hud.setPadding(dp(8), dp(4), dp(8), dp(4));
        hud.setVisibility(View.GONE);
        root = new FrameLayout(this);
        root.setFocusable(true);
        root.addView(surface);
        root.addView(status, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        FrameLayout.LayoutParams hudAt = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        hudAt.setMargins(dp(8), dp(8), 0, 0);
        root.addView(hud, hudAt);
        setContentView(root);
        immersive();

        String failure = launch();
        if (failure != null) { status.setText(failure); return; }
        ipc.mkdirs();
        writeFrameGenState();

        // The mode tells the present side how to fit frames into the surface: display_stretch
        // (0 fit, 1 stretch, 2 crop).
        String present = Gow3Present.start(surface.getHolder(), new File(ipc, SOCKET).getPath(),
                intOr(Gow3Settings.read(config).get("display_stretch"), 0));
        status.setText(present);
        if (present.startsWith("bridge running")) status.setVisibility(View.GONE);

        audio = new AudioBridge(new File(ipc, AUDIO_FIFO));
        audio.start();
        if (!audio.awaitReady(1000)) Log.w(TAG, "audio bridge is not ready yet");

        saveDialog = new SaveDialogBridge(this, ipc);
        saveDialog.start();

        drawer = new GameDrawer(this, this);
        root.addView(drawer.view(), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        hud.setVisibility(prefs.perfHudEnabled() ? View.VISIBLE : View.GONE);
        hudFrames = Gow3Present.frames();
        hudTime = SystemClock.uptimeMillis();
        main.postDelayed(this::tickHud, 1000);
    }

    /**
     * Prepares the data folder (with the dmc.ini shipped as an asset as default), reads dmc.ini,
     * loads the patch catalog and writes the patched boot files. Returns the failure message, or
     * null when the game can start.
     */
    private String launch() {
        String gameDir = prefs.gameDir(), updateDir = prefs.updateDir();
        try {
            Gow3Data.prepare(this);
            config = Gow3Data.config(this);
            Map<String, String> ini = Gow3Settings.read(config);
            File game = gameDir == null ? null : new File(gameDir);
            File update = updateDir == null ? null : new File(updateDir);
            PatchCatalog catalog = PatchCatalog.load(game, update, getAssets());
            Gow3Prepare.Result r = Gow3Prepare.prepare(this, game, update, catalog, ini);
            return r.getOk() ? null : r.getMessage();
        } catch (PatchCatalogException e) {
            // The same text the Home card shows for this problem.
            return getString(GameIdentity.INSTANCE.problemMessageRes(e.getProblem()));
        } catch (Exception e) {
            Log.e(TAG, "launch failed", e);
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    /** Frame rate since the last tick and the frame-generation stats the game writes. */
    private void tickHud() {
        long frames = Gow3Present.frames(), now = SystemClock.uptimeMillis();
        float fps = (frames - hudFrames) * 1000f / Math.max(1, now - hudTime);
        hudFrames = frames;
        hudTime = now;
        String text = String.format(Locale.US, "%.0f FPS", fps);
        FrameGenSettings.Stats stats = FrameGenSettings.readStats(new File(ipc, FrameGenSettings.STATS_FILE_NAME));
        if (stats != null) {
            text += "\n" + getString(R.string.drawer_summary_framegen_fmt,
                    stats.sourceFps, stats.presentedFps, stats.multiplier);
        }
        hud.setText(text);
        main.postDelayed(this::tickHud, 1000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        immersive();
        if (audio != null) audio.resume();
    }

    @Override
    protected void onPause() {
        if (audio != null) audio.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        main.removeCallbacksAndMessages(null);
        if (audio != null) {
            saveDialog.stop();
            audio.stop();
            Gow3Present.stop();
        }
        super.onDestroy();
    }

    // ---- Input: Back for the dialog and the drawer, pad buttons into the pad state ----

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        if (drawer == null) return super.dispatchKeyEvent(e);
        if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                if (pad.isDialogActive()) saveDialog.cancel();
                else if (drawer.isOpen()) drawer.close();
                else drawer.open();
            }
            return true;
        }
        // While the drawer is open, keys move through its rows instead of reaching the pad.
        String button = drawer.isOpen() ? null
                : PadMapping.resolveButton(padMap, e.getScanCode(), e.getKeyCode());
        if (button == null) return super.dispatchKeyEvent(e);
        pad.set(button, e.getAction() == KeyEvent.ACTION_DOWN);
        return true;
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        if (drawer == null || drawer.isOpen()) return super.dispatchGenericMotionEvent(e);
        boolean used = false;
        for (int axis : PadMapping.CAPTURABLE_AXES) {
            String now = PadMapping.resolveAxis(padMap, axis, e.getAxisValue(axis));
            String before = axisButtons.put(axis, now);
            if (!Objects.equals(before, now)) {
                if (before != null) pad.set(before, false);
                if (now != null) pad.set(now, true);
            }
            used |= before != null || now != null;
        }
        // Unmapped axes are left to Android, which turns a D-pad hat into D-pad keys.
        return used || super.dispatchGenericMotionEvent(e);
    }

    // ---- SaveDialogHost ----

    @Override public boolean isHostDestroyed() { return isDestroyed(); }
    @Override public PadState pad() { return pad; }
    @Override public void closeDrawer() { if (drawer != null) drawer.close(); }
    @Override public Context context() { return this; }
    @Override public int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    @SuppressWarnings("deprecation")
    @Override
    public void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override public void requestFocus() { root.requestFocus(); }

    // ---- GameDrawerCallbacks ----

    @Override
    public boolean isFrameGenDllPresent() {
        return new LosslessDllManager(this).resolve() instanceof LosslessDllState.Installed;
    }

    @Override public FrameGenSettings.Config frameGenConfig() { return FrameGenSettings.read(config); }

    @Override
    public void setFrameGenEnabled(boolean enabled) {
        FrameGenSettings.Config c = frameGenConfig();
        storeFrameGen(new FrameGenSettings.Config(enabled, c.multiplier, c.flowScale));
    }

    @Override
    public void setFrameGenMultiplier(int multiplier) {
        FrameGenSettings.Config c = frameGenConfig();
        storeFrameGen(new FrameGenSettings.Config(c.enabled, multiplier, c.flowScale));
    }

    @Override
    public void setFrameGenFlowScale(float flowScale) {
        FrameGenSettings.Config c = frameGenConfig();
        storeFrameGen(new FrameGenSettings.Config(c.enabled, c.multiplier, flowScale));
    }

    private void storeFrameGen(FrameGenSettings.Config c) {
        FrameGenSettings.save(config, c);
        writeFrameGenState();
    }

    /** vsync on with frame generation, and the game told the stored setting through framegen.state. */
    private void writeFrameGenState() {
        FrameGenSettings.ensureVsyncForFrameGen(config);
        FrameGenSettings.writeState(new File(ipc, FrameGenSettings.STATE_FILE_NAME), FrameGenSettings.read(config));
    }

    @Override public boolean isPerfHudEnabled() { return prefs.perfHudEnabled(); }

    @Override
    public void onTogglePerfHud() {
        prefs.setPerfHudEnabled(!prefs.perfHudEnabled());
        hud.setVisibility(prefs.perfHudEnabled() ? View.VISIBLE : View.GONE);
    }

    private static int intOr(String value, int fallback) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
