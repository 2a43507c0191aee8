package app.quanonex.church.signin

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import android.view.View
import android.webkit.WebView
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.launch
import app.quanonex.church.Screens.launcherIntent
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.Screens.click
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.type
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.api.session.SessionApiImpl
import app.quanonex.church.signin.choosepassword.ChoosePasswordViewImpl
import app.quanonex.church.signin.confirmaccount.ConfirmAccountViewImpl
import app.quanonex.church.signin.createprofile.CreateProfileViewImpl
import app.quanonex.church.signin.forgotpasswordemail.ForgotPasswordEmailViewImpl
import kotlinx.coroutines.runBlocking
import java.util.Locale
import org.robolectric.RuntimeEnvironment
import stubs.backend.checkPassword
import app.quanonex.church.clickLink
import app.quanonex.church.clickRow
import app.quanonex.church.galleryPhoto
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.signin.enteremail.EnterEmailViewImpl
import app.quanonex.church.signin.enterpassword.EnterPasswordViewImpl
import app.quanonex.church.webview.WebViewImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class SignInTest {

    /** The welcome page's terms link opens the terms in the in-app web view. */
    @Test
    fun welcomeOpensTheTermsInTheWebView() {
        val welcome = launch(launcherIntent())
        Screens.clickLink(welcome, R.id.termsAndConditionsTextView, "Terms and conditions")
        val web = next(welcome)
        assertTrue(web is WebViewImpl)
        assertTrue("Terms and conditions" in visibleTexts(web))
        assertEquals(
            "https://www.example.com/terms-and-conditions",
            shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        )
    }

    /** The web view's back button closes it. */
    @Test
    fun theWebViewClosesWithItsBackButton() {
        val welcome = launch(launcherIntent())
        Screens.clickLink(welcome, R.id.termsAndConditionsTextView, "Terms and conditions")
        val web = next(welcome)
        web.onBackPressed()
        assertTrue(web.isFinishing)
    }

    /** An invalid address is refused; a registered one goes on to the password page, an unconfirmed one to the confirm page. */
    @Test
    fun theEmailPageSendsARegisteredAddressToThePasswordPage() {
        val email = emailPage()
        type(email, R.id.emailTextField, "someone@")
        idleUntil { "This email address is not valid" in visibleTexts(email) }
        assertFalse(email.findViewById<View>(R.id.enterEmailContinueButton).isEnabled)

        assertTrue(nextAfterEmail(TestAccounts.registered(), email) is EnterPasswordViewImpl)

        // Signed up but not confirmed: a new code is mailed and the confirm page opens.
        val unconfirmed = TestAccounts.newEmailAddress()
        runBlocking { SessionApiImpl(TestSetUp.backend.baseUrl).signUp(unconfirmed, TestAccounts.PASSWORD, TestAccounts.APPLICATION_ID, Locale.ENGLISH) }
        val first = TestAccounts.sentCode(unconfirmed, "signUp")
        assertTrue(nextAfterEmail(unconfirmed) is ConfirmAccountViewImpl)
        assertTrue(TestAccounts.sentCode(unconfirmed, "signUp") != first)
    }

    /** A wrong password shows the code's message; the right one leads to the main page. */
    @Test
    fun aRegisteredUserSignsInWithThePassword() {
        val password = passwordPage(TestAccounts.registered())
        type(password, R.id.passwordTextField, "wrong-password1")
        click(password, R.id.enterPasswordContinueButton)
        idleUntil { "The email address or password is incorrect." in visibleTexts(password) }

        type(password, R.id.passwordTextField, TestAccounts.PASSWORD)
        click(password, R.id.enterPasswordContinueButton)
        assertTrue(next(password) is MainViewImpl)
    }


    /** The password page of a registered address, reached through the e-mail page. */
    private fun passwordPage(emailAddress: String) = nextAfterEmail(emailAddress)

    /** "Forgot password?" sends the reset mail; the page opens the mail app and sends again. */
    @Test
    fun aForgottenPasswordSendsTheResetMail() {
        val emailAddress = TestAccounts.registered()
        val password = passwordPage(emailAddress)
        Screens.clickLink(password, R.id.forgotPasswordTextView, "Forgot password?")
        idleUntil { shadowOf(password).peekNextStartedActivity() != null }
        val sent = TestAccounts.sentCode(emailAddress, "forgotPassword")!!
        assertTrue(synchronized(state) { state.forgotPasswordCodes[emailAddress]!!.code == sent })

        val forgot = next(password)
        assertTrue(forgot is ForgotPasswordEmailViewImpl)
        val mailApp = installMailApp()
        click(forgot, R.id.forgotPasswordEmailOpenMyInboxButton)
        val apps = (Screens.dialog() as AlertDialog).listView
        apps.performItemClick(apps.adapter.getView(0, null, apps), 0, 0)
        assertEquals(mailApp, Screens.startedIntent(forgot).component)

        Screens.clickLink(forgot, R.id.forgotPasswordEmailNothingReceivedTextView, "Send again")
        idleUntil { "We have sent the password reset email again." in visibleTexts(forgot) }
        assertTrue(TestAccounts.sentCode(emailAddress, "forgotPassword") != sent)
    }

    /** The reset link opens the choose-password page; the new password signs the user in. */
    @Test
    fun theResetLinkSetsANewPasswordAndSignsIn() {
        val emailAddress = TestAccounts.registered()
        runBlocking { SessionApiImpl(TestSetUp.backend.baseUrl).forgotPassword(emailAddress, TestAccounts.APPLICATION_ID) }
        val code = TestAccounts.sentCode(emailAddress, "forgotPassword")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("$RESET_LINK?confirmationCode=$code&emailAddress=$emailAddress"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        val resolved = RuntimeEnvironment.getApplication().packageManager.resolveActivity(link, 0)!!.activityInfo
        val choose = launch(link.setClassName(resolved.packageName, resolved.name))
        assertTrue(choose is ChoosePasswordViewImpl)

        type(choose, R.id.passwordTextField, "newSecret456")
        type(choose, R.id.repeatPasswordTextField, "newSecret457")
        idleUntil { "The passwords do not match" in visibleTexts(choose) }
        assertFalse(choose.findViewById<View>(R.id.choosePasswordContinueButton).isEnabled)

        type(choose, R.id.repeatPasswordTextField, "newSecret456")
        click(choose, R.id.choosePasswordContinueButton)
        assertTrue(next(choose) is MainViewImpl)
        val account = TestAccounts.account(emailAddress)!!
        assertTrue(checkPassword("newSecret456", account.passwordHash))
        assertFalse(checkPassword(TestAccounts.PASSWORD, account.passwordHash))
    }

    /** A new address chooses a password (the passwords must match) and is signed up. */
    @Test
    fun aNewAddressChoosesAPasswordAndIsSignedUp() {
        val emailAddress = TestAccounts.newEmailAddress()
        val choose = nextAfterEmail(emailAddress)
        assertTrue(choose is ChoosePasswordViewImpl)
        type(choose, R.id.passwordTextField, TestAccounts.PASSWORD)
        type(choose, R.id.repeatPasswordTextField, "secret124")
        idleUntil { "The passwords do not match" in visibleTexts(choose) }
        assertFalse(choose.findViewById<View>(R.id.choosePasswordContinueButton).isEnabled)

        type(choose, R.id.repeatPasswordTextField, TestAccounts.PASSWORD)
        click(choose, R.id.choosePasswordContinueButton)
        assertTrue(next(choose) is ConfirmAccountViewImpl)
        assertFalse(synchronized(state) { state.accountByEmail(emailAddress)!!.confirmed })
    }

    /** The confirm page sends the mail again; the mail's link confirms and the profile page follows. */
    @Test
    fun theConfirmLinkLeadsOnToTheProfilePage() {
        val emailAddress = TestAccounts.newEmailAddress()
        val confirm = confirmPage(emailAddress)
        assertTrue(visibleTexts(confirm).any { emailAddress in it })
        val first = TestAccounts.sentCode(emailAddress, "signUp")
        Screens.clickLink(confirm, R.id.confirmAccountNothingReceivedTextView, "Send again")
        idleUntil { "We have sent the confirmation email again." in visibleTexts(confirm) }
        val code = TestAccounts.sentCode(emailAddress, "signUp")
        assertTrue(code != first)

        TestAccounts.dev("confirm?emailAddress=$emailAddress&code=$code")
        assertTrue(next(confirm) is CreateProfileViewImpl)
    }

    /** The confirmed user creates the profile with a name and a photo chosen and cropped. */
    @Test
    fun theProfileIsCreatedWithANameAndACroppedPhoto() {
        val photo = Screens.galleryPhoto()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        val emailAddress = TestAccounts.newEmailAddress()
        val confirm = confirmPage(emailAddress)
        TestAccounts.dev("confirm?emailAddress=$emailAddress&code=${TestAccounts.sentCode(emailAddress, "signUp")}")
        val profile = next(confirm)
        type(profile, R.id.editProfileFirstNameTextField, "Anna")
        type(profile, R.id.editProfileLastNameTextField, "de Vries")
        assertFalse(profile.findViewById<View>(R.id.createProfileFinishButton).isEnabled)

        click(profile, R.id.chooseProfilePictureButton)
        val media = next(profile)
        Screens.clickRow(media, R.id.gridRecyclerView, "Select a picture")
        shadowOf(media).receiveResult(Screens.startedIntent(media), Activity.RESULT_OK, Intent().setData(photo))
        val crop = next(media)
        click(crop, R.id.doneButton)
        Screens.returnTo(profile, Screens.returnTo(media, crop))

        idleUntil { profile.findViewById<View>(R.id.createProfileFinishButton).isEnabled }
        click(profile, R.id.createProfileFinishButton)
        assertTrue(next(profile) is MainViewImpl)
        val account = TestAccounts.account(emailAddress)!!
        assertEquals("Anna de Vries", "${account.firstName} ${account.lastName}")
        assertTrue(account.image != null)
    }

    private val state get() = TestSetUp.backend.state

    /** A mail app on the device: it handles mailto: and has a launcher activity. */
    private fun installMailApp(): ComponentName {
        val component = ComponentName("org.example.mail", "org.example.mail.Inbox")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            addActivityIfNotPresent(component)
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
            addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        return component
    }


    /** The confirm page of a new address, signed up through the choose-password page. */
    private fun confirmPage(emailAddress: String): Activity {
        val choose = nextAfterEmail(emailAddress)
        type(choose, R.id.passwordTextField, TestAccounts.PASSWORD)
        type(choose, R.id.repeatPasswordTextField, TestAccounts.PASSWORD)
        click(choose, R.id.choosePasswordContinueButton)
        return next(choose)
    }

    private companion object {
        /** The password-reset link of the mail, as the manifest's intent filter names it. */
        const val RESET_LINK = "https://church.parishapp.example/forgotpassword"
    }
}

/** The e-mail page, reached from the launcher's Welcome page. */
internal fun emailPage(): Activity {
    val welcome = launch(launcherIntent())
    click(welcome, R.id.continueButton)
    return next(welcome).also { assertTrue(it is EnterEmailViewImpl) }
}

/**
 * The page the e-mail page goes on to for the address. A tap while the page still checks the typed
 * address is dropped, so the user taps once the button has stayed enabled a moment, and again if
 * nothing happened.
 */
internal fun nextAfterEmail(emailAddress: String, email: Activity = emailPage()): Activity {
    type(email, R.id.emailTextField, emailAddress)
    val continueButton = email.findViewById<View>(R.id.enterEmailContinueButton)
    var enabledSince = 0L
    idleUntil {
        val now = System.currentTimeMillis()
        when {
            !continueButton.isEnabled -> enabledSince = 0
            enabledSince == 0L -> enabledSince = now
            now - enabledSince > 500 -> continueButton.performClick().also { enabledSince = 0 }
        }
        shadowOf(email).peekNextStartedActivity() != null
    }
    return next(email)
}
