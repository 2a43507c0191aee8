/*
 * Holds the app-info response as plain strings, before the versions become SemanticVersion values.
 */
package app.quanonex.church.api.appinfo

data class AppInfoResponse (
    val currentAppVersion: String,
    val minimumAppVersion: String,
    val minimumOSVersion: String,
    val playStoreUrl: String
)
