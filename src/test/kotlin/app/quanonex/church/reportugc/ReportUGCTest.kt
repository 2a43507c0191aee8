package app.quanonex.church.reportugc

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.type
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.choosePopupItem
import app.quanonex.church.clickRow
import app.quanonex.church.member
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.backend.Comment
import stubs.backend.newId
import stubs.backend.now

@RunWith(AppTestRunner::class)
class ReportUGCTest {

    private val state get() = TestSetUp.backend.state

    /** Job 104: a comment is reported from its menu (a report of its post), with a reason; sending waits for one. */
    @Test
    fun aCommentIsReportedWithAReason() {
        val author = TestAccounts.member("Bob", "Writer")
        val postId = Screens.placePost(author, "Open day")
        synchronized(state) { Comment(newId(), postId, TestAccounts.id(author), "Buy my car", now()).also { state.comments[it.id] = it } }
        val main = Screens.signedInMain(TestAccounts.mayReport(TestAccounts.member("Cor", "Reader")))
        Screens.clickRow(main, R.id.postsRecyclerView, "Open day", R.id.rowPostButton)
        val detail = next(main)
        val comments = detail.findViewById<RecyclerView>(R.id.commentsRecyclerView)
        idleUntil { (0 until comments.childCount).any { Screens.shows(comments.getChildAt(it), "Buy my car") } }
        Screens.rowShowing(comments, "Buy my car").findViewById<View>(R.id.commentMessageContainer).performLongClick()
        Screens.choosePopupItem("Report")

        val report = next(detail)
        assertTrue(report is ReportUGCViewImpl)
        assertFalse(Screens.menuItem(report, R.id.sendUGCReportMenuItem).isEnabled)
        type(report, R.id.reportUGCTextField, "Advertising")
        Screens.clickMenuItem(report, R.id.sendUGCReportMenuItem)
        idleUntil { "Thank you. We have received your report and will look at it." in visibleTexts(report) }
        assertTrue(synchronized(state) { state.ugcReports.any { it.postId == postId && it.userId == null && it.reason == "Advertising" } })
    }
}
