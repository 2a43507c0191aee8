/*
 * Checks that the Application named in the manifest starts with every repository of its
 * coordinator set, and with encrypted preferences that store and return a value.
 */
package app.quanonex.church

import app.quanonex.church.Screens.field
import android.content.SharedPreferences
import app.quanonex.church.repository.SessionRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class ApplicationStartTest {

    @Test
    fun theManifestsApplicationStartsWithEveryRepositoryAndEncryptedPreferences() {
        val application = RuntimeEnvironment.getApplication()
        assertTrue(application is Application)

        val coordinator: MvcCoordinator = application.field("mvcCoordinator")
        // Each declared field whose name ends in Repository is read by reflection; a null one
        // fails with its field name as the message.
        MvcCoordinator::class.java.declaredFields
            .filter { it.name.endsWith("Repository") }
            .forEach { assertNotNull(it.name, coordinator.field<Any?>(it.name)) }
        assertTrue(coordinator.field<Any>("sessionRepository") is SessionRepository)

        val preferences: SharedPreferences = application.field("encryptedPreferences")
        // commit writes at once, so the read that follows sees the value.
        preferences.edit().putString("test_key", "a value").commit()
        assertEquals("a value", preferences.getString("test_key", null))
        assertTrue(preferences.javaClass.name.contains("EncryptedSharedPreferences"))
    }
}
