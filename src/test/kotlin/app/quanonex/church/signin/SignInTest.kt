package app.quanonex.church.signin

import android.app.Activity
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
import app.quanonex.church.clickLink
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

    /** Job 1: the welcome page's terms link opens the terms in the in-app web view. */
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

    /** Job 106: the web view's back button closes it. */
    @Test
    fun theWebViewClosesWithItsBackButton() {
        val welcome = launch(launcherIntent())
        Screens.clickLink(welcome, R.id.termsAndConditionsTextView, "Terms and conditions")
        val web = next(welcome)
        web.onBackPressed()
        assertTrue(web.isFinishing)
    }

    /** Job 2: an invalid address is refused; a registered one goes on to the password page. */
    @Test
    fun theEmailPageSendsARegisteredAddressToThePasswordPage() {
        val email = emailPage()
        type(email, R.id.emailTextField, "someone@")
        idleUntil { "This email address is not valid" in visibleTexts(email) }
        assertFalse(email.findViewById<View>(R.id.enterEmailContinueButton).isEnabled)

        type(email, R.id.emailTextField, TestAccounts.registered())
        idleUntil { email.findViewById<View>(R.id.enterEmailContinueButton).isEnabled }
        click(email, R.id.enterEmailContinueButton)
        idleUntil { shadowOf(email).peekNextStartedActivity() != null }
        assertTrue(next(email) is EnterPasswordViewImpl)
    }

    /** Job 3: a wrong password shows the code's message; the right one leads to the main page. */
    @Test
    fun aRegisteredUserSignsInWithThePassword() {
        val password = passwordPage(TestAccounts.registered())
        type(password, R.id.passwordTextField, "wrong-password1")
        click(password, R.id.enterPasswordContinueButton)
        idleUntil { "The email address or password is incorrect." in visibleTexts(password) }

        type(password, R.id.passwordTextField, TestAccounts.PASSWORD)
        click(password, R.id.enterPasswordContinueButton)
        idleUntil { shadowOf(password).peekNextStartedActivity() != null }
        assertTrue(next(password) is MainViewImpl)
    }

    private fun emailPage(): Activity {
        val welcome = launch(launcherIntent())
        click(welcome, R.id.continueButton)
        return next(welcome).also { assertTrue(it is EnterEmailViewImpl) }
    }

    /** The password page of a registered address, reached through the e-mail page. */
    private fun passwordPage(emailAddress: String): Activity {
        val email = emailPage()
        type(email, R.id.emailTextField, emailAddress)
        idleUntil { email.findViewById<View>(R.id.enterEmailContinueButton).isEnabled }
        click(email, R.id.enterEmailContinueButton)
        idleUntil { shadowOf(email).peekNextStartedActivity() != null }
        return next(email)
    }
}
