/*
 * Declares the suspending contract for fetching the app's version and store information.
 */
package app.quanonex.church.api.appinfo

import androidx.annotation.Keep

import app.quanonex.church.model.AppInfo

@Keep
interface AppInfoApi {
    suspend fun getAppInfo(): AppInfo
}
