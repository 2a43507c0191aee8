/*
 * Tests the giving PIN: creating it in payment settings, changing it after entering the current
 * one, refusing a wrong PIN during a payment, and replacing a forgotten PIN through the password,
 * the forgot-password mail or a two-step code. paymentSettings reaches the settings page for a
 * member set up by givingTab, with or without a stored PIN. chooseNewPin drives the choose, repeat
 * and confirm pages that the create, change and forgot flows share. Checks read both the visible
 * texts and the app's giving repository.
 */
package app.quanonex.church.giving

import app.quanonex.church.clickItem
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.tap
import android.app.Activity
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.click
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.startedIntent
import app.quanonex.church.Screens.type
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.main.giving.pin.PinViewImpl
import app.quanonex.church.main.giving.pin.confirmation.PinConfirmationViewImpl
import app.quanonex.church.main.giving.pin.forgot.ForgotPinViewImpl
import app.quanonex.church.main.giving.pin.repeat.RepeatPinViewImpl
import app.quanonex.church.settings.payment.PaymentSettingsViewImpl
import app.quanonex.church.signin.forgotpasswordemail.ForgotPasswordEmailViewImpl
import app.quanonex.church.twostepsverification.confirm.ConfirmTwoStepsVerificationViewImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class PinTest {

    /** The payment settings, from the profile tab's settings. */
    private fun paymentSettings(withPin: Boolean): Activity {
        // withPin false leaves the repository without a PIN, so the settings offer to create one
        // instead of first asking for the current one.
        val main = givingTab(withPin = withPin)
        Screens.selectTab(main, R.id.navigationItemUserProfile)
        click(main, R.id.userProfileSettingsButton)
        val settings = next(main)
        Screens.clickItem(settings, R.id.paymentSettingsItem)
        return next(settings).also { assertTrue(it is PaymentSettingsViewImpl) }
    }

    /** The new PIN typed on the choose page, then wrongly and rightly repeated; returns the confirmation. */
    private fun chooseNewPin(choosePage: Activity, pin: String): Activity {
        Screens.typeOnKeypad(choosePage, pin)
        val repeat = next(choosePage)
        assertTrue(repeat is RepeatPinViewImpl)
        // A repeat that differs must show the mismatch error and keep the page open for another
        // try.
        Screens.typeOnKeypad(repeat, "0000")
        waitForText(repeat, "The PINs do not match.")
        Screens.typeOnKeypad(repeat, pin)
        // Waits for the repeat page to start the confirmation before next() reads it; the
        // assertion message lists the page's texts if something else opened.
        idleUntil { shadowOf(repeat).peekNextStartedActivity() != null }
        return next(repeat).also { assertTrue("$it ${visibleTexts(it)}", it is PinConfirmationViewImpl) }
    }

    @Test
    fun aMemberCreatesTheGivingPinInThePaymentSettings() {
        val payment = paymentSettings(withPin = false)
        Screens.clickItem(payment, R.id.createOrChangePinItem)
        val choose = next(payment)
        assertTrue(visibleTexts(choose).contains("Choose a PIN"))
        val confirmation = chooseNewPin(choose, "1357")
        assertTrue(visibleTexts(confirmation).contains("Your PIN was set"))
        click(confirmation, R.id.pinConfirmationConfirmationButton)
        // Confirming leads back to the payment settings, and the repository now holds a PIN.
        assertEquals(PaymentSettingsViewImpl::class.java.name, startedIntent(confirmation).component!!.className)
        assertTrue(givingRepository().hasPin)
    }

    @Test
    fun theGivingPinIsChangedOnceTheCurrentOneIsEntered() {
        val payment = paymentSettings(withPin = true)
        Screens.clickItem(payment, R.id.createOrChangePinItem)
        // The current PIN is accepted first; only after that page closes do the settings start the
        // choose page.
        assertTrue(enterPin(payment).isFinishing)
        idleUntil { shadowOf(payment).peekNextStartedActivity() != null }
        val choose = next(payment)
        assertTrue("$choose ${visibleTexts(choose)}", visibleTexts(choose).contains("Choose a new PIN"))
        val confirmation = chooseNewPin(choose, "1357")
        assertTrue(visibleTexts(confirmation).contains("Your PIN was changed"))
        // The old PIN stops being valid and the new one passes.
        assertFalse(givingRepository().isValidPin(PIN))
        assertTrue(givingRepository().isValidPin("1357"))
    }

    @Test
    fun aWrongPinIsRefusedAndLeavingThePinPageCancelsThePayment() {
        val transfer = givingFromTheBalance()
        // 1111 differs from PIN, so the page stays open and shows the error.
        val pin = enterPin(transfer, "1111")
        assertTrue(visibleTexts(pin).contains("This PIN is not correct."))
        assertFalse(pin.isFinishing)
        // Leaving the PIN page finishes both it and the transfer page, and no donation is queued
        // in the app or recorded in the backend.
        pin.onBackPressed()
        Screens.idle()
        assertTrue(pin.isFinishing && transfer.isFinishing)
        assertTrue(givingRepository().charityDonations.isEmpty())
        assertTrue(synchronized(state) { state.donations.none { it.userId == userId() } })
    }

    @Test
    fun aForgottenPinIsReplacedAfterThePasswordOrTheForgotPasswordMail() {
        val payment = paymentSettings(withPin = true)
        Screens.clickItem(payment, R.id.createOrChangePinItem)
        val pin = next(payment)
        assertTrue(pin is PinViewImpl)
        Screens.tap(pin, "Forgot your PIN?")
        val forgot = next(pin)
        assertTrue(forgot is ForgotPinViewImpl)
        // The forgot-password link is a ClickableSpan inside the text, so its onClick is called
        // directly; single() fails if the text holds none or more than one.
        val link = forgot.findViewById<TextView>(R.id.forgotPinForgotPasswordTextView)
        (link.text as Spanned).getSpans(0, link.text.length, ClickableSpan::class.java).single().onClick(link)
        idleUntil { shadowOf(forgot).peekNextStartedActivity() != null }
        assertTrue(next(forgot) is ForgotPasswordEmailViewImpl)
        // Following the link sends a forgot-password code to the member's address.
        assertTrue(TestAccounts.sentCode(synchronized(state) { state.accounts.values.last().emailAddress }, "forgotPassword") != null)

        // A wrong password keeps the page open with the sign-in error; the right one leads to
        // choosing a new PIN.
        type(forgot, R.id.forgotPinPasswordTextField, "wrong1")
        click(forgot, R.id.forgotPinContinueButton)
        waitForText(forgot, "The email address or password is incorrect.")
        type(forgot, R.id.forgotPinPasswordTextField, TestAccounts.PASSWORD)
        click(forgot, R.id.forgotPinContinueButton)
        idleUntil { shadowOf(forgot).peekNextStartedActivity() != null }
        val choose = next(forgot)
        assertTrue("$choose ${visibleTexts(choose)}", visibleTexts(choose).contains("Choose a new PIN"))
        val confirmation = chooseNewPin(choose, "1357")
        assertTrue(visibleTexts(confirmation).contains("Your PIN was changed"))
    }

    @Test
    fun aForgottenPinWithTwoStepVerificationOnAsksTheSentCode() {
        val payment = paymentSettings(withPin = true)
        val email = synchronized(state) {
            // Two-step verification is switched on in the backend after sign-in, so the password
            // step of the forgot flow must then ask for the sent code.
            state.accounts.values.last().apply { mfaEnabled = true; mfaPhoneNumber = "+31612345678" }.emailAddress
        }
        Screens.clickItem(payment, R.id.createOrChangePinItem)
        val pin = next(payment)
        Screens.tap(pin, "Forgot your PIN?")
        val forgot = next(pin)
        type(forgot, R.id.forgotPinPasswordTextField, TestAccounts.PASSWORD)
        click(forgot, R.id.forgotPinContinueButton)
        idleUntil { shadowOf(forgot).peekNextStartedActivity() != null }
        val code = next(forgot)
        assertTrue(code is ConfirmTwoStepsVerificationViewImpl)
        // The code sent for the mfa purpose is read back and typed in; the !! fails if none was
        // sent.
        type(code, R.id.confirmTwoStepsVerificationCodeTextField, TestAccounts.sentCode(email, "mfa")!!)
        click(code, R.id.confirmTwoStepsVerificationFinishButton)
        idleUntil { shadowOf(code).peekNextStartedActivity() != null }
        val choose = next(code)
        assertTrue(visibleTexts(choose).contains("Choose a new PIN"))
    }
}
