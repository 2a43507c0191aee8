/*
 * Tests a church member's detail page. Tapping contact details hands intents to other apps, a
 * group row opens that group, an admin deletes the member, and another member reports them.
 * memberPage signs the viewer in, searches the member list by last name, and opens the row "Bram
 * <last name>". Each test creates its Bram with a last name that carries a random tag, so the
 * search is unlikely to find accounts made by other tests.
 */
package app.quanonex.church.user

import app.quanonex.church.TestAccounts.account
import android.app.Activity
import android.content.Intent
import android.provider.CalendarContract
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.answerDialog
import app.quanonex.church.Screens.click
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.selectTab
import app.quanonex.church.Screens.signedInMain
import app.quanonex.church.Screens.type
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.awaitTexts
import app.quanonex.church.chosenIntent
import app.quanonex.church.installApp
import app.quanonex.church.member
import app.quanonex.church.reportugc.ReportUGCViewImpl
import app.quanonex.church.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.backend.Group
import stubs.backend.Membership
import stubs.backend.newId
import java.util.UUID

@RunWith(AppTestRunner::class)
class UserDetailTest {
    private val state = TestSetUp.backend.state
    /**
     * Keeps only the letters of a random UUID, then the first four: "9b1e0c4d-…" gives "becd".
     */
    private val tag = UUID.randomUUID().toString().filter(Char::isLetter).take(4)


    /** The church member list, searched for [lastName], then that member's page. */
    private fun memberPage(viewer: String, lastName: String): Activity {
        val main = signedInMain(viewer)
        selectTab(main, R.id.navigationItemUserList)
        // The search field is shown only after the search button is clicked, so typing has to come
        // after it.
        click(main, R.id.searchButton)
        type(main, R.id.searchEditText, lastName)
        // Waits for the row to appear before tapping it.
        Screens.awaitTexts(main, "Bram $lastName")
        Screens.tap(main, "Bram $lastName")
        // The detail page must show the full name before it is returned.
        return next(main).also { Screens.awaitTexts(it, "Bram $lastName") }
    }

    @Test
    fun aMembersPageHandsContactsToOtherAppsAndOpensTheirGroups() {
        // Each installed app pairs an action with the scheme that one of the page's taps sends:
        // dial/tel, sendto/mailto, view/geo, and insert/content for a calendar event.
        Screens.installApp(Intent.ACTION_DIAL, "tel")
        Screens.installApp(Intent.ACTION_SENDTO, "mailto")
        Screens.installApp(Intent.ACTION_VIEW, "geo")
        Screens.installApp(Intent.ACTION_INSERT, "content")
        val bram = TestAccounts.member("Bram", "Berg$tag")
        // Edits go straight into the backend state, so they hold its lock.
        synchronized(state) {
            // member returns the address that account looks up, the same one the mailto check
            // expects.
            account(bram)!!.apply {
                phoneNumber = "0701234567"
                address = mapOf("street" to "Kerkstraat 1", "zipCode" to "2271 AB", "city" to "Voorburg")
                birthday = "1980-05-17"
            }
            // The group is added with Bram as an approved member, so its name is listed on his
            // page.
            Group(newId(), "INVITATION_ONLY", "Choir", null, false).also {
                state.groups[it.id] = it
                it.members[account(bram)!!.id] = Membership("APPROVED", isAdmin = true)
            }
        }
        val page = memberPage(TestAccounts.member("Anna", "Aalders"), "Berg$tag")
        Screens.awaitTexts(page, "0701234567", bram, "Kerkstraat 1", "Choir")

        Screens.tap(page, "0701234567")
        assertEquals("tel:0701234567", Screens.chosenIntent(page).dataString)
        Screens.tap(page, bram)
        assertEquals("mailto:$bram", Screens.chosenIntent(page).dataString)
        Screens.tap(page, "Kerkstraat 1")
        // The street, zip code and city are joined with spaces and percent-encoded: "Kerkstraat 1
        // 2271 AB Voorburg" becomes "Kerkstraat%201%202271%20AB%20Voorburg".
        assertEquals("geo:0,0?q=Kerkstraat%201%202271%20AB%20Voorburg", Screens.chosenIntent(page).dataString)
        // The birthday row is found by its year, because the test does not fix how the date is
        // formatted.
        Screens.tap(page, visibleTexts(page).first { "1980" in it })
        Screens.chosenIntent(page).let {
            assertEquals(CalendarContract.Events.CONTENT_URI, it.data)
            // The birthday goes to the calendar as an event that repeats every year.
            assertEquals("FREQ=YEARLY", it.getStringExtra(CalendarContract.Events.RRULE))
        }
        Screens.tap(page, "Choir")
        assertTrue(next(page) is GroupDetailViewImpl)
    }

    @Test
    fun aChurchAdminDeletesAMember() {
        val bram = TestAccounts.member("Bram", "Berg$tag")
        // The viewer is a church admin, which the delete menu item needs here.
        val page = memberPage(TestAccounts.member("Anna", "Admin", admin = true), "Berg$tag")
        shadowOf(page).clickMenuItem(R.id.userDetailDeleteUserMenuItem)
        answerDialog()
        // The deletion reaches the backend asynchronously, so this waits until the account is gone
        // and the page is closing.
        idleUntil { account(bram) == null && page.isFinishing }
    }

    @Test
    fun aMemberReportsAnotherMember() {
        val bram = TestAccounts.member("Bram", "Berg$tag")
        val page = memberPage(TestAccounts.mayReport(TestAccounts.member("Anna", "Aalders")), "Berg$tag")
        shadowOf(page).clickMenuItem(R.id.userDetailReportUGCMenuItem)
        val report = next(page)
        assertTrue(report is ReportUGCViewImpl)
        type(report, R.id.reportUGCTextField, "Sends spam")
        shadowOf(report).clickMenuItem(R.id.sendUGCReportMenuItem)
        // The id is read from the backend so the report can be matched by user id.
        val id = account(bram)!!.id
        // Polls the stored reports, under the state lock, for one naming Bram with the typed
        // reason.
        idleUntil { synchronized(state) { state.ugcReports.any { it.userId == id && it.reason == "Sends spam" } } }
    }
}
