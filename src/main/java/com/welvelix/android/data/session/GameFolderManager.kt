package com.welvelix.android.data.session

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.welvelix.android.R
import com.welvelix.android.core.settings.GamePrefs
import java.io.File

/** Chooses the game and update directories (SAF trees), verifying each holds a
 *  game build (eboot.bin). Both persist in [GamePrefs]. */
class GameFolderManager(private val activity: Activity) {

    companion object {
        /**
         * Request codes must stay distinct; the host forwards every result here and unknown codes
         * are ignored.
         */
        const val REQUEST_GAME_FOLDER = 1001
        const val REQUEST_STORAGE = 1002
        const val REQUEST_UPDATE_FOLDER = 1007
        // Title serial subfolders, tried only if the picked folder does not
        // hold eboot.bin directly. `isGame` is the real validation; this just
        // relieves users from manually descending to the serial folder.
        private val SERIALS = arrayOf(
            "CUSA01740", "CUSA00900", "CUSA00207", "CUSA00208", "CUSA00299", "CUSA01363",
            "CUSA03179", "CUSA03014", "CUSA03023", "CUSA01022", "CUSA01708", "CUSA01623", "CUSA01715",
            "CUSA01720"
        )
    }

    private val gamePrefs = GamePrefs(activity)
    /**
     * Remembers which picker to open once the permission request returns.
     */
    private var pendingFolderKind: Kind? = null

    private enum class Kind { GAME, UPDATE }

