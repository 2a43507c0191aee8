/*
 * Decides whether the installed app and OS meet the versions reported by AppInfoApi, and
 * broadcasts the resulting AppStatus to observers. getAppInfo fetches the info, stores it together
 * with its current version, and derives appStatus, whose setter notifies every observer. The last
 * app version shown to the user is stored as Moshi JSON in the given preferences, so an update
 * that was already announced is reported as such. updateLatestDisplayedAppVersion records that
 * version, and sign-out, session invalidation and account deletion clear it.
 */
package app.quanonex.church.repository

import android.content.SharedPreferences
import androidx.annotation.Keep
import app.quanonex.church.api.appinfo.AppInfoApi
import app.quanonex.church.common.extension.android.remove
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.model.AppInfo
import app.quanonex.church.model.InstalledAppInfo
import app.quanonex.church.model.SemanticVersion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class AppInfoRepository(
    installedAppInfo: InstalledAppInfo,
    private val appInfoApi: AppInfoApi,
    private val encryptedPreferences: SharedPreferences,
) : AppInfoRepositorySubject, SessionRepository.Observer, CoroutineScope by MainScope() {

    @Keep
    companion object {
        private const val LATEST_DISPLAYED_APP_VERSION = "latest_displayed_app_version"
    }

    interface Observer {
        fun onAppStatusUpdated(appStatus: AppInfoRepository.AppStatus)
    }

    enum class AppStatus {
        UP_TO_DATE,
        APP_UPDATE_AVAILABLE,
        APP_UPDATE_AVAILABLE_BUT_ALREADY_NOTIFIED,
        APP_UPDATE_REQUIRED,
        OS_UPDATE_REQUIRED,
    }

    private val installedOSVersion = installedAppInfo.osVersion

    private val installedAppVersion = installedAppInfo.appVersion

    private var observers = setOf<AppInfoRepository.Observer>()

    /**
     * Stays at 0.0.0 until getAppInfo succeeds, so calling updateLatestDisplayedAppVersion before
     * that stores 0.0.0.
     */
    private var latestAppVersion = SemanticVersion("0.0.0")

    var appInfo: AppInfo? = null
        private set

    /**
     * Read once at construction: a missing key, a stored value that is not a string
     * (ClassCastException), or JSON that fails to parse all yield null.
     */
    private var latestDisplayedAppVersion: SemanticVersion? = encryptedPreferences.let {
        if (it.contains(LATEST_DISPLAYED_APP_VERSION)) {
            try {
                it.getString(LATEST_DISPLAYED_APP_VERSION, null)
            } catch (exception: ClassCastException) {
                null
            }?.let { json ->
                try {
                    moshi.adapter(SemanticVersion::class.java).fromJson(json)
                } catch (exception: Exception) {
                    exception.printStackTrace()

                    null
                }
            }
        } else null
    }
        set(value) {
            // Writes through to preferences: null removes the key, and any other value is saved as
            // JSON with apply, which commits asynchronously.
            field = value
            encryptedPreferences.let {
                if (value == null) {
                    it.remove(LATEST_DISPLAYED_APP_VERSION)
                } else {
                    it.edit().putString(
                        LATEST_DISPLAYED_APP_VERSION,
                        moshi.adapter(SemanticVersion::class.java).toJson(value)
                    ).apply()
                }
            }
        }

    /**
     * Every assignment notifies observers, even when the status has not changed.
     */
    var appStatus = AppStatus.UP_TO_DATE
        private set(value) {
            field = value

            observers.forEach { observer -> observer.onAppStatusUpdated(value) }
        }

    /**
     * Any failure is printed and swallowed, leaving appInfo, latestAppVersion and appStatus as
     * they were.
     */
    suspend fun getAppInfo() {
        try {
            appInfoApi.getAppInfo().let {
                appInfo = it
                latestAppVersion = it.currentAppVersion
                updateAppStatus(it)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    private fun clearData() {
        latestDisplayedAppVersion = null
    }

    /**
     * Checks run in order of precedence. Example with minimum 1.2.0 and current 2.0.0: installed
     * 1.0.0 gives OS_UPDATE_REQUIRED if the OS is also below its minimum, else
     * APP_UPDATE_REQUIRED. Installed 1.5.0 on a supported OS gives APP_UPDATE_AVAILABLE, or the
     * already-notified status when 2.0.0 was stored as displayed. An OS below its minimum with an
     * app at or above its minimum falls through to UP_TO_DATE.
     */
    private fun updateAppStatus(appInfo: AppInfo) {
        val isAlreadyNotifiedAboutThisVersion = latestDisplayedAppVersion == appInfo.currentAppVersion
        val isOSBelowMinimum = installedOSVersion < appInfo.minimumOSVersion
        val isAppBelowMinimum = installedAppVersion < appInfo.minimumAppVersion
        val isAppBelowCurrent = installedAppVersion < appInfo.currentAppVersion

        appStatus = if (isOSBelowMinimum && isAppBelowMinimum) AppStatus.OS_UPDATE_REQUIRED
        else if (isAppBelowMinimum) AppStatus.APP_UPDATE_REQUIRED
        else if (isAppBelowCurrent && !isOSBelowMinimum) {
            if (isAlreadyNotifiedAboutThisVersion) AppStatus.APP_UPDATE_AVAILABLE_BUT_ALREADY_NOTIFIED else AppStatus.APP_UPDATE_AVAILABLE
        } else AppStatus.UP_TO_DATE
    }

    override fun addObserver(observer: AppInfoRepository.Observer) {
        observers += observer
    }

    /**
     * Account deletion, session invalidation and sign-out all clear the stored version, so the
     * next user is notified again.
     */
    override fun onAccountDeleted() {
        clearData()
    }

    override fun onSessionInvalidated() {
        clearData()
    }

    override fun onSignedOut() {
        clearData()
    }

    override fun removeObserver(observer: AppInfoRepository.Observer) {
        observers -= observer
    }

    /**
     * Marks the latest fetched version as shown, so later status updates for that same version
     * report APP_UPDATE_AVAILABLE_BUT_ALREADY_NOTIFIED.
     */
    fun updateLatestDisplayedAppVersion() {
        latestDisplayedAppVersion = latestAppVersion
    }
}

/**
 * Observer registration for AppInfoRepository, kept apart as its own interface.
 */
interface AppInfoRepositorySubject {
    fun addObserver(observer: AppInfoRepository.Observer)
    fun removeObserver(observer: AppInfoRepository.Observer)
}
