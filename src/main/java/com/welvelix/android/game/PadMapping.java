package com.welvelix.android.game;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pure (no Android) translation between physical gamepad inputs and logical
 * PlayStation button names, driven by a user-remappable table.
 *
 * <p>Each physical input is identified by a source key, and a mapping stores
 * {@code source -> target}:
 * <ul>
 *   <li>{@code scan:<code>} a Linux input scancode ({@code BTN_SOUTH} ...)
 *   <li>{@code key:<code>} an Android {@code KeyEvent.KEYCODE_*}
 *   <li>{@code axis:<axis>:<sign>} a capturable axis/trigger in one direction,
 *       e.g. {@code axis:16:-} (D-pad up), {@code axis:17:+} (LTRIGGER pressed)
 * </ul>
 * and a target is one of the 16 PS button names ({@link #PS_BUTTONS}).
 *
 * <p>Resolution rules:
 * <ul>
 *   <li>a user mapping for that exact source wins;
 *   <li>otherwise buttons fall back to the built-in defaults (axes have none, so
 *       an unmapped axis is ignored);
 *   <li>an explicit user mapping may target an axis direction, turning that axis
 *       into a button.
 * </ul>
 *
 * <p>Joystick axes are not capturable.
 */
public final class PadMapping {

    private PadMapping() {}

    /** The 16 logical PlayStation buttons a physical source can be set to. */
    public static final String[] PS_BUTTONS = {
            "cross", "circle", "square", "triangle",
            "l1", "r1", "l2", "r2", "l3", "r3",
            "options", "touchpad", "up", "down", "left", "right" };

    // Axes a user may capture:
    //   15 HAT_X 16 HAT_Y 17 LTRIGGER 18 RTRIGGER 22 GAS 23 BRAKE
    public static final int AXIS_HAT_X  = 15;
    public static final int AXIS_HAT_Y  = 16;
    public static final int AXIS_LTRIGGER = 17;
    public static final int AXIS_RTRIGGER = 18;
    public static final int AXIS_GAS    = 22;
    public static final int AXIS_BRAKE  = 23;
    public static final int[] CAPTURABLE_AXES = {
            AXIS_HAT_X, AXIS_HAT_Y, AXIS_LTRIGGER, AXIS_RTRIGGER,
            AXIS_GAS, AXIS_BRAKE };

    // Built-in defaults used when no user mapping applies.
    private static final Map<Integer, String> SCAN_DEFAULTS = buildScanDefaults();
    private static final Map<Integer, String> KEY_DEFAULTS  = buildKeyDefaults();

    private static Map<Integer, String> buildScanDefaults() {
        // Insertion order is kept so defaultSourceFor scans entries in a fixed order.
        Map<Integer, String> m = new LinkedHashMap<>();
        m.put(304, "cross");     // BTN_SOUTH
        m.put(305, "circle");    // BTN_EAST
        m.put(307, "square");    // BTN_WEST
        m.put(308, "triangle");  // BTN_NORTH
        m.put(310, "l1");        // BTN_TL (LB)
        m.put(311, "r1");        // BTN_TR (RB)
        m.put(312, "l2");        // BTN_TL2 (LT)
        m.put(313, "r2");        // BTN_TR2 (RT)
        m.put(314, "touchpad");  // BTN_SELECT (Share)
        m.put(315, "options");   // BTN_START (Options)
        m.put(317, "l3");        // BTN_THUMBL (L-stick click)
        m.put(318, "r3");        // BTN_THUMBR (R-stick click)
        return Collections.unmodifiableMap(m);
    }

    private static Map<Integer, String> buildKeyDefaults() {
        Map<Integer, String> m = new LinkedHashMap<>();
        m.put(96,  "cross");     // KEYCODE_BUTTON_A
        m.put(97,  "circle");    // KEYCODE_BUTTON_B
        m.put(99,  "square");    // KEYCODE_BUTTON_X
        m.put(100, "triangle");  // KEYCODE_BUTTON_Y
        m.put(102, "l1");        // KEYCODE_BUTTON_L1
        m.put(103, "r1");        // KEYCODE_BUTTON_R1
        m.put(104, "l2");        // KEYCODE_BUTTON_L2
        m.put(105, "r2");        // KEYCODE_BUTTON_R2
        m.put(106, "l3");        // KEYCODE_BUTTON_THUMBL
        m.put(107, "r3");        // KEYCODE_BUTTON_THUMBR
        m.put(108, "options");   // KEYCODE_BUTTON_START
        m.put(109, "touchpad");  // KEYCODE_BUTTON_SELECT
        m.put(19,  "up");        // KEYCODE_DPAD_UP
        m.put(20,  "down");      // KEYCODE_DPAD_DOWN
        m.put(21,  "left");      // KEYCODE_DPAD_LEFT
        m.put(22,  "right");     // KEYCODE_DPAD_RIGHT
        return Collections.unmodifiableMap(m);
    }

    public static String scanSource(int code)  { return "scan:" + code; }
    public static String keySource(int code)   { return "key:" + code; }
    /** A negative {@code direction} gives the {@code -} side, anything else the {@code +} side. */
    public static String axisSource(int axis, float direction) {
        // Zero and -0.0f are not below 0f, so both map to the '+' side.
        return "axis:" + axis + ":" + (direction < 0f ? '-' : '+');
    }

    /**
     * Resolve a button physical input to a PS button, or {@code null} if it is
     * unbound. A {@code scan:} source is only consulted for scancodes 304..318.
     */
    public static String resolveButton(Map<String, String> map, int scan, int keycode) {
        // Scancodes outside 304..318 skip straight to the keycode. Inside the range, a user scan
        // mapping wins, then the scan default; codes with no default (306, 309, 316) still fall
        // through to the keycode lookup.
        if (scan >= 304 && scan <= 318) {
            String t = lookup(map, scanSource(scan));
            if (t != null) return t;
            String d = SCAN_DEFAULTS.get(scan);
            if (d != null) return d;
        }
        String t = lookup(map, keySource(keycode));
        if (t != null) return t;
        // Null when the keycode has no default either.
        return KEY_DEFAULTS.get(keycode);
    }

    /**
     * Resolve a captured axis (or trigger) to a logical button when its magnitude is
     * at least 0.5. Only an {@code axis:<axis>:<sign>} user entry applies; there is no
     * default, so an unmapped axis is inert.
     * Returns {@code null} for a non-capturable axis, below threshold, or unmapped.
     */
    public static String resolveAxis(Map<String, String> map, int axis, float value) {
        float s = Math.abs(value);
        // Magnitude below 0.5 is treated as released in either direction, so -0.4 and 0.4 both
        // give null.
        if (s < 0.5f) return null;
        for (int a : CAPTURABLE_AXES) {
            if (a != axis) continue;
            // The sign of value picks the side, so axis 16 at -0.8 looks up "axis:16:-" and at
            // +0.8 looks up "axis:16:+". A capturable axis with no such entry gives null.
            return lookup(map, axisSource(axis, value));
        }
        return null;
    }

    /** A user mapping from {@code source}, if valid, else null (caller falls back to default). */
    public static String lookup(Map<String, String> map, String source) {
        // With a null map only the built-in defaults can resolve.
        if (map == null || source == null) return null;
        String t = map.get(source);
        // A stored target that is not a PS button name counts as unmapped, so the caller's default
        // still applies.
        return isValidTarget(t) ? t : null;
    }

    public static boolean isValidTarget(String name) {
        if (name == null) return false;
        for (String b : PS_BUTTONS) if (b.equals(name)) return true;
        return false;
    }

    /**
     * True if {@code source} is well formed: a {@code scan:} or {@code key:} source
     * with an integer code, or an {@code axis:<axis>:<sign>} source whose axis is one of
     * {@link #CAPTURABLE_AXES} and whose sign is {@code -} or {@code +}.
     * Sources shorter than 6 characters are rejected.
     */
    public static boolean isKnownSource(String source) {
        if (source == null || source.length() < 6) return false;
        if (source.startsWith("scan:") || source.startsWith("key:")) {
            // The code is whatever follows the first colon. Because parseInt accepts signs,
            // "scan:-1" passes, but a code equal to Integer.MIN_VALUE is rejected since it matches
            // the sentinel.
            return parseTrailingInt(source.substring(source.indexOf(':') + 1)) != Integer.MIN_VALUE;
        }
        if (source.startsWith("axis:")) {
            int colon = source.lastIndexOf(':');
            // If the last colon is the one at index 4 in "axis:", there is no sign part.
            if (colon < 5) return false;             // no ':<sign>' part after the axis number
            // Only the final character is checked as the sign.
            char dir = source.charAt(source.length() - 1);
            if (dir != '-' && dir != '+') return false;
            // The axis number lies between "axis:" and the last colon, so "axis:17:+" yields 17.
            int axis = parseTrailingInt(source.substring(5, colon));
            if (axis == Integer.MIN_VALUE) return false;
            for (int a : CAPTURABLE_AXES) if (a == axis) return true;
            return false;
        }
        return false;
    }

    /** Built-in default physical source for a PS button name, or null. */
    public static String defaultSourceFor(String psButton) {
        if (!isValidTarget(psButton)) return null;
        // Scan defaults are searched first, so buttons present in both tables return a scan
        // source. D-pad names exist only in the key defaults.
        for (Map.Entry<Integer, String> e : SCAN_DEFAULTS.entrySet())
            if (e.getValue().equals(psButton)) return scanSource(e.getKey());
        for (Map.Entry<Integer, String> e : KEY_DEFAULTS.entrySet())
            if (e.getValue().equals(psButton)) return keySource(e.getKey());
        return null;
    }

    /** {@code Integer.parseInt} that never throws, returning a sentinel for a bad numeric suffix (keeps {@link #isKnownSource} total). */
    private static int parseTrailingInt(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return Integer.MIN_VALUE; }
    }
}
