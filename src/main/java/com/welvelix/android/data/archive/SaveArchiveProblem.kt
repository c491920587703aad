package com.welvelix.android.data.archive

/**
 * Why a candidate archive is not importable.
 */
sealed class SaveArchiveProblem {

    /** The bytes are not a readable ZIP at all. */
    object NotAZip : SaveArchiveProblem()

    /** The ZIP holds no files. */
    object NoContent : SaveArchiveProblem()

    /**
     * An entry path is unsafe: empty, absolute, containing a backslash, or
     * with an empty, `.` or `..` segment.
     */
    data class UnsafePath(val name: String) : SaveArchiveProblem()

    /** The same path appears twice. */
    data class DuplicateEntry(val name: String) : SaveArchiveProblem()

    /** An entry sits outside `savedata`. */
    data class WrongLayout(val name: String) : SaveArchiveProblem()

    /**
     * An entry belongs to a different title, or to no supported title at
     * all.
     */
    data class UnsupportedTitle(val name: String, val expected: String?) : SaveArchiveProblem()
}
