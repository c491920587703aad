/*
 * Turns release tags into numeric upstream parts, a revision and a bionic flag, and orders them so
 * later tags compare greater; parse returns null for text it cannot read.
 */
package com.welvelix.android.data

/**
 * An Android release tag such as `v26.4.0-android1` or `0.22.8-bionic-v1`.
 *
 * The numeric upstream version is compared value-wise.
 */
data class AndroidReleaseVersion(
    val upstream: List<Long>,
    val androidRevision: Long,
    val bionic: Boolean = false,
) : Comparable<AndroidReleaseVersion> {
    override fun compareTo(other: AndroidReleaseVersion): Int {
        // Shorter lists are padded with zeros, so [1, 2] compares equal to [1, 2, 0] and below [1,
        // 2, 1].
        val width = maxOf(upstream.size, other.upstream.size)
        for (i in 0 until width) {
            val mine = upstream.getOrElse(i) { 0L }
            val theirs = other.upstream.getOrElse(i) { 0L }
            if (mine != theirs) return mine.compareTo(theirs)
        }
        // The revision breaks ties only when all upstream parts match; the bionic flag plays no
        // part in the order.
        return androidRevision.compareTo(other.androidRevision)
    }

    override fun toString(): String =
        "${upstream.joinToString(".")}${if (bionic) "-bionic-v" else "-android"}$androidRevision"

    companion object {
        private val PATTERN =
            Regex("""v?(\d+(?:\.\d+)*)-(android|bionic)(?:-v)?(\d+)""")

        fun parse(raw: String?): AndroidReleaseVersion? {
            // A null tag becomes empty text, which fails the match; a number too long for Long
            // also yields null.
            val match = PATTERN.matchEntire(raw?.trim().orEmpty()) ?: return null
            return AndroidReleaseVersion(
                upstream = match.groupValues[1].split('.').map { it.toLongOrNull() ?: return null },
                bionic = match.groupValues[2] == "bionic",
                androidRevision = match.groupValues[3].toLongOrNull() ?: return null,
            )
        }
    }
}