    /** True when storage can be read, a directory is configured AND it still
     *  holds a game build. */
    fun hasGameFolder(): Boolean {
        // A stored path does not count once read permission has been revoked.
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) return false
        val p = gamePrefs.gameDir() ?: return false
        return isGame(File(p))
    }

    /** Path of the configured update directory, or null. */
    fun updateFolder(): String? = gamePrefs.updateDir()

    /** True when an update directory is set and holds a game build that is NOT
     *  the game folder (the folders must differ). */
    fun hasUpdateFolder(): Boolean {
        val u = updateFolder() ?: return false
        val g = gamePrefs.gameDir() ?: return false
        // Compared by canonical path, so two routes to the same directory count as the same
        // folder.
        return isGame(File(u)) && !sameAs(File(u), File(g))
    }

    fun ensureGameFolder() { if (!hasGameFolder()) chooseGameFolder() }

    /** Open the folder picker for the game build. */
    fun chooseGameFolder() = chooseFolder(Kind.GAME)

    /** Open the folder picker for the update directory. */
    fun chooseUpdateFolder() = chooseFolder(Kind.UPDATE)

    fun clearUpdateFolder() = gamePrefs.clearUpdateDir()

    private fun chooseFolder(kind: Kind) {
        if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            pendingFolderKind = kind
            activity.requestPermissions(
                arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_STORAGE)
        } else {
            showFolderDialog(kind)
        }
    }

    /** Called from the host's permission callback. */
    fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
        if (requestCode != REQUEST_STORAGE) return
        // Cleared before use so a later result cannot reuse a stale kind.
        val kind = pendingFolderKind; pendingFolderKind = null
        if (grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A lost kind falls back to the game picker.
            showFolderDialog(kind ?: Kind.GAME)
        } else {
            // Storage permission is required to pick a folder — explain it.
            AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.storage_permission_title))
                .setMessage(activity.getString(R.string.storage_permission_message))
                .setPositiveButton(activity.getString(R.string.dialog_ok), null)
                .show()
        }
    }

    /** Called from the host's activity-result: handles a chosen folder.
     *  A bad pick offers to choose again; a cancelled game pick re-prompts. */
    fun onFolderResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val kind = when (requestCode) {
            REQUEST_GAME_FOLDER -> Kind.GAME; REQUEST_UPDATE_FOLDER -> Kind.UPDATE; else -> return
        }
        val uri = data?.data
        if (resultCode == Activity.RESULT_OK && uri != null) {
            var dir = folderOf(uri)
            // Only one level is searched. The first serial in SERIALS order that holds eboot.bin
            // wins.
            if (dir != null && !isGame(dir)) {                  // descend into the serial folder once
                for (s in SERIALS) { val sub = File(dir, s); if (isGame(sub)) { dir = sub; break } }
            }
            val err = validate(kind, dir)
            if (err != null) {
                val title = if (kind == Kind.UPDATE)
                    activity.getString(R.string.not_a_game_update_folder)
                else
                    activity.getString(R.string.not_a_game_folder)
                AlertDialog.Builder(activity)
                    .setTitle(title).setMessage(err)
                    .setPositiveButton(activity.getString(R.string.choose_again)) { _, _ -> showFolderDialog(kind) }
                    .show()
                return
            }
            // Cannot be null here, because validate rejects a null dir.
            val path = dir!!.path
            if (kind == Kind.GAME) gamePrefs.setGameDir(path) else gamePrefs.setUpdateDir(path)
        } else {
            // Cancelled. Game: re-prompt to ensure a game folder. Update: keep
            // the current value unchanged.
            if (kind == Kind.GAME) ensureGameFolder()
        }
    }

    /** Validates a picked folder for [kind]. Returns null when valid,
     *  otherwise the dialog message. */
    private fun validate(kind: Kind, dir: File?): String? {
        if (dir == null) return activity.getString(R.string.no_eboot)
        if (!isGame(dir)) return activity.getString(R.string.no_eboot_path_fmt, dir.path)
        if (kind == Kind.UPDATE) {
            // With no game folder set, the update folder is not compared against it.
            val g = gamePrefs.gameDir() ?: ""
            if (g.isNotEmpty() && sameAs(dir, File(g)))
                return activity.getString(R.string.update_same_as_game)
        }
        return null
    }

    /**
     * canonicalFile can throw an IOException; absolute paths are compared instead.
     */
    private fun sameAs(a: File, b: File): Boolean =
        try { a.canonicalFile == b.canonicalFile } catch (e: Exception) { a.absolutePath == b.absolutePath }

    /** Themed folder-picker dialog. */
    private fun showFolderDialog(kind: Kind) {
        val current = if (kind == Kind.UPDATE) gamePrefs.updateDir() else gamePrefs.gameDir()
        val isUpdate = kind == Kind.UPDATE

        // Header card: eyebrow + title, description, full-width action button.
        val wrap = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(22), dp(24), dp(24))
            background = roundedBackground(0xFF151A23.toInt(), 0xFF4FB3E8.toInt(), 20)
        }

        val eyebrow = TextView(activity).apply {
            text = activity.getString(if (isUpdate) R.string.folder_eyebrow_update else R.string.folder_eyebrow_game)
            textSize = 11f
            letterSpacing = 0.18f
            setTextColor(0xFF4FB3E8.toInt())
        }

        val title = TextView(activity).apply {
            text = activity.getString(if (isUpdate) R.string.folder_title_update else R.string.folder_title_game)
            textSize = 22f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFFEAF2F8.toInt())
            setPadding(0, dp(7), 0, 0)
        }

        val desc = TextView(activity).apply {
            text = (if (isUpdate) activity.getString(R.string.folder_message_update) else activity.getString(R.string.folder_message_game)) +
                (current?.let { activity.getString(R.string.folder_current_selection_fmt, it) } ?: "")
            textSize = 14f
            setTextColor(0xFF8A96A6.toInt())
            setLineSpacing(0f, 1.15f)
            setPadding(0, dp(12), 0, dp(20))
        }

        val action = TextView(activity).apply {
            text = activity.getString(if (isUpdate) R.string.folder_choose_update else R.string.folder_choose_game)
            gravity = Gravity.CENTER
            textSize = 13f
            letterSpacing = 0.08f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFFEAF2F8.toInt())
            background = roundedBackground(0xFF1F5FA8.toInt(), 0xFF4FB3E8.toInt(), 12)
            setPadding(0, dp(15), 0, dp(15))
            isFocusable = true
        }

        wrap.addView(eyebrow, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        wrap.addView(title, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        wrap.addView(desc, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        wrap.addView(action, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52)))

        val dialog = AlertDialog.Builder(activity).setView(wrap)
            // Cancelable when a selection already exists or for the update
            // folder — only the very first game-folder pick is a hard gate.
            .setCancelable(current != null || isUpdate).create()
        action.setOnClickListener {
            // Dismissed first so the dialog does not stay behind the system picker.
            dialog.dismiss()
            try {
                activity.startActivityForResult(
                    Intent(Intent.ACTION_OPEN_DOCUMENT_TREE),
                    if (isUpdate) REQUEST_UPDATE_FOLDER else REQUEST_GAME_FOLDER)
            } catch (e: Exception) {
                AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.no_folder_picker_fmt, e.toString()))
                    .setPositiveButton(activity.getString(R.string.dialog_ok), null).show()
            }
        }
        dialog.show()
        // A transparent window background lets the rounded card corners show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Sized after show(), so the dialog's default sizing cannot override it. Width is fixed at
        // 350dp.
        dialog.window?.setLayout(dp(350), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** True when [dir] directly holds a game build (eboot.bin). */
    private fun isGame(dir: File?): Boolean = dir != null && File(dir, "eboot.bin").isFile

    /** Resolves a SAF tree Uri (content://…/tree/primary:path/to/dir) to a File. */
    private fun folderOf(tree: Uri): File? {
        return try {
            // Throws for a Uri that is not a tree; the catch turns that into null.
            val docId = DocumentsContract.getTreeDocumentId(tree)   // e.g. "primary:Game/CUSA01740"
            val colon = docId.indexOf(':')
            // An id without a colon means the whole id is the volume, and the result is that
            // volume's root.
            val volume = if (colon < 0) docId else docId.substring(0, colon)
            val rel = if (colon < 0) "" else docId.substring(colon + 1)
            // "primary:Game/CUSA01740" becomes <external storage>/Game/CUSA01740. Any other volume
            // is looked up under /storage/<volume>.
            val root = if (volume.equals("primary", ignoreCase = true))
                Environment.getExternalStorageDirectory() else File("/storage/$volume")
            if (rel.isEmpty()) root else File(root, rel)
        } catch (e: Exception) { null }
    }

    /**
     * Truncates toward zero: 24dp at density 2.75 gives 66px.
     */
    private fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()

    private fun roundedBackground(fill: Int, stroke: Int, radiusDp: Int): GradientDrawable =
        GradientDrawable().apply {
            setColor(fill)
            cornerRadius = dp(radiusDp).toFloat()
            setStroke(dp(1), stroke)
        }
}
