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

import c1.a_2
import c1.b_2
import c1.c_2

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.google.android.libraries.places.api.Places
import com.microsoft.appcenter.crashes.Crashes

import f9.j_2

import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.ProviderException
import java.util.Arrays
import java.util.Locale
import java.util.Objects

import javax.crypto.KeyGenerator

import net.danlew.android.joda.JodaTimeAndroid

import t7.r_2

import ub.d_2

class Application : android.app.Application(), android.app.Application.ActivityLifecycleCallbacks {

    private lateinit var albumRepository: AlbumRepository
    private lateinit var glideRequestManager: RequestManager
    private lateinit var glide: Glide
    private lateinit var installedAppInfo: InstalledAppInfo
    private lateinit var encryptedPreferences: SharedPreferences
    private lateinit var mvcCoordinator: MvcCoordinator
    private val applicationObserver =
        ApplicationObserver()
    private var isMainActivityActive = false
    private var numberOfMainActivities: Int = 0
    private val church: Church = "gkvvoorburgfransekerk".toChurch()
    private val applicationId: String = "app.quanonex.gkvvoorburgfransekerk"
    private val osVersion: SemanticVersion = SemanticVersion(Build.VERSION.RELEASE)
    private val appVersion: SemanticVersion = SemanticVersion("2.6.0")
    private val versionCode: Int = 59

    @Suppress("DEPRECATION")
    private fun getCurrentLocale(): Locale {
        // Before API 24 only the single deprecated locale field exists; later, locales[0] is the
        // user's first preference.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) resources.configuration.locales[0] else resources.configuration.locale
    }

    /**
     * Builds the preferences used by MvcCoordinator: a master key in the Android keystore protects
     * two keysets kept in the same file, one for entry names and one for values.
     */
    @Suppress("DEPRECATION")
    private fun createEncryptedSharedPreferences(): SharedPreferences {
        val masterKey: b_2
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Purpose 3 means encrypt plus decrypt. The checks below reject any spec other than
            // 256-bit GCM with no padding.
            val spec = KeyGenParameterSpec.Builder("_androidx_security_master_key_", 3)
                .setBlockModes("GCM")
                .setEncryptionPaddings("NoPadding")
                .setKeySize(256)
                .build()
            Objects.requireNonNull(spec, "KeyGenParameterSpec was null after build() check")
            // Reading the static field makes sure its holder class is initialised
            c_2.a
            if (spec.keySize != 256) {
                throw IllegalArgumentException("invalid key size, want 256 bits got ${spec.keySize} bits")
            }
            if (!Arrays.equals(spec.blockModes, arrayOf("GCM"))) {
                throw IllegalArgumentException("invalid block mode, want GCM got ${Arrays.toString(spec.blockModes)}")
            }
            if (spec.purposes != 3) {
                throw IllegalArgumentException("invalid purposes mode, want PURPOSE_ENCRYPT | PURPOSE_DECRYPT got ${spec.purposes}")
            }
            if (!Arrays.equals(spec.encryptionPaddings, arrayOf("NoPadding"))) {
                throw IllegalArgumentException("invalid padding mode, want NoPadding got ${Arrays.toString(spec.encryptionPaddings)}")
            }
            // A validity under one second would require authentication for every single use, and
            // this setup rejects that.
            if (spec.isUserAuthenticationRequired && spec.userAuthenticationValidityDurationSeconds < 1) {
                throw IllegalArgumentException("per-operation authentication is not supported (UserAuthenticationValidityDurationSeconds must be >0)")
            }
            val keystoreAlias = spec.keystoreAlias
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // The keystore must be loaded before it can be queried; null means no load parameters.
            keyStore.load(null)
            // The key is generated only on first use and reused on later launches. A provider
            // failure is rethrown as GeneralSecurityException.
            if (!keyStore.containsAlias(keystoreAlias)) {
                try {
                    val keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore")
                    keyGenerator.init(spec)
                    keyGenerator.generateKey()
                } catch (exception: ProviderException) {
                    throw GeneralSecurityException(exception.message, exception)
                }
            }
            masterKey = b_2(spec.keystoreAlias, spec)
        } else {
            // Below API 23 no keystore key is created here; only the alias is passed on, without a
            // spec.
            masterKey = b_2("_androidx_security_master_key_", null)
        }

        val context: Context = applicationContext
        // This gives "app.quanonex.gkvvoorburgfransekerk.encryptedsharedpreferences". It names
        // both the preferences file and the file the keysets are stored in.
        val fileName = "${applicationId}.encryptedsharedpreferences"
        val keyEncryptionScheme = a_2.d_2.AES256_SIV
        val valueEncryptionScheme = a_2.e.AES256_GCM
        val masterKeyAlias = masterKey.a

        // Reading the static field makes sure its holder class is initialised
        w7.b_2.a
        r_2.f(w7.a_2(), true)
        r_2.g(w7.c_2())
        u7.a_2.a()

        val appContext = context.applicationContext

