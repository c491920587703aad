/*
 * Holds the repository owner and name, and builds its web, issues and latest-release API addresses
 * from them.
 */
package com.welvelix.android.data.model

/** Source repository coordinates. */
object ProjectRepo {
    const val OWNER = "sample-dev"
    const val NAME = "DMC4SE-PC"
    val URL get() = "https://github.com/$OWNER/$NAME"
    val ISSUES_URL get() = "$URL/issues"
    /**
     * GitHub REST endpoint for this repository's most recent published release.
     */
    val LATEST_RELEASE_API get() = "https://api.github.com/repos/$OWNER/$NAME/releases/latest"
}
