/*
 * Converts the raw app-info response into the AppInfo model, wrapping the three version strings in
 * SemanticVersion and copying the store URL unchanged.
 */
@file:JvmName("AppInfoApiKt")

package app.quanonex.church.api.appinfo

import app.quanonex.church.model.AppInfo
import app.quanonex.church.model.SemanticVersion

fun AppInfoResponse.toAppInfo() =
    AppInfo(
        currentAppVersion = SemanticVersion(currentAppVersion),
        minimumAppVersion = SemanticVersion(minimumAppVersion),
        minimumOSVersion = SemanticVersion(minimumOSVersion),
        playStoreUrl = playStoreUrl
    )