        val keyKeysetManagerBuilder = x7.a_2.b_2()
        keyKeysetManagerBuilder.e = keyEncryptionScheme.t
        keyKeysetManagerBuilder.d(appContext, "__androidx_security_crypto_encrypted_prefs_key_keyset__", fileName)
        // Both keysets are wrapped by the same keystore master key, addressed through this URI.
        val keyMasterKeyUri = "android-keystore://$masterKeyAlias"
        if (!keyMasterKeyUri.startsWith("android-keystore://")) {
            throw IllegalArgumentException("key URI must start with android-keystore://")
        }
        keyKeysetManagerBuilder.c = keyMasterKeyUri
        val keyKeysetManager = keyKeysetManagerBuilder.a()
        val keyKeysetHandle: t7.h_2 = synchronized(keyKeysetManager) {
            keyKeysetManager.b.b()
        }

        val valueKeysetManagerBuilder = x7.a_2.b_2()
        valueKeysetManagerBuilder.e = valueEncryptionScheme.t
        valueKeysetManagerBuilder.d(appContext, "__androidx_security_crypto_encrypted_prefs_value_keyset__", fileName)
        val valueMasterKeyUri = "android-keystore://$masterKeyAlias"
        if (!valueMasterKeyUri.startsWith("android-keystore://")) {
            throw IllegalArgumentException("key URI must start with android-keystore://")
        }
        valueKeysetManagerBuilder.c = valueMasterKeyUri
        val valueKeysetManager = valueKeysetManagerBuilder.a()
        val valueKeysetHandle: t7.h_2 = synchronized(valueKeysetManager) {
            valueKeysetManager.b.b()
        }

        // Entry names use the deterministic primitive, so the same name always encrypts to the
        // same stored name and can be looked up again. Values use the randomized AEAD.
        val deterministicAead = keyKeysetHandle.b(t7.c_2::class.java)
        val aead = valueKeysetHandle.b(t7.a_2::class.java)

        return a_2(fileName, masterKeyAlias, appContext.getSharedPreferences(fileName, 0), aead, deterministicAead)
    }

    @SuppressLint("CheckResult")
    override fun onCreate() {
        super.onCreate()

        // Crash reporting is only started outside the development environment
        if ("production" != "development") {
            val appCenter = j_2.d()
            synchronized(appCenter) {
                appCenter.b(
                    this,
                    "<APP_CENTER_APP_SECRET>",
                    true,
                    arrayOf(Crashes::class.java)
                )
            }
        }

        Places.initialize(this, getString(R.string.google_api_key))

        JodaTimeAndroid.init(this)

        installedAppInfo =
            InstalledAppInfo(osVersion, appVersion, versionCode)
        glide = Glide.get(applicationContext)
        glideRequestManager = Glide.with(applicationContext)
        // This must run before MvcCoordinator is built, because the coordinator receives these
        // preferences. A keystore failure here throws out of onCreate.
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

        // This observer reports process-wide start and stop. The callbacks registered next report
        // per-activity events.
        ProcessLifecycleOwner.get().lifecycle.addObserver(applicationObserver)
        registerActivityLifecycleCallbacks(this)

        // From API 23 on, a different connectivity client is used.
        val connectionClient: y2.a_2 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            z2.c_2()
        } else {
            z2.a_2()
        }

        x2.b_2.a(applicationContext, "context == null")
        val connectionObservable = connectionClient.a(applicationContext)
        val scheduler = ec.a_2.a
        Objects.requireNonNull(connectionObservable)
        Objects.requireNonNull(scheduler, "scheduler is null")
        // Every connectivity change reposts the current state as a sticky event. Subscribers that
        // register later still receive the latest value.
        wb.j_2(connectionObservable, scheduler).e(
            d_2(
                qb.c_2<x2.a_2> {
                    postStickyEvent(
                        if (hasInternetConnection) InternetConnectionState.CONNECTED else InternetConnectionState.DISCONNECTED
                    )
                },
                sb.a_2.e,
                sb.a_2.c,
                sb.a_2.d
            )
        )
    }

    fun isMainActivityActive() = isMainActivityActive

    fun setMainActivityActive(isMainActivityActive: Boolean) {
        this.isMainActivityActive = isMainActivityActive
    }

    fun isMainActivityCreated() = numberOfMainActivities > 0

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        // This counts live MainView instances rather than setting a flag, because more than one
        // can exist at once.
        if (activity is MainView) numberOfMainActivities++
    }

    override fun onActivityStarted(activity: Activity) {}

    /**
     * Reposting on every resume gives the resumed screen a current connectivity state even if no
     * change event arrived.
     */
    override fun onActivityResumed(activity: Activity) {
        postStickyEvent(
            if (hasInternetConnection) InternetConnectionState.CONNECTED else InternetConnectionState.DISCONNECTED
        )
        // Any other activity resuming clears the flag.
        isMainActivityActive = activity is MainView
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(view: Activity) {
        // Pairs with the increment in onActivityCreated. Only MainView instances are counted, so
        // the count stays balanced.
        if (view is MainView) numberOfMainActivities--
    }
}
