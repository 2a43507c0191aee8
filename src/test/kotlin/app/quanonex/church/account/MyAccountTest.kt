/*
 * Drives the My account page through the app's own screens, each test starting from a new account
 * made by TestAccounts.registered(), and checks the outcome both on screen and in the backend's
 * state. That state object is shared with the server that answers the app, so each read or change
 * of it is made inside synchronized(state). The helper myAccountPage at the end is also used by
 * the two-step verification tests. It reaches the page through Settings, so the screens behind it
 * are the ones a user would have.
 */
package app.quanonex.church.account

import android.app.Activity
import android.content.DialogInterface
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.answerDialog
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.type
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.clickItem
import app.quanonex.church.Screens.clickMenuItem
import app.quanonex.church.myaccount.MyAccountViewImpl
import app.quanonex.church.settings.settingsPage
import app.quanonex.church.welcome.WelcomeViewImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.backend.checkPassword

@RunWith(AppTestRunner::class)
class MyAccountTest {

    /**
     * A getter: each use reads TestSetUp.backend, whose lazy start runs the server on the first
     * access.
     */
    private val state get() = TestSetUp.backend.state

    /** Signing out (after the confirmation) ends the session on the stand-in and shows Welcome. */
    @Test
    fun signingOutEndsTheSessionAndShowsWelcome() {
        val emailAddress = TestAccounts.registered()
        val account = myAccountPage(emailAddress)
        val id = TestAccounts.id(emailAddress)
        // A local function, so the count is taken again after signing out. registered() itself
        // signs in once through the API, so the number is not assumed: only the drop by exactly
        // one is checked.
        fun sessions() = synchronized(state) { state.refreshTokens.values.count { it.userId == id && !it.revoked } }
        val before = sessions()
        Screens.clickItem(account, R.id.signOutItem)
        // The confirmation dialog shows up asynchronously; answering before it exists would have
        // nothing to click.
        idleUntil { Screens.dialog() != null }
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(next(account) is WelcomeViewImpl)
        assertEquals(before - 1, sessions())
    }

    /** A wrong current password shows the code's message; then the password is changed. */
    @Test
    fun thePasswordIsChanged() {
        val emailAddress = TestAccounts.registered()
        val account = myAccountPage(emailAddress)
        Screens.clickItem(account, R.id.changePasswordItem)
        val change = next(account)
        // A wrong current password comes first, with valid new passwords, so the refusal can only
        // come from the current one.
        type(change, R.id.currentPasswordTextField, "notMyPassword1")
        type(change, R.id.newPasswordTextField, "newSecret456")
        type(change, R.id.repeatNewPasswordTextField, "newSecret456")
        Screens.clickMenuItem(change, R.id.finishMenuItem)
        idleUntil { "The current password is not correct." in visibleTexts(change) }

        // Only the current password is typed again; the two new-password fields keep what was
        // typed before.
        type(change, R.id.currentPasswordTextField, TestAccounts.PASSWORD)
        Screens.clickMenuItem(change, R.id.finishMenuItem)
        idleUntil { change.isFinishing }
        Screens.back(account)
        // The message is awaited on the account page once the change page has finished.
        idleUntil { "Your password has been changed." in visibleTexts(account) }
        // Checking both passwords against the stored hash shows the new one was saved and the old
        // one no longer matches.
        val hash = synchronized(state) { state.accountByEmail(emailAddress)!!.passwordHash }
        assertTrue(checkPassword("newSecret456", hash))
        assertFalse(checkPassword(TestAccounts.PASSWORD, hash))
    }

    /** Deleting the account (after the confirmation) removes it from the stand-in and shows Welcome. */
    @Test
    fun theAccountIsDeleted() {
        val emailAddress = TestAccounts.registered()
        val account = myAccountPage(emailAddress)
        Screens.clickItem(account, R.id.deleteAccountItem)
        val delete = next(account)
        Screens.clickItem(delete, R.id.deleteAccountItem)
        idleUntil { Screens.dialog() != null }
        // In this dialog the negative button is the one that goes on with the deletion: the test
        // expects Welcome and the account gone after it.
        answerDialog(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(next(delete) is WelcomeViewImpl)
        assertTrue(synchronized(state) { state.accountByEmail(emailAddress) == null })
    }

    /** A session the stand-in revoked shows the alert when the user comes back, then Welcome. */
    @Test
    fun anInvalidatedSessionLeadsToWelcome() {
        val emailAddress = TestAccounts.registered()
        val main = Screens.signedInMain(emailAddress)
        // Both the access and the refresh tokens are revoked under one lock, so the app can
        // neither use its token nor get a new one.
        synchronized(state) {
            val id = state.accountByEmail(emailAddress)!!.id
            state.accessTokens.values.filter { it.userId == id }.forEach { it.revoked = true }
            state.refreshTokens.values.filter { it.userId == id }.forEach { it.revoked = true }
        }
        // Leaving and coming back is what makes the app check its session here.
        Screens.leaveAndReturn(main)
        idleUntil { "Your session has expired. Please sign in again." in visibleTexts(main) }
        answerDialog(DialogInterface.BUTTON_POSITIVE)
        assertTrue(next(main) is WelcomeViewImpl)
    }
}

/** My account, reached as the user does: signed in, Settings, My account. */
internal fun myAccountPage(emailAddress: String): Activity {
    val settings = settingsPage(emailAddress)
    Screens.clickItem(settings, R.id.myAccountItem)
    return next(settings).also { assertTrue(it is MyAccountViewImpl) }
}
