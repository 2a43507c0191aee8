/*
 * Covers two-step verification end to end: signing in with the code, turning it on with a phone
 * number, closing back to the settings, changing the number, and turning it off. Codes are not
 * texted anywhere; each is read from the backend with TestAccounts.sentCode(emailAddress, "mfa"),
 * which returns the latest one. A number typed in the app is expected to be stored with country
 * code 31 in front. For example, "0612345678" and "612345678" both become "31612345678", and
 * "687654321" becomes "31687654321". turnOnTwoStepsVerification works through the API in a session
 * of its own, while twoStepsSettingsPage and confirmPage move through the screens.
 */
package app.quanonex.church.account

import android.app.Activity
import android.content.DialogInterface
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.type
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.api.session.SessionApiImpl
import app.quanonex.church.api.user.ConfirmMFABody
import app.quanonex.church.api.user.UpdateMFASettingsBody
import app.quanonex.church.api.user.UserApiImpl
import app.quanonex.church.clickItem
import app.quanonex.church.Screens.clickMenuItem
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.signin.nextAfterEmail
import app.quanonex.church.twostepsverification.confirm.ConfirmTwoStepsVerificationViewImpl
import app.quanonex.church.twostepsverification.enable.EnableTwoStepsVerificationViewImpl
import app.quanonex.church.twostepsverification.enabled.TwoStepsVerificationEnabledViewImpl
import app.quanonex.church.twostepsverification.settings.TwoStepsVerificationSettingsViewImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class TwoStepsVerificationTest {

    private val state get() = TestSetUp.backend.state

    /** With two-step verification on, the texted code completes the sign-in. */
    @Test
    fun theTextedCodeCompletesTheSignIn() {
        val emailAddress = TestAccounts.registered()
        // It is turned on before the app signs in, so the sign-in must stop at the code page.
        turnOnTwoStepsVerification(emailAddress, "31612345678")
        val password = nextAfterEmail(emailAddress)
        type(password, R.id.passwordTextField, TestAccounts.PASSWORD)
        Screens.click(password, R.id.enterPasswordContinueButton)
        val confirm = next(password)
        assertTrue(confirm is ConfirmTwoStepsVerificationViewImpl)
        // The latest mfa code is the one this sign-in sent, not the one turnOnTwoStepsVerification
        // already used.
        type(confirm, R.id.confirmTwoStepsVerificationCodeTextField, TestAccounts.sentCode(emailAddress, "mfa")!!)
        Screens.click(confirm, R.id.confirmTwoStepsVerificationFinishButton)
        assertTrue(next(confirm) is MainViewImpl)
    }

    /** A number is entered, a wrong code is refused, the texted code turns it on. */
    @Test
    fun aPhoneNumberIsConfirmedWithTheTextedCode() {
        val emailAddress = TestAccounts.registered()
        val settings = twoStepsSettingsPage(emailAddress)
        assertTrue("Two-step verification is off" in visibleTexts(settings))
        Screens.clickItem(settings, R.id.twoStepsVerificationSettingsEnableItem)
        // The number is typed with its leading zero. The backend then holds it as pending, with
        // the zero dropped and 31 in front.
        val confirm = confirmPage(settings, "0612345678")
        assertEquals("31612345678", synchronized(state) { state.accountByEmail(emailAddress)!!.pendingMfaPhoneNumber })

        // A code that was not sent must be refused, and the confirm page must stay open for
        // another try.
        type(confirm, R.id.confirmTwoStepsVerificationCodeTextField, "000000")
        Screens.clickMenuItem(confirm, R.id.confirmTwoStepsVerificationFinishMenuItem)
        idleUntil { "This code is not valid." in visibleTexts(confirm) }
        type(confirm, R.id.confirmTwoStepsVerificationCodeTextField, TestAccounts.sentCode(emailAddress, "mfa")!!)
        Screens.clickMenuItem(confirm, R.id.confirmTwoStepsVerificationFinishMenuItem)
        assertTrue(next(confirm) is TwoStepsVerificationEnabledViewImpl)
        // Only the confirmed code moves the account from a pending number to two-step verification
        // on.
        assertTrue(synchronized(state) { state.accountByEmail(emailAddress)!!.mfaEnabled })
    }

    /** The confirmation page closes back to the settings page, which shows it is on. */
    @Test
    fun theEnabledPageLeadsBackToTheSettings() {
        val emailAddress = TestAccounts.registered()
        val settings = twoStepsSettingsPage(emailAddress)
        Screens.clickItem(settings, R.id.twoStepsVerificationSettingsEnableItem)
        // Typed without the leading zero, it ends up as the same stored number as "0612345678".
        val confirm = confirmPage(settings, "612345678")
        type(confirm, R.id.confirmTwoStepsVerificationCodeTextField, TestAccounts.sentCode(emailAddress, "mfa")!!)
        Screens.clickMenuItem(confirm, R.id.confirmTwoStepsVerificationFinishMenuItem)
        val enabled = next(confirm)
        Screens.click(enabled, R.id.twoStepsVerificationEnabledCloseButton)
        // Closing the enabled page leads back to a settings page, which must now show the new
        // state and number.
        val back = next(enabled)
        assertTrue(back is TwoStepsVerificationSettingsViewImpl)
        idleUntil { visibleTexts(back).containsAll(listOf("Two-step verification is on", "31612345678")) }
    }

    /** With it on, the number is changed, then two-step verification is turned off. */
    @Test
    fun theNumberIsChangedAndTwoStepsVerificationTurnedOff() {
        val emailAddress = TestAccounts.registered()
        // My account is opened before two-step verification is turned on elsewhere, so the app
        // learns of it only when the settings page loads.
        val account = myAccountPage(emailAddress)
        turnOnTwoStepsVerification(emailAddress, "31612345678")
        Screens.clickItem(account, R.id.twoStepsVerificationSettingsItem)
        val settings = next(account)
        idleUntil { "Two-step verification is on" in visibleTexts(settings) }
        Screens.clickItem(settings, R.id.twoStepsVerificationSettingsChangeNumberItem)
        val confirm = confirmPage(settings, "687654321")
        type(confirm, R.id.confirmTwoStepsVerificationCodeTextField, TestAccounts.sentCode(emailAddress, "mfa")!!)
        Screens.clickMenuItem(confirm, R.id.confirmTwoStepsVerificationFinishMenuItem)
        // The page that follows the confirmation is not checked; the test only waits until it has
        // been started.
        idleUntil { shadowOf(confirm).peekNextStartedActivity() != null }
        assertEquals("31687654321", synchronized(state) { state.accountByEmail(emailAddress)!!.mfaPhoneNumber })

        // The started pages are let run before the settings page that is still held is used again.
        Screens.settle()
        Screens.clickItem(settings, R.id.twoStepsVerificationSettingsDisableItem)
        idleUntil { Screens.dialog() != null }
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE)
        // The backend's flag is awaited first, then the page's text, which follows it.
        idleUntil { synchronized(state) { !state.accountByEmail(emailAddress)!!.mfaEnabled } }
        idleUntil { "Two-step verification is off" in visibleTexts(settings) }
    }

    /** Two-step verification turned on for the account in another session, through the stand-in's API. */
    private fun turnOnTwoStepsVerification(emailAddress: String, phoneNumber: String) = runBlocking {
        // A separate API session, not the app's, so the app's screens are left as they were.
        val session = SessionApiImpl(TestSetUp.backend.baseUrl).signIn(emailAddress, TestAccounts.PASSWORD, TestAccounts.APPLICATION_ID)
        val users = UserApiImpl(TestSetUp.backend.baseUrl).apply { setAccessToken(session.accessToken) }
        // The settings update sends an mfa code, and the confirmation that follows uses it; the
        // two calls only work in that order.
        users.updateMFASettings(session.user!!._id, UpdateMFASettingsBody(true, phoneNumber))
        users.confirmMFA(ConfirmMFABody(TestAccounts.sentCode(emailAddress, "mfa")!!))
    }

    private fun twoStepsSettingsPage(emailAddress: String): Activity {
        val account = myAccountPage(emailAddress)
        Screens.clickItem(account, R.id.twoStepsVerificationSettingsItem)
        return next(account).also { assertTrue(it is TwoStepsVerificationSettingsViewImpl) }
    }

    /** The enable page the settings page started: the number entered (country code 31), then its confirm page. */
    private fun confirmPage(settings: Activity, phoneNumber: String): Activity {
        // The enable page is the one the settings page started after the enable or change-number
        // item was clicked.
        val enable = next(settings)
        assertTrue(enable is EnableTwoStepsVerificationViewImpl)
        type(enable, R.id.enableTwoStepsVerificationPhoneNumberTextField, phoneNumber)
        Screens.clickMenuItem(enable, R.id.enableTwoStepsVerificationContinueMenuItem)
        return next(enable).also { assertTrue(it is ConfirmTwoStepsVerificationViewImpl) }
    }
}
