/*
 * Tests the post detail screen against the test backend. Posts, comments and fundraisers are
 * placed straight into the backend's state and a member signs in. The test then opens the post
 * from the timeline and clicks through comment writing, editing and removal, post editing and
 * deletion, media, sharing, joining a shared group and giving. Results are checked by polling the
 * backend's state under its lock and the screen's visible texts. The file-level helpers
 * commentMenu and comment are internal, so other tests in the module can use them.
 */
package app.quanonex.church.post.detail

import app.quanonex.church.TestAccounts.id
import app.quanonex.church.choosePopupItem
import app.quanonex.church.TestAccounts
import app.quanonex.church.mediaStore
import app.quanonex.church.member
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.clickMenuItem
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestSetUp
import app.quanonex.church.fullscreenmediagallery.FullscreenMediaGalleryViewImpl
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.main.giving.GivingViewImpl
import app.quanonex.church.post.creatoredit.CreateOrEditPostViewImpl
import app.quanonex.church.reportugc.ReportUGCViewImpl
import app.quanonex.church.user.detail.UserDetailViewImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.backend.Comment
import stubs.backend.Fundraiser
import stubs.backend.StoredFile
import stubs.backend.imageOfKey
import stubs.backend.newId
import stubs.backend.now

@RunWith(AppTestRunner::class)
class PostDetailTest {
    /**
     * The backend's state; its maps are read under its lock because the server side changes them
     * while the test polls.
     */
    private val state = TestSetUp.backend.state

    @Test
    fun aPostShowsItsCommentsIsMarkedReadAndRefreshes() {
        val author = TestAccounts.member("Bob", "Writer")
        val reader = TestAccounts.member("Cor", "Reader")
        // The post and its first comment are written into the backend before the reader signs in,
        // so the comment must come with the first load.
        val postId = Screens.placePost(author, "Open day")
        comment(postId, author, "Coffee is ready")
        val detail = open(Screens.signedInMain(reader), "Open day")
        idleUntil { visibleTexts(detail).contains("Coffee is ready") }
        // Opening the post marks the reader's notification for it as read; single() also asserts
        // there is exactly one notification for that post and reader.
        idleUntil { synchronized(state) { state.notifications.values.single { it.postId == postId && it.userId == id(reader) }.read } }

        // This comment arrives after the page has loaded, so only the pull-to-refresh can show it.
        comment(postId, author, "Cake too")
        Screens.pullToRefresh(detail, R.id.commentsSwipeRefreshLayout)
        idleUntil { visibleTexts(detail).contains("Cake too") }
    }

    @Test
    fun aCommentIsWrittenEditedAndItsEditCancelled() {
        // A member who may report others' comments still edits their own.
        val reader = TestAccounts.mayReport(TestAccounts.member("Cor", "Reader"))
        val postId = Screens.placePost(TestAccounts.member("Bob", "Writer"), "Open day")
        val detail = open(Screens.signedInMain(reader), "Open day")
        val send = detail.findViewById<View>(R.id.createCommentButton)
        // Send is disabled while the comment field is empty.
        assertFalse(send.isEnabled)

        Screens.type(detail, R.id.commentEditText, "I will come")
        assertTrue(send.isEnabled)
        Screens.click(detail, R.id.createCommentButton)
        idleUntil { comments(postId).any { it.message == "I will come" && it.creatorId == id(reader) } }
        // A sent comment clears the field.
        idleUntil { detail.findViewById<TextView>(R.id.commentEditText).text.isEmpty() }

        val field = detail.findViewById<TextView>(R.id.commentEditText)
        // Choosing Edit puts the comment's text back into the field.
        commentMenu(detail, "I will come", "Edit comment")
        idleUntil { field.text.toString() == "I will come" }
        Screens.type(detail, R.id.commentEditText, "I will come at ten")
        Screens.click(detail, R.id.createCommentButton)
        // single() shows that the send updated the existing comment rather than adding a second
        // one.
        idleUntil { comments(postId).single().message == "I will come at ten" }
        idleUntil { field.text.isEmpty() }

        commentMenu(detail, "I will come at ten", "Edit comment")
        // The editing banner marks edit mode, and the cancel button leaves it.
        idleUntil { detail.findViewById<View>(R.id.editCommentTextView).isShown }
        Screens.click(detail, R.id.cancelEditCommentButton)
        idleUntil { field.text.isEmpty() }
        assertFalse(detail.findViewById<View>(R.id.editCommentTextView).isShown)
    }

