/*
 * Drives the app-update page through the backend's version settings. Each test raises the current
 * app version, the minimum app version or the minimum OS version under the state's lock. It then
 * reaches the update page, either by leaving and returning to the signed-in main page or by
 * submitting an email address, and checks the page's text, its close button and the intent its
 * continue button starts. restoreVersions runs after every test and resets all three values, so no
 * test depends on another's changes.
 */
package app.quanonex.church.appupdate

import android.content.Intent
import android.view.View
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.signin.emailPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class AppUpdateTest {

    /**
     * A getter, so each use reads the backend's current state object.
     */
    private val state get() = TestSetUp.backend.state

    @After
    fun restoreVersions() = synchronized(state) {
        state.currentAppVersion = "2.6.0"
        state.minimumAppVersion = "2.6.0"
        state.minimumOSVersion = "5"
    }

    /** Back in the app, the app info names a newer version: the update is offered, the button opens the store. */
    @Test
    fun aNewerVersionIsOfferedOnTheMainPage() {
        val emailAddress = TestAccounts.registered()
        synchronized(state) { state.currentAppVersion = "2.7.0" }
        val main = Screens.signedInMain(emailAddress)
        Screens.leaveAndReturn(main)
        val update = Screens.next(main)
        assertTrue(update is AppUpdateViewImpl)
        assertTrue("A new version is available" in visibleTexts(update))
        // The close button is shown here because this update is only offered; the required update
        // below hides it.
        assertTrue(update.findViewById<View>(R.id.appUpdateCloseButton).isShown)
        Screens.click(update, R.id.appUpdateContinueButton)
        val store = Screens.startedIntent(update)
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(synchronized(state) { state.playStoreUrl }, store.dataString)
    }

    /** A request the stand-in refuses as from an unsupported app version leads to the required update. */
    @Test
    fun anUnsupportedVersionMustBeUpdated() {
        synchronized(state) { state.minimumAppVersion = "2.7.0" }
        val email = emailPage()
        Screens.type(email, R.id.emailTextField, TestAccounts.newEmailAddress())
        val update = Screens.next(email)
        assertTrue(update is AppUpdateViewImpl)
        assertTrue("Update the app to continue" in visibleTexts(update))
        assertFalse(update.findViewById<View>(R.id.appUpdateCloseButton).isShown)
        // A required update ignores back: the page stays open.
        update.onBackPressed()
        assertFalse(update.isFinishing)
        Screens.click(update, R.id.appUpdateContinueButton)
        assertEquals(synchronized(state) { state.playStoreUrl }, Screens.startedIntent(update).dataString)
    }

    /** An Android version below the minimum as well: the page says so and its button opens the information page, not the store. */
    @Test
    fun anUnsupportedAndroidVersionLeadsToTheInformationPage() {
        synchronized(state) { state.minimumAppVersion = "2.7.0"; state.minimumOSVersion = "99" }
        val email = emailPage()
        Screens.type(email, R.id.emailTextField, TestAccounts.newEmailAddress())
        val update = Screens.next(email)
        // The OS variant of the text can appear after the page opens, so it is waited for rather
        // than read at once.
        Screens.idleUntil { "Your Android version is no longer supported" in visibleTexts(update) }
        Screens.click(update, R.id.appUpdateContinueButton)
        // The expected URL comes from the app's own string resource, not from the backend.
        assertEquals(update.getString(R.string.app_update_hard_legacy_os_more_info_url), Screens.startedIntent(update).dataString)
    }
}
