package app.quanonex.church

import stubs.backend.BackendServer
import stubs.keystore.AndroidKeyStoreProvider

/**
 * The set-up shared by the tests and the start, run inside the Robolectric sandbox before the
 * Application is created: the AndroidKeyStore stand-in, the backend stand-in on a free port of
 * 127.0.0.1, and the base-URL setting pointing the app at it.
 */
object TestSetUp {
    val backend: BackendServer by lazy { BackendServer(0).start() }

    @JvmStatic
    fun beforeApplication() {
        AndroidKeyStoreProvider.register()
        System.setProperty("church.baseUrl", backend.baseUrl)
    }
}
