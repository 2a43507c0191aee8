/*
 * Walks the Settings screens as a signed-in user: opening and closing Settings, changing an
 * admin's notification settings, choosing a default bank, and reading the information page. Each
 * step clicks a view and takes the activity it started with next(), checking its type before going
 * on. Changes that reach the backend are awaited with idleUntil, which polls the backend state
 * under its lock until the condition holds.
 */
package app.quanonex.church.settings

import android.app.Activity
import android.webkit.WebView
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.api.group.CreateGroupBody
import app.quanonex.church.api.group.GroupsApiImpl
import app.quanonex.church.clickItem
import app.quanonex.church.clickRow
import app.quanonex.church.main.giving.ideal.selectbank.SelectBankViewImpl
import app.quanonex.church.settings.information.InformationViewImpl
import app.quanonex.church.settings.notification.NotificationSettingsViewImpl
import app.quanonex.church.settings.payment.PaymentSettingsViewImpl
import app.quanonex.church.webview.WebViewImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class SettingsTest {

    /**
     * A getter, so each use reads the backend's current state.
     */
    private val state get() = TestSetUp.backend.state

    /** The profile tab's settings button opens Settings with its pages; back closes it. */
    @Test
    fun settingsOpenFromTheProfileTab() {
        val settings = settingsPage(TestAccounts.registered())
        // The Settings page must show its title and all three page entries at once.
        assertTrue(visibleTexts(settings).containsAll(listOf("Settings", "Notifications", "My account", "Information")))
        settings.onBackPressed()
        // Back from the first Settings page finishes the activity.
        assertTrue(settings.isFinishing)
    }

    /** An admin turns off a group's notifications, access requests and new registrations. */
    @Test
    fun notificationSettingsAreSavedOnTheStandIn() {
        // Registered with admin = true; the account's id is needed to make it a member of the new
        // group.
        val emailAddress = TestAccounts.registered(admin = true)
        val userId = TestAccounts.id(emailAddress)
        val choir = runBlocking {
            // Another signed-in account creates the group with this user as its only listed
            // member, so the group appears in the notification settings list.
            GroupsApiImpl(TestSetUp.backend.baseUrl).apply { setAccessToken(TestAccounts.signedIn().accessToken) }
                .createGroup(CreateGroupBody("Choir", null, listOf(userId), false, false))._id
        }
        val settings = settingsPage(emailAddress)
        Screens.clickItem(settings, R.id.notificationSettingsItem)
        val notifications = next(settings)
        assertTrue(notifications is NotificationSettingsViewImpl)

        // Clicking the group's row turns its notifications off, after which the backend lists the
        // group among the account's disabled groups.
        Screens.clickRow(notifications, R.id.notificationSettingsGroupsRecyclerView, "Choir", R.id.settingViewContainer)
        idleUntil { synchronized(state) { choir in state.accountByEmail(emailAddress)!!.disabledNotificationGroupIds } }
        Screens.clickItem(notifications, R.id.notificationSettingsGroupMemberAccessRequestsSetting)
        // Each switch is awaited before the next click, so one change is saved before the next one
        // starts.
        idleUntil { synchronized(state) { !state.accountByEmail(emailAddress)!!.isGroupMemberAccessRequestsEnabled } }
        Screens.clickItem(notifications, R.id.notificationSettingsRegisteredUserSetting)
        idleUntil { synchronized(state) { !state.accountByEmail(emailAddress)!!.isRegisteredUsersEnabled } }
    }

    /** The default bank is chosen in the payment settings and shown there. */
    @Test
    fun theDefaultBankIsChosen() {
        val settings = settingsPage(TestAccounts.registered())
        Screens.clickItem(settings, R.id.paymentSettingsItem)
        val payment = next(settings)
        assertTrue(payment is PaymentSettingsViewImpl)
        Screens.clickItem(payment, R.id.selectYourBankItem)
        val banks = next(payment)
        assertTrue(banks is SelectBankViewImpl)
        // Picking a bank finishes the bank list and returns to payment settings, which must then
        // show that bank.
        Screens.clickRow(banks, R.id.banksRecyclerView, "ING")
        assertTrue(banks.isFinishing)
        idleUntil { "ING" in visibleTexts(payment) }
    }

    /** The information page shows the app's version and opens the terms. */
    @Test
    fun informationShowsTheVersionAndTheTerms() {
        val settings = settingsPage(TestAccounts.registered())
        Screens.clickItem(settings, R.id.informationItem)
        val information = next(settings)
        assertTrue(information is InformationViewImpl)
        // The version text must match the shown string exactly, version name and code included.
        assertTrue("Version 2.6.0 (59)" in visibleTexts(information))
        Screens.clickItem(information, R.id.termsAndConditionsItem)
        val web = next(information)
        assertTrue(web is WebViewImpl)
        // Robolectric's shadow records the address handed to the web view, so the test checks what
        // the terms page asked to load.
        assertEquals(
            "https://www.example.com/terms-and-conditions",
            shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        )
    }
}

/** Settings, reached as the user does: signed in, the profile tab and its settings button. */
internal fun settingsPage(emailAddress: String): Activity {
    // Signs the account in and opens the main screen before the profile tab is chosen.
    val main = Screens.signedInMain(emailAddress)
    Screens.selectTab(main, R.id.navigationItemUserProfile)
    Screens.click(main, R.id.userProfileSettingsButton)
    // Fails at once if the activity the button started is not Settings, so callers can rely on the
    // returned page.
    return next(main).also { assertTrue(it is SettingsViewImpl) }
}
