/*
 * Sets up app-wide services when the process starts and tracks activity state for the rest of the
 * app. onCreate starts crash reporting, Places and Joda time. It then builds the Glide handles,
 * encrypted preferences and album repository and hands them, with the church, version info,
 * resources, locale and application id, to one MvcCoordinator. After that it registers a process
 * lifecycle observer and itself for activity callbacks, and subscribes to connectivity changes.
 * The activity callbacks keep a count of live MainView activities and a flag for the last resumed
 * one, which other code reads through the public accessors.
 */
package app.quanonex.church

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.security.keystore.KeyGenParameterSpec

import androidx.lifecycle.ProcessLifecycleOwner

import app.quanonex.church.common.extension.android.hasInternetConnection
import app.quanonex.church.common.extension.eventbus.postStickyEvent
import app.quanonex.church.main.MainView
import app.quanonex.church.model.Church
import app.quanonex.church.model.InstalledAppInfo
import app.quanonex.church.model.InternetConnectionState
import app.quanonex.church.model.SemanticVersion
import app.quanonex.church.model.toChurch
import app.quanonex.church.repository.AlbumRepository

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.libraries.places.api.Places
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.crashes.Crashes

import io.reactivex.android.schedulers.AndroidSchedulers

import java.util.Locale

import net.danlew.android.joda.JodaTimeAndroid

class Application : android.app.Application(), android.app.Application.ActivityLifecycleCallbacks {

    private lateinit var albumRepository: AlbumRepository
    private lateinit var glideRequestManager: RequestManager
    private lateinit var glide: Glide
    private lateinit var installedAppInfo: InstalledAppInfo
    private lateinit var encryptedPreferences: SharedPreferences
    private lateinit var mvcCoordinator: MvcCoordinator
    private val applicationObserver =
        ApplicationObserver()
    /**
     * Written on every resume and by setMainActivityActive, so whichever of the two ran last
     * decides the value.
     */
    private var isMainActivityActive = false
    /**
     * Changes only for MainView instances, +1 on create and -1 on destroy; two stacked MainViews
     * give 2, and destroying one leaves 1.
     */
    private var numberOfMainActivities: Int = 0
    private val church: Church = "gkvvoorburgfransekerk".toChurch()
    private val applicationId: String = "app.quanonex.gkvvoorburgfransekerk"
    private val osVersion: SemanticVersion = SemanticVersion(Build.VERSION.RELEASE)
    private val appVersion: SemanticVersion = SemanticVersion("2.6.0")
    private val versionCode: Int = 59

    @Suppress("DEPRECATION")
    private fun getCurrentLocale(): Locale {
        // API 24 and later have a locale list whose index 0 is the user's first preference; older
        // versions only have the single deprecated locale field.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) resources.configuration.locales[0] else resources.configuration.locale
    }

    private fun createEncryptedSharedPreferences(): SharedPreferences {
        // Purpose 3 means encrypt plus decrypt. MasterKey rejects any spec other than 256-bit GCM
        // with no padding, and per-operation authentication.
        val spec = KeyGenParameterSpec.Builder("_androidx_security_master_key_", 3)
            .setBlockModes("GCM")
            .setEncryptionPaddings("NoPadding")
            .setKeySize(256)
            .build()
        // The key is generated only on first use and reused on later launches.
        val masterKey = MasterKey.Builder(applicationContext, spec.keystoreAlias)
            .setKeyGenParameterSpec(spec)
            .build()

        val context: Context = applicationContext
        // This gives "app.quanonex.gkvvoorburgfransekerk.encryptedsharedpreferences". It names
        // both the preferences file and the file the keysets are stored in.
        val fileName = "${applicationId}.encryptedsharedpreferences"

        // Keys use deterministic AES-SIV so the same key name always encrypts to the same stored
        // name and can be looked up; values use randomized AES-GCM.
        return EncryptedSharedPreferences.create(
            context,
            fileName,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    @SuppressLint("CheckResult")
    override fun onCreate() {
        super.onCreate()

        // Crash reporting is only started outside the development environment
        if ("production" != "development") {
            AppCenter.start(this, "<APP_CENTER_APP_SECRET>", Crashes::class.java)
        }

        Places.initialize(this, getString(R.string.google_api_key))

        JodaTimeAndroid.init(this)

        // Every lateinit field is assigned here before MvcCoordinator is built, because the
        // coordinator receives them; reading any of them earlier throws
        // UninitializedPropertyAccessException.
        installedAppInfo =
            InstalledAppInfo(osVersion, appVersion, versionCode)
        glide = Glide.get(applicationContext)
        glideRequestManager = Glide.with(applicationContext)
        encryptedPreferences = createEncryptedSharedPreferences()
        albumRepository = AlbumRepository(applicationContext)

        mvcCoordinator = MvcCoordinator(
            glide,
            glideRequestManager,
            encryptedPreferences,
            albumRepository,
            church,
            installedAppInfo,
            resources,
            getCurrentLocale(),
            applicationId
        )

        // ApplicationObserver turns process-wide start and stop into sticky events.
        ProcessLifecycleOwner.get().lifecycle.addObserver(applicationObserver)
        // Routes every activity's lifecycle callbacks in this process through the overrides below.
        registerActivityLifecycleCallbacks(this)

        // ReactiveNetwork picks the connectivity client by API level: from API 23 on, a different
        // one is used. Every connectivity change reposts the current state as a sticky event.
        // Subscribers that register later still receive the latest value.
        ReactiveNetwork.observeNetworkConnectivity(applicationContext)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // The emitted connectivity object is ignored; the state is read from the
                // hasInternetConnection extension each time an emission arrives.
                postStickyEvent(
                    if (hasInternetConnection) InternetConnectionState.CONNECTED else InternetConnectionState.DISCONNECTED
                )
            }
    }

    fun isMainActivityActive() = isMainActivityActive

    fun setMainActivityActive(isMainActivityActive: Boolean) {
        this.isMainActivityActive = isMainActivityActive
    }

    /**
     * True while at least one MainView instance lies between its creation and its destruction.
     */
    fun isMainActivityCreated() = numberOfMainActivities > 0

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        if (activity is MainView) numberOfMainActivities++
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        // Reposting on each resume gives the resumed activity a fresh connectivity state even when
        // the network has not changed.
        postStickyEvent(
            if (hasInternetConnection) InternetConnectionState.CONNECTED else InternetConnectionState.DISCONNECTED
        )
        // Resuming any activity that is not a MainView sets the flag to false.
        isMainActivityActive = activity is MainView
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(view: Activity) {
        // Paired with the increment in onActivityCreated, so the count returns to 0 once every
        // MainView is destroyed.
        if (view is MainView) numberOfMainActivities--
    }
}
