package app.quanonex.church.model

/**
 * The versions of the running OS and app, and the app's version code.
 */
data class InstalledAppInfo(
    val osVersion: SemanticVersion,
    val appVersion: SemanticVersion,
    val code: Int
)
