/*
 * Shows one row per PlayStation button from PadMapping.PS_BUTTONS and lets the user bind a pad
 * key, scan code or axis to that button, saving the result through GamePrefs. The mapping held
 * here goes from source key to PlayStation button name, so each row finds its binding by searching
 * the map's values. Clicking a row calls startCapture, which arms a ten-second timeout. The next
 * qualifying key press or joystick axis then goes through completeCapture, while cancelCapture,
 * restoreDefaults or the timeout end capture without a new binding. Every change to capture state
 * or to the mapping ends with refreshAllRows, so labels and highlights stay in step.
 */
package com.welvelix.android.feature.settings

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import com.welvelix.android.R
import com.welvelix.android.core.settings.GamePrefs
import com.welvelix.android.core.settings.LanguageManager
import com.welvelix.android.game.PadMapping

import java.util.HashMap
import kotlin.math.roundToInt

/**
 * External pad button mapping screen.
 *
 * After choosing a PlayStation button in the list, pressing the wanted button (or axis) on the pad
 * binds that input to that PlayStation button. While capturing, dispatchKeyEvent and
 * dispatchGenericMotionEvent swallow all input.
 */
class PadMappingActivity : Activity() {

    /**
     * Initialised in onCreate; every later write goes through setPadMapping or clearPadMapping.
     */
    private lateinit var prefs: GamePrefs
    /**
     * Keys are source keys such as "key:…", "scan:…" or "axis:…", and values are PlayStation
     * button names; each change assigns a new map instead of mutating this one.
     */
    private var mapping: Map<String, String> = emptyMap()

    private lateinit var rowsContainer: LinearLayout
    private lateinit var hintBar: TextView

    /** When not null, that PlayStation button label is waiting for a new input. */
    private var capturing: String? = null
    /**
     * Uses the main looper so the timeout runs on the UI thread that owns the views it updates.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posted by startCapture with a 10 000 ms delay; if no input arrives first, capture ends
     * without changing the mapping.
     */
    private val captureTimeout = Runnable { cancelCapture() }

    /**
     * Wraps the base context in a configuration whose locale comes from LanguageManager, so every
     * getString on this screen uses the app's chosen language.
     */
    override fun attachBaseContext(newBase: Context) {
        val config = Configuration(newBase.resources.configuration)
        config.setLocale(LanguageManager.resolve(newBase))
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    /**
     * mapping must be loaded before buildUi, because buildRow calls refreshRow, which reads it to
     * fill each row's label.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = GamePrefs(this)
        mapping = prefs.padMapping()
        setContentView(buildUi())
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest pixel; at density
     * 2.75, dp(20) is 55, and dp(10) is 27.5, which rounds to 28.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).roundToInt()

    /**
     * Builds a vertical column of title, caption, scrolling rows and footer, then lays the hint
     * bar over the bottom of the frame, on top of that column.
     */
    private fun buildUi(): View {
        val root = FrameLayout(this).apply {
            background = ColorDrawable(0xF20B1018.toInt())
        }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(16), dp(20), dp(16))
        }
        column.addView(title(R.string.pad_mapping_title))
        column.addView(caption(R.string.pad_mapping_desc))

        rowsContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The 96 dp bottom padding lets the last rows scroll clear of the hint bar, which
            // floats over the bottom of the frame.
            setPadding(0, dp(10), 0, dp(96))
        }
        for (ps in PadMapping.PS_BUTTONS) {
            rowsContainer.addView(buildRow(ps))
        }
        val scroll = ScrollView(this).apply { addView(rowsContainer) }
        // Zero height with weight 1 gives the scroll view all the height that the title, caption
        // and footer leave free, which keeps the footer on screen.
        column.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        column.addView(buildFooter())

        hintBar = TextView(this).apply {
            background = rounded(0x334FB3E8)
            setPadding(dp(14), dp(12), dp(14), dp(12))
            textSize = 13f
            text = getString(R.string.pad_mapping_hint_idle)
            // Tapping the hint bar ends a pending capture; when nothing is capturing, it only
            // refreshes the rows.
            setOnClickListener { cancelCapture() }
        }

        root.addView(column)
        val hintParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
            setMargins(dp(20), 0, dp(20), dp(20))
        }
        // Added after the column so it draws above it.
        root.addView(hintBar, hintParams)
        return root
    }

    private fun title(resId: Int) = TextView(this).apply {
        text = getString(resId)
        textSize = 20f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(0xFFFFFFFF.toInt())
    }

    private fun caption(resId: Int) = TextView(this).apply {
        text = getString(resId)
        textSize = 12f
        setPadding(0, dp(4), 0, dp(8))
        setTextColor(0xFFA8B4C2.toInt())
    }

    /**
     * Creates one row whose right-hand label shows the current binding, and registers both views
     * so refreshRow can update them later.
     */
    private fun buildRow(psButton: String): View {
        val label = TextView(this).apply {
            text = getString(psButtonLabel(psButton))
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFFFFFFFF.toInt())
        }
        val bound = TextView(this).apply {
            textSize = 12f
            gravity = Gravity.END
        }
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dp(12), dp(10), dp(12), dp(10))
            background = rounded(0x14FFFFFF)
            addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(bound, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            // Clicking the row that is already capturing cancels capture; clicking any other row
            // moves capture to that row.
            setOnClickListener {
                if (capturing == psButton) cancelCapture() else startCapture(psButton)
            }
        }
        // These maps are filled from buildRow during onCreate; they already exist because property
        // initialisers run when the activity is constructed.
        rowBackgrounds[psButton] = row
        rowBoundLabels[psButton] = bound
        refreshRow(psButton)
        return row
    }

    private fun footerButton(labelRes: Int, action: () -> Unit) = TextView(this).apply {
        text = getString(labelRes)
        textSize = 13f
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(0xFF4FB3E8.toInt())
        gravity = Gravity.CENTER
        background = rounded(0x334FB3E8)
        setOnClickListener { action() }
    }

    private fun buildFooter(): View {
        val footer = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            setPadding(0, dp(8), 0, 0)
            // The footer sets its own layout params, which column.addView keeps; the 84 dp bottom
            // margin holds the buttons above the hint bar.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, dp(8), 0, dp(84)) }
        }
        val restore = footerButton(R.string.pad_mapping_restore) { restoreDefaults() }
        footer.addView(restore, LinearLayout.LayoutParams(dp(120), dp(40)).apply {
            marginEnd = dp(10)
        })
        footer.addView(footerButton(R.string.pad_mapping_done) { finish() },
            LinearLayout.LayoutParams(dp(120), dp(40)))
        return footer
    }

    /**
     * Each call makes a new drawable, so no two views share one background instance.
     */
    private fun rounded(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(10).toFloat()
    }

    /** Draws the row background and the "current binding" label for each PlayStation button. */
    private val rowBackgrounds = HashMap<String, View>()
    private val rowBoundLabels = HashMap<String, TextView>()

    /**
     * Picks one of three texts: a custom source that maps to this button; "unbound" when another
     * button's custom mapping took this button's default source; or the default source. If several
     * custom sources map to the same button, the first one the map iterates is shown.
     */
    private fun refreshRow(psButton: String) {
        val label = rowBoundLabels[psButton] ?: return
        val customSource = mapping.entries.firstOrNull { it.value == psButton }?.key
        when {
            customSource != null -> {
                label.text = describeSource(customSource)
                label.setTextColor(0xFF4FB3E8.toInt())
            }
            claimedByOther(psButton) -> {
                label.text = getString(R.string.pad_mapping_unbound)
                label.setTextColor(0xFF7A8696.toInt())
            }
            else -> {
                val def = PadMapping.defaultSourceFor(psButton)
                label.text = if (def != null) {
                    getString(R.string.pad_mapping_default_fmt, describeSource(def))
                } else {
                    getString(R.string.pad_mapping_unbound)
                }
                label.setTextColor(0xFFA8B4C2.toInt())
            }
        }
        // The capturing row gets the stronger tint, and every other row gets the plain one.
        rowBackgrounds[psButton]?.background = rounded(
            if (capturing == psButton) 0x664FB3E8 else 0x14FFFFFF
        )
    }

    /**
     * Decides whether another button's custom mapping took this PlayStation button's default source.
     */
    private fun claimedByOther(psButton: String): Boolean {
        // Example: if the default source of "cross" is D and mapping[D] is "circle", the owner is
        // circle, so cross is claimed and shows as unbound; if mapping[D] is "cross" or absent, it
        // is not claimed. A button without a default source is never claimed.
        val def = PadMapping.defaultSourceFor(psButton) ?: return false
        val owner = mapping[def]
        return owner != null && owner != psButton
    }

    private fun refreshAllRows() {
        for (ps in PadMapping.PS_BUTTONS) refreshRow(ps)
    }

    /**
     * Removing any pending timeout first stops a timer started for an earlier row from cancelling
     * this new capture early.
     */
    private fun startCapture(psButton: String) {
        handler.removeCallbacks(captureTimeout)
        capturing = psButton
        hintBar.text = getString(R.string.pad_mapping_hint_capture)
        refreshAllRows()
        handler.postDelayed(captureTimeout, 10_000)
    }

    private fun cancelCapture() {
        handler.removeCallbacks(captureTimeout)
        capturing = null
        hintBar.text = getString(R.string.pad_mapping_hint_idle)
        refreshAllRows()
    }

    /**
     * Does nothing when no capture is pending. Setting the source key replaces any earlier target
     * of that source, so one source drives only one PlayStation button; other sources already
     * mapped to this button are kept.
     */
    private fun completeCapture(sourceKey: String) {
        val psButton = capturing ?: return
        handler.removeCallbacks(captureTimeout)
        mapping = mapping.toMutableMap().also { it[sourceKey] = psButton }
        // Saved at once, so the binding persists even if the screen is left without pressing Done.
        prefs.setPadMapping(mapping)
        capturing = null
        hintBar.text = getString(R.string.pad_mapping_hint_idle)
        refreshAllRows()
    }

    /**
     * Clears both the stored and the in-memory mapping, so every row falls back to its default
     * source through refreshRow.
     */
    private fun restoreDefaults() {
        handler.removeCallbacks(captureTimeout)
        capturing = null
        prefs.clearPadMapping()
        mapping = emptyMap()
        hintBar.text = getString(R.string.pad_mapping_hint_idle)
        refreshAllRows()
        Toast.makeText(this, R.string.pad_mapping_restored, Toast.LENGTH_SHORT).show()
    }

    /**
     * Turns an incoming KeyEvent into a source key. Scan codes 304..318 become a scan source,
     * anything else a key code source; null if there is no key code either.
     */
    private fun sourceKeyFor(event: KeyEvent): String? {
        // The scan code is checked before the key code, so a press in that range is stored by scan
        // code even when it also has a key code.
        val code = event.scanCode
        if (code in 304..318) return PadMapping.scanSource(code)
        if (event.keyCode != KeyEvent.KEYCODE_UNKNOWN) return PadMapping.keySource(event.keyCode)
        return null
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (capturing != null) {
            // Maps only one physical press and ignores auto-repeat.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                // A press that yields no source key ends nothing, so capture keeps waiting for
                // another input or for the timeout.
                sourceKeyFor(event)?.let { completeCapture(it) }
            }
            // While capturing, presses, releases and auto-repeats are all swallowed.
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Only joystick-source motion is inspected; any other motion goes to the default dispatch,
        // even during capture.
        if (capturing != null && event.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
            // Axes are checked in CAPTURABLE_AXES order, and the first one pushed to at least half
            // its range wins; for example, a value of -0.7 binds that axis, while 0.3 is ignored
            // and capture keeps waiting.
            for (axis in PadMapping.CAPTURABLE_AXES) {
                val value = event.getAxisValue(axis)
                if (kotlin.math.abs(value) >= 0.5f) {
                    completeCapture(PadMapping.axisSource(axis, value))
                    break
                }
            }
            // While capturing, joystick motion events are swallowed.
            return true
        }
        return super.dispatchGenericMotionEvent(event)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removing the callback keeps the timeout from running after the activity is destroyed.
        handler.removeCallbacks(captureTimeout)
    }

    /** Turns a source key ("scan:…", "key:…", "axis:…") into a human-readable name. */
    private fun describeSource(key: String): String = when {
        // An unknown or unparsable scan number falls back to showing the raw key.
        key.startsWith("scan:") -> SCAN_LABELS[key.substringAfter("scan:").toIntOrNull()] ?: key
        key.startsWith("key:") -> {
            val code = key.substringAfter("key:").toIntOrNull()
            // For example, KEYCODE_BUTTON_A comes back from keyCodeToString as "KEYCODE_BUTTON_A"
            // and is shown as "BUTTON A".
            if (code != null) KeyEvent.keyCodeToString(code).removePrefix("KEYCODE_").replace('_', ' ')
            else key
        }
        key.startsWith("axis:") -> {
            val body = key.removePrefix("axis:")
            val axis = body.substringBefore(':').toIntOrNull()
            // The text after the last colon is appended to the axis name as the direction; for the
            // key "axis:N:D" with N equal to MotionEvent.AXIS_HAT_X, the label is "HAT X" followed
            // by D.
            val direction = body.substringAfterLast(':')
            val name = if (axis != null) AXIS_LABELS[axis] else null
            // An axis without an entry in AXIS_LABELS, or an unparsable axis number, shows the raw
            // key.
            if (name != null) "$name$direction" else key
        }
        else -> key
    }

    /**
     * Any name not listed, including "right" itself, gets R.string.pad_button_right.
     */
    private fun psButtonLabel(psButton: String) = when (psButton) {
        "cross" -> R.string.pad_button_cross
        "circle" -> R.string.pad_button_circle
        "square" -> R.string.pad_button_square
        "triangle" -> R.string.pad_button_triangle
        "l1" -> R.string.pad_button_l1
        "r1" -> R.string.pad_button_r1
        "l2" -> R.string.pad_button_l2
        "r2" -> R.string.pad_button_r2
        "options" -> R.string.pad_button_options
        "touchpad" -> R.string.pad_button_touchpad
        "up" -> R.string.pad_button_up
        "down" -> R.string.pad_button_down
        "left" -> R.string.pad_button_left
        "l3" -> R.string.pad_button_l3
        "r3" -> R.string.pad_button_r3
        else -> R.string.pad_button_right
    }

    companion object {
        // Display names per pad button scan code.
        private val SCAN_LABELS = mapOf(
            304 to "Pad A (South)", 305 to "Pad B (East)", 306 to "Pad C", 307 to "Pad X (North)",
            308 to "Pad Y (West)", 309 to "Pad Z", 310 to "Pad L1", 311 to "Pad R1",
            312 to "Pad L2", 313 to "Pad R2", 314 to "Pad Select", 315 to "Pad Start",
            316 to "Pad Mode", 317 to "Pad L3", 318 to "Pad R3",
        )
        /**
         * Only these axes get a readable name in describeSource; any other axis keeps its raw key
         * text.
         */
        private val AXIS_LABELS = mapOf(
            MotionEvent.AXIS_HAT_X to "HAT X",
            MotionEvent.AXIS_HAT_Y to "HAT Y",
            MotionEvent.AXIS_LTRIGGER to "LTRIGGER",
            MotionEvent.AXIS_RTRIGGER to "RTRIGGER",
            MotionEvent.AXIS_GAS to "GAS",
            MotionEvent.AXIS_BRAKE to "BRAKE",
        )
    }
}
