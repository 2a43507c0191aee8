/*
 * Launches the app with the launcher intent and follows the screens it starts. A new user gets
 * welcome and then the email page. A signed-in user reaches the main page with their groups. An
 * account registered as unapproved goes through main to create profile.
 */
package app.quanonex.church

import android.widget.TextView
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.launch
import app.quanonex.church.Screens.launcherIntent
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.signin.createprofile.CreateProfileViewImpl
import app.quanonex.church.signin.enteremail.EnterEmailViewImpl
import app.quanonex.church.welcome.WelcomeViewImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class LauncherTest {

    @Test
    fun theLauncherShowsWelcomeWhoseContinueButtonOpensTheEmailPage() {
        val welcome = launch(launcherIntent())
        assertTrue(welcome is WelcomeViewImpl)
        assertTrue(visibleTexts(welcome).any { it.contains("Terms and conditions") })

        welcome.findViewById<TextView>(R.id.continueButton).performClick()
        // next takes the intent the click started and launches it, pausing welcome first.
        val email = next(welcome)
        assertTrue(email is EnterEmailViewImpl)
        email.findViewById<TextField>(R.id.emailTextField).text = "someone@example.org"
        assertEquals("someone@example.org", email.findViewById<TextField>(R.id.emailTextField).text)
    }

    @Test
    fun aSignedInUserLandsOnMyChurchWithTheirGroups() {
        Screens.signIn()
        val welcome = launch(launcherIntent())
        val main = next(welcome)
        assertTrue(main is MainViewImpl)
        // Welcome finishes when it hands over to main, so next also stops and destroys it.
        assertTrue(welcome.isFinishing)
        // The groups load in the background, so the looper runs until a group name shows.
        idleUntil { visibleTexts(main).any { it.contains("GKV Voorburg") } }
    }

    @Test
    fun aSignedInUserWithoutProfileLandsOnCreateProfile() {
        Screens.signIn(TestAccounts.registered(approved = false))
        val main = next(launch(launcherIntent()))
        assertTrue(next(main) is CreateProfileViewImpl)
    }
}
