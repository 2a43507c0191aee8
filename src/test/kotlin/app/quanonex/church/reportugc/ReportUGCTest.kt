package app.quanonex.church.reportugc

import app.quanonex.church.member
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.type
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.Screens.clickMenuItem
import app.quanonex.church.clickRow
import app.quanonex.church.user.detail.UserDetailViewImpl
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ReportUGCTest {

    private val state get() = TestSetUp.backend.state

    /** Job 104: a member is reported from the member list's detail page, with a reason. */
    @Test
    fun aUserIsReportedWithAReason() {
        val other = member("Reported", "Person${System.nanoTime() % 100000}")
        val main = Screens.signedInMain()
        Screens.selectTab(main, R.id.navigationItemUserList)
        Screens.clickRow(main, R.id.churchMembersRecyclerView, other.second)
        val user = next(main)
        assertTrue(user is UserDetailViewImpl)
        Screens.clickMenuItem(user, R.id.userDetailReportUGCMenuItem)
        val report = next(user)
        assertTrue("Why do you report this person?" in visibleTexts(report))
        val send = Screens.menuItem(report, R.id.sendUGCReportMenuItem)
        assertFalse(send.isEnabled)
        type(report, R.id.reportUGCTextField, "Offensive profile")
        Screens.clickMenuItem(report, R.id.sendUGCReportMenuItem)
        idleUntil { "Thank you. We have received your report and will look at it." in visibleTexts(report) }
        assertTrue(synchronized(state) { state.ugcReports.any { it.userId == other.first && it.reason == "Offensive profile" } })
    }

    /** Another approved member with the given name; returns the id and the name as the list shows it. */
    private fun member(firstName: String, lastName: String): Pair<String, String> =
        TestAccounts.id(TestAccounts.member(firstName, lastName)) to "$firstName $lastName"
}
