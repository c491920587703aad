/*
 * Holds one game patch and derives its resolution, frame rate, display label and group from the
 * name prefix, so renaming a patch changes how it is classed.
 */
package com.welvelix.android.data

data class GamePatch(
    val name: String,
    val note: String,
    val author: String,
    val validation: String,
    val defaultEnabled: Boolean,
    val appVersion: String,
    val appElf: String,
    val lines: List<PatchLine>,
    val targets: List<PatchTarget>,
) {
    /** e.g. "3840x2160" for a resolution patch, or null. */
    val resolution: String?
        get() = if (name.startsWith("Resolution Patch - ")) name.removePrefix("Resolution Patch - ") else null

    /** The resolution as a proper label, e.g. "4K" -> "3840×2160". */
    val displayName: String
        get() {
            // Patches without a resolution prefix keep their name as the label.
            val resolution = resolution ?: return name
            // Known shorthand maps to pixel sizes; any other value, such as "3840x2160", only
            // swaps x for ×.
            return when (resolution) {
                "480p" -> "854×480"
                "540p" -> "960×540"
                "720p" -> "1280×720"
                "900p" -> "1600×900"
                "1080p" -> "1920×1080"
                "1440p" -> "2560×1440"
                "1800p" -> "3200×1800"
                "4K" -> "3840×2160"
                else -> resolution.replace("x", "×")
            }
        }

    /** e.g. "60" for a frame-rate patch, or null. */
    val fps: String?
        get() = if (name.startsWith("Frame Rate Patch - ")) name.removePrefix("Frame Rate Patch - ").removeSuffix(" FPS") else null

    /** Category derived from the patch name. */
    val group: PatchGroup
        get() = when {
            // The first matching prefix wins, and names with no known prefix fall through to FIX.
            resolution != null -> PatchGroup.RESOLUTION
            fps != null -> PatchGroup.FRAME_RATE
            name.startsWith("Skip ") -> PatchGroup.VIDEO
            name.startsWith("Disable ") -> PatchGroup.EFFECT
            else -> PatchGroup.FIX
        }
}
