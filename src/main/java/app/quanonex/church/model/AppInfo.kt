/*
 * Current and minimum app versions, minimum OS version and store link.
 */
package app.quanonex.church.model

data class AppInfo(
    val currentAppVersion: SemanticVersion,
    val minimumAppVersion: SemanticVersion,
    val minimumOSVersion: SemanticVersion,
    val playStoreUrl: String
)
