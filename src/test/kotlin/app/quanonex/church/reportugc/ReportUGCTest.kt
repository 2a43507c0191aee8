/*
 * Drives the app through its screens: an author places a post with a comment, then a second member
 * who may report opens that post, picks Report from the comment's menu and sends a reason. The
 * test then looks for the stored report in the backend state. Each screen is taken with next()
 * after the click that opened it, and the checks follow in that order.
 */
package app.quanonex.church.reportugc

import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.type
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.clickRow
import app.quanonex.church.member
import app.quanonex.church.post.detail.comment
import app.quanonex.church.post.detail.commentMenu
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ReportUGCTest {

    /**
     * A getter, so each use reads the backend's current state instead of one captured when the
     * test class is built.
     */
    private val state get() = TestSetUp.backend.state

    /** A comment is reported from its menu (a report of its post), with a reason; sending waits for one. */
    @Test
    fun aCommentIsReportedWithAReason() {
        val author = TestAccounts.member("Bob", "Writer")
        val postId = Screens.placePost(author, "Open day")
        comment(postId, author, "Buy my car")
        val main = Screens.signedInMain(TestAccounts.mayReport(TestAccounts.member("Cor", "Reader")))
        Screens.clickRow(main, R.id.postsRecyclerView, "Open day", R.id.rowPostButton)
        val detail = next(main)
        commentMenu(detail, "Buy my car", "Report")

        val report = next(detail)
        assertTrue(report is ReportUGCViewImpl)
        // Nothing has been typed yet, so the send item starts disabled.
        assertFalse(Screens.menuItem(report, R.id.sendUGCReportMenuItem).isEnabled)
        type(report, R.id.reportUGCTextField, "Advertising")
        Screens.clickMenuItem(report, R.id.sendUGCReportMenuItem)
        idleUntil { "Thank you. We have received your report and will look at it." in visibleTexts(report) }
        // The report is stored against the post, not the comment, so its postId is the post's and
        // its userId is null.
        assertTrue(synchronized(state) { state.ugcReports.any { it.postId == postId && it.userId == null && it.reason == "Advertising" } })
    }
}