    @Test
    fun aCommentIsDeletedAfterConfirming() {
        val reader = TestAccounts.member("Cor", "Reader")
        val postId = Screens.placePost(TestAccounts.member("Bob", "Writer"), "Open day")
        comment(postId, reader, "Wrong thread")
        val detail = open(Screens.signedInMain(reader), "Open day")
        idleUntil { visibleTexts(detail).contains("Wrong thread") }

        commentMenu(detail, "Wrong thread", "Remove comment")
        // Removal asks for confirmation first; the positive button confirms it.
        idleUntil { Screens.dialog() != null }
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE)
        idleUntil { comments(postId).isEmpty() }
        // The row leaves the list once the backend has deleted the comment.
        idleUntil { !visibleTexts(detail).contains("Wrong thread") }
    }

    @Test
    fun theAuthorEditsAndDeletesThePost() {
        val author = TestAccounts.member("Bob", "Writer")
        val postId = Screens.placePost(author, "Choir at nine")
        val main = Screens.signedInMain(author)
        val detail = open(main, "Choir at nine")

        // The author's menu has an edit item that opens the composer with the post.
        clickMenuItem(detail, R.id.postDetailEditPostMenuItem)
        val edit = next(detail)
        assertTrue(edit is CreateOrEditPostViewImpl)
        Screens.type(edit, R.id.createOrEditPostMessageTextField, "Choir at ten")
        clickMenuItem(edit, R.id.finishMenuItem)
        // The edit page goes to the main page (CLEAR_TOP: a new one), which sends the edit.
        val mainAgain = next(edit)
        // The edit reaches the backend from the new main screen.
        idleUntil { synchronized(state) { state.posts[postId]?.message } == "Choir at ten" }

        // The post is reopened from the new main screen, because the first one was replaced.
        val again = open(mainAgain, "Choir at ten")
        clickMenuItem(again, R.id.postDetailDeletePostMenuItem)
        idleUntil { Screens.dialog() != null }
        Screens.answerDialog(DialogInterface.BUTTON_POSITIVE)
        // Deleting removes the post from the backend and then closes the detail page.
        idleUntil { synchronized(state) { state.posts[postId] } == null }
        idleUntil { again.isFinishing }
    }

    @Test
    fun aPhotoOpensTheGalleryAndAPdfOpensInAViewer() {
        // Stores the PDF under the key "agenda.pdf", which the post's PDF entry points to;
        // "%PDF-1.4 agenda" is 15 bytes, matching the entry's size.
        synchronized(state) { state.files["agenda.pdf"] = StoredFile("%PDF-1.4 agenda".toByteArray(), "application/pdf", "agenda.pdf", 0, 0) }
        Screens.placePost(TestAccounts.member("Bob", "Writer"), "Agenda and photo") {
            // The photo and the PDF's thumbnail both reuse the church QR image key.
            images = listOf(state.imageOfKey(state.churchQrKey))
            pdfs = listOf(mutableMapOf("name" to "agenda.pdf", "key" to "agenda.pdf", "imageKey" to state.churchQrKey, "size" to 15L))
        }
        val detail = open(Screens.signedInMain(TestAccounts.member("Cor", "Reader")), "Agenda and photo")

        // The first media button opens the fullscreen gallery.
        detail.findViewById<View>(R.id.firstMediaButton).findViewById<View>(R.id.button).performClick()
        Screens.idle()
        assertTrue(next(detail) is FullscreenMediaGalleryViewImpl)

        Screens.mediaStore()
        detail.findViewById<View>(R.id.postDetailPdfView).findViewById<View>(R.id.button).performClick()
        // Opening the PDF is asynchronous, so the test waits until some activity has been started.
        idleUntil { shadowOf(detail).peekNextStartedActivity() != null }
        val viewer = Screens.startedIntent(detail)
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        // The viewer gets a content uri whose bytes equal the stored file.
        assertEquals("%PDF-1.4 agenda", detail.contentResolver.openInputStream(viewer.data!!)!!.use { String(it.readBytes()) })
    }

    @Test
    fun theShareButtonSendsThePostsLinkToAnotherApp() {
        val postId = Screens.placePost(TestAccounts.member("Bob", "Writer"), "Open day")
        val detail = open(Screens.signedInMain(TestAccounts.member("Cor", "Reader")), "Open day")
        // Registers one app that handles plain-text ACTION_SEND, so the share sheet has a row to
        // show.
        shadowOf(detail.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SEND).setType("text/plain"),
            android.content.pm.ResolveInfo().apply {
                activityInfo = android.content.pm.ActivityInfo().apply { packageName = "org.example.chat"; name = "org.example.chat.Share" }
            }
        )

        detail.findViewById<View>(R.id.postDetailActionsView).findViewById<View>(R.id.postActionsShareButton).performClick()
        Screens.idle()
        val apps = Screens.dialog()!!.findViewById<RecyclerView>(R.id.shareSheetAppsRecyclerview)
        idleUntil { apps.childCount > 0 }
        // The only app row starts the send.
        apps.getChildAt(0).performClick()
        val send = Screens.startedIntent(detail)
        assertEquals(Intent.ACTION_SEND, send.action)
        // The intent is aimed at the chosen app's package.
        assertEquals("org.example.chat", send.component?.packageName)
        // The shared link carries both the home group's id and the post's id as query parameters.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/share/com.example.congregation?groupId=${state.homeGroup.id}&postId=$postId"))
    }

    @Test
    fun theAuthorAndTheSharedGroupInsideAPostLeadToTheirPages() {
        val author = TestAccounts.member("Bob", "Writer")
        val reader = TestAccounts.mayReport(TestAccounts.member("Cor", "Reader"))
        val youth = Screens.group("Youth", author)
        Screens.placePost(author, "Join us", sharedGroupId = youth)
        val detail = open(Screens.signedInMain(reader), "Join us")

        Screens.click(detail, R.id.creatorTextView)
        // Tapping the author's name opens their profile.
        assertTrue(next(detail) is UserDetailViewImpl)

        val card = detail.findViewById<View>(R.id.postDetailSharedGroupView)
        val action = card.findViewById<TextView>(R.id.sharedGroupActionButton)
        // The shared group card's action asks to join, which is stored as a PENDING member.
        action.performClick()
        idleUntil { synchronized(state) { state.groups[youth]!!.members[id(reader)]?.state == "PENDING" } }
        idleUntil { action.text == "Withdraw request" }
        // Tapping again withdraws the request and removes the membership entry.
        action.performClick()
        idleUntil { synchronized(state) { state.groups[youth]!!.members[id(reader)] } == null }
        // The card's own button opens the group's page.
        card.findViewById<View>(R.id.sharedGroupButton).performClick()
        Screens.idle()
        assertTrue(next(detail) is GroupDetailViewImpl)

        // The reader may report, so the menu offers reporting.
        clickMenuItem(detail, R.id.postDetailReportUGCMenuItem)
        assertTrue(next(detail) is ReportUGCViewImpl)
    }

    @Test
    fun theGiveButtonOfAPostOpensTheGivingTab() {
        val fundraiser = Fundraiser(newId(), "New organ", "Help us buy an organ")
        synchronized(state) { state.fundraisers[fundraiser.id] = fundraiser }
        // A GIVING post linked to the fundraiser shows a give button.
        Screens.placePost(TestAccounts.member("Bob", "Writer"), "Give for the organ") { contentType = "GIVING"; fundraiserId = fundraiser.id }
        val detail = open(Screens.signedInMain(TestAccounts.member("Cor", "Reader")), "Give for the organ")

        detail.findViewById<View>(R.id.postDetailGivingFundraiserView).findViewById<View>(R.id.givingFundraiserGiveButton).performClick()
        Screens.idle()
        val main = next(detail)
        assertTrue(main is MainViewImpl)
        // The main screen opens on the giving tab, whose view is the content frame's first child,
        // and lists the fundraiser.
        idleUntil { main.findViewById<FrameLayout>(R.id.content).getChildAt(0) is GivingViewImpl && visibleTexts(main).contains("New organ") }
    }

    /** Opens the timeline's post that shows this text. */
    private fun open(main: Activity, text: String): Activity {
        // Waits for the timeline to show the post.
        idleUntil { visibleTexts(main).contains(text) }
        // The row's post button opens the detail page.
        Screens.rowShowing(main.findViewById(R.id.postsRecyclerView), text).findViewById<View>(R.id.rowPostButton).performClick()
        // Returns the detail page once it shows the same text.
        return next(main).also { detail -> idleUntil { visibleTexts(detail).contains(text) } }
    }

    /** Long-presses the comment and picks the item of its menu. */
    private fun comments(postId: String) = synchronized(state) { state.comments.values.filter { it.postId == postId } }
}

/** Long-presses the post page's comment that shows this text and chooses the item of its menu. */
internal fun commentMenu(detail: Activity, text: String, item: String) {
    val comments = detail.findViewById<RecyclerView>(R.id.commentsRecyclerView)
    // Comments load after the page opens, so this waits until some row shows the text before
    // looking that row up.
    idleUntil { (0 until comments.childCount).any { Screens.shows(comments.getChildAt(it), text) } }
    // The long press goes to the message container, which opens the comment's popup menu.
    Screens.rowShowing(comments, text).findViewById<View>(R.id.commentMessageContainer).performLongClick()
    Screens.choosePopupItem(item)
}

/** A comment the address's member wrote under the post, on the stand-in. */
internal fun comment(postId: String, emailAddress: String, message: String) = TestSetUp.backend.state.let { state ->
    synchronized(state) { Comment(newId(), postId, id(emailAddress), message, now()).also { state.comments[it.id] = it } }
}
