package app.quanonex.church

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import com.bumptech.glide.Glide
import com.google.firebase.FirebaseApp
import com.microsoft.appcenter.AppCenter
import org.greenrobot.eventbus.EventBus
import stubs.backend.BackendServer
import stubs.keystore.AndroidKeyStoreProvider

/**
 * The set-up shared by the tests and the start, run inside the Robolectric sandbox before the
 * Application is created: the AndroidKeyStore stand-in, the backend stand-in on a free port of
 * 127.0.0.1, and the base-URL setting pointing the app at it.
 */
object TestSetUp {
    val backend: BackendServer by lazy { BackendServer(0).start() }

    /** What crashed a thread during the test: on a device the app's process would end. */
    private val crashes = java.util.Collections.synchronizedList(mutableListOf<Throwable>())

    @JvmStatic
    fun beforeApplication() {
        AndroidKeyStoreProvider.register()
        System.setProperty("church.baseUrl", backend.baseUrl)
        // AppCenter's crash handler hands on to the default one, or else ends the JVM: a crash
        // fails the test that caused it instead.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e); System.err.println(e.stackTraceToString()) }
    }

    /**
     * Robolectric keeps static state between the tests of a sandbox: the libraries' singletons
     * are reset so that each test starts as a fresh process would (a new default EventBus drops
     * the previous Application's subscribers).
     */
    @JvmStatic
    fun afterTest() {
        Screens.closeAll()
        // The process's lifecycle counts the started activities: back to a fresh process's state.
        val process = ProcessLifecycleOwner.get()
        listOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (name, value) ->
            ProcessLifecycleOwner::class.java.getDeclaredField(name).apply { isAccessible = true }.set(process, value)
        }
        (process.lifecycle as LifecycleRegistry).currentState = Lifecycle.State.CREATED
        // androidx.startup runs its initializers (the process lifecycle's among them) again for the next Application.
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        FirebaseApp.clearInstancesForTest()
        AppCenter::class.java.getDeclaredMethod("unsetInstance").apply { isAccessible = true }.invoke(null)
        Glide.tearDown()
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        val crash = synchronized(crashes) { crashes.firstOrNull().also { crashes.clear() } }
        if (crash != null) throw AssertionError("a thread of the app crashed", crash)
    }
}
