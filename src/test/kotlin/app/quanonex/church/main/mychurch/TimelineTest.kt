/*
 * Checks the church timeline: paging and read marks, opening posts and their authors and groups,
 * the composer and its pickers, failed uploads, sharing, shared group cards, giving and link
 * previews. Posts, groups and fundraisers are placed in the backend state, and the test waits
 * until the signed-in reader's timeline shows them. Rows are found by the text they show, and the
 * buttons inside a row are clicked through a helper that requires the click to be handled. Failed
 * uploads are produced by restricting posting in a group after the post is written but before it
 * is sent.
 */
package app.quanonex.church.main.mychurch

import app.quanonex.church.TestAccounts
import app.quanonex.church.member
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.quanonex.church.AppTestRunner
import app.quanonex.church.choosemedia.ChooseMediaViewImpl
import app.quanonex.church.post.PostsAdapter
import app.quanonex.church.post.creatoredit.CreateOrEditPostViewImpl
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.selectTab
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestSetUp
import app.quanonex.church.common.ui.GroupsTabLayout
import app.quanonex.church.discover.DiscoverViewImpl
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.group.edit.CreateOrEditGroupViewImpl
import app.quanonex.church.main.giving.GivingViewImpl
import app.quanonex.church.post.detail.PostDetailViewImpl
import app.quanonex.church.user.detail.UserDetailViewImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import stubs.backend.Fundraiser
import stubs.backend.newId

@RunWith(AppTestRunner::class)
class TimelineTest {
    private val state = TestSetUp.backend.state

    @Test
    fun theTimelineLoadsMorePostsMarksThemReadAndRefreshes() {
        val author = TestAccounts.member("Bob", "Writer")
        val reader = TestAccounts.member("Cor", "Reader")
        val tag = newId().take(6)
        // Twelve posts are placed so the timeline has more than it shows at once; their ids are
        // kept to check read marks.
        val ids = (1..12).map { Screens.placePost(author, "Notice $tag $it") }
        val main = Screens.signedInMain(reader)
        idleUntil { visibleTexts(main).contains("Notice $tag 12") }

        val list = main.findViewById<RecyclerView>(R.id.postsRecyclerView)
        // A small scroll is enough for the visible posts to be marked read, including the last one
        // placed.
        list.scrollBy(0, 10)
        val readerId = TestAccounts.id(reader)
        // single also fails if the reader has more than one notification for that post.
        idleUntil { synchronized(state) { state.notifications.values.single { it.postId == ids[11] && it.userId == readerId }.read } }
        idleUntil {
            // When the oldest post is not loaded yet, scrolling to the last item asks for the next
            // page, and the wait repeats until that post shows.
            val first = (list.adapter as PostsAdapter).posts.indexOfFirst { it.message == "Notice $tag 1" }
            list.scrollToPosition(if (first >= 0) first else list.adapter!!.itemCount - 1)
            visibleTexts(main).contains("Notice $tag 1")
        }

        Screens.placePost(author, "Late news $tag")
        list.scrollToPosition(0)
        Screens.idle()
        // Scrolling to the top and reselecting the church tab refreshes the timeline, which brings
        // in the post placed after loading.
        selectTab(main, R.id.navigationItemChurch)
        Screens.pass(1000)
        // Each try scrolls back to the top, since the refreshed list may have moved.
        idleUntil { list.scrollToPosition(0); visibleTexts(main).contains("Late news $tag") }
    }

    @Test
    fun aPostAndItsCommentsOpenTheirDetailPage() {
        Screens.placePost(TestAccounts.member("Bob", "Writer"), "Read me")
        val main = Screens.signedInMain(TestAccounts.member("Cor", "Reader"))
        idleUntil { visibleTexts(main).contains("Read me") }

        // The row's post button and its comments button both lead to the post's detail page.
        row(main, "Read me").findViewById<View>(R.id.rowPostButton).performClick()
        val detail = next(main)
        assertTrue(detail is PostDetailViewImpl)
        idleUntil { visibleTexts(detail).contains("Read me") }

        click(row(main, "Read me"), R.id.postActionsCommentsButton)
        assertTrue(next(main) is PostDetailViewImpl)
    }

    @Test
    fun writeAPostWithMediaOrWithAPdfOpenTheComposerAndItsPickers() {
        val reader = TestAccounts.member("Cor", "Reader")
        Screens.group("Choir", TestAccounts.member("Bob", "Writer"), reader)
        val main = Screens.signedInMain(reader)
        selectGroupTab(main, "Choir")

        Screens.click(main, R.id.myChurchCreatePostContainer)
        val compose = next(main)
        assertTrue(compose is CreateOrEditPostViewImpl)
        assertTrue(visibleTexts(compose).contains("New post"))

        Screens.click(main, R.id.myChurchCreatePostWithMediaButton)
        // The media button opens the composer first, and the composer then opens the media
        // chooser, hence two steps.
        assertTrue(next(next(main)) is ChooseMediaViewImpl)

        Screens.click(main, R.id.myChurchCreatePostWithPdfButton)
        // The PDF button's chooser is started by the composer, not by the main screen.
        val picker = Screens.startedIntent(next(main))
        assertEquals(Intent.ACTION_CHOOSER, picker.action)
        // The chooser wraps the actual pick intent, which asks for PDFs.
        assertEquals("application/pdf", picker.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
    }

    @Test
    fun aPostWhoseUploadFailedIsSentAgainWithTryAgain() {
        val reader = TestAccounts.member("Cor", "Reader")
        val choir = Screens.group("Choir", TestAccounts.member("Ada", "Leader"), reader)
        val main = failedUpload(Screens.signedInMain(reader), choir, "Sing along")

        // The restriction is lifted first, so the retry is accepted.
        restrictPosting(choir, false)
        click(row(main, "Sing along"), R.id.postConceptTryAgainButton)
        idleUntil { posts(choir).any { it.message == "Sing along" } }
        // Once the post is sent, the row's failed-upload part is hidden.
        idleUntil { !row(main, "Sing along").findViewById<View>(R.id.postConceptViewContainer).isShown }
    }

    @Test
    fun aPostWhoseUploadFailedCanBeEditedOrDeleted() {
        val reader = TestAccounts.member("Cor", "Reader")
        val choir = Screens.group("Choir", TestAccounts.member("Ada", "Leader"), reader)
        val main = failedUpload(Screens.signedInMain(reader), choir, "Sing along")

        click(row(main, "Sing along"), R.id.postConceptEditPostButton)
        val edit = next(main)
        assertTrue(edit is CreateOrEditPostViewImpl)
        // The composer is filled with the failed post's message.
        assertEquals("Sing along", edit.findViewById<TextView>(R.id.createOrEditPostMessageTextField).text.toString())
        Screens.back(main)

        click(row(main, "Sing along"), R.id.postConceptDeletePostButton)
        idleUntil { !visibleTexts(main).contains("Sing along") }
        // The failed post never reached the backend, so deleting it removes it only from the
        // timeline.
        assertTrue(posts(choir).isEmpty())
    }

    @Test
    fun aPostIsSharedIntoAnotherGroup() {
        val reader = TestAccounts.member("Cor", "Reader")
        val choir = Screens.group("Choir", reader)
        val bazaar = Screens.placePost(TestAccounts.member("Bob", "Writer"), "Bazaar on Saturday")
        val main = Screens.signedInMain(reader)
        idleUntil { visibleTexts(main).contains("Bazaar on Saturday") }

        click(row(main, "Bazaar on Saturday"), R.id.postActionsShareButton)
        // The share button opens a dialog whose list of groups fills in the background.
        val groups = Screens.dialog()!!.findViewById<RecyclerView>(R.id.shareSheetGroupsRecyclerview)
        idleUntil { groups.childCount > 0 }
        check(Screens.rowShowing(groups, "Choir").performClick())
        val compose = next(main)
        idleUntil { compose.findViewById<View>(R.id.createOrEditPostSharedPostView).isShown }
        // Finishing the composer publishes a new post in Choir that refers to the shared one.
        Screens.clickMenuItem(compose, R.id.finishMenuItem)
        next(compose)
        idleUntil { posts(choir).any { it.sharedPostId == bazaar } }
    }

    @Test
    fun thePostsAuthorAndGroupNameLeadToTheAuthorAndTheGroupsTimeline() {
        val author = TestAccounts.member("Bob", "Writer")
        val reader = TestAccounts.member("Cor", "Reader")
        val choir = Screens.group("Choir", author, reader)
        Screens.placePost(author, "Choir practice", choir)
        val main = Screens.signedInMain(reader)
        idleUntil { visibleTexts(main).contains("Choir practice") }

        click(row(main, "Choir practice"), R.id.postCreatorTextView)
        val user = next(main)
        assertTrue(user is UserDetailViewImpl)
        idleUntil { visibleTexts(user).any { it.contains("Bob Writer") } }

        // The group name in the row switches the main screen to that group's timeline, so the
        // toolbar shows its name.
        click(row(main, "Choir practice"), R.id.postCreatorSelectGroupButtonNameTextView)
        idleUntil { main.findViewById<TextView>(R.id.groupToolbarTitleTextView).text == "Choir" }
    }

    @Test
    fun aSharedGroupCardRequestsAccessAndOpensTheGroup() {
        val author = TestAccounts.member("Bob", "Writer")
        val reader = TestAccounts.member("Cor", "Reader")
        val youth = Screens.group("Youth", author)
        Screens.placePost(author, "Join us", sharedGroupId = youth)
        val main = Screens.signedInMain(reader)
        idleUntil { visibleTexts(main).contains("Join us") }

        click(row(main, "Join us"), R.id.sharedGroupActionButton)
        // The action button asks to join, which the backend records as a PENDING membership for
        // the reader.
        idleUntil { synchronized(state) { state.groups[youth]!!.members[state.accountByEmail(reader)!!.id]?.state == "PENDING" } }

        click(row(main, "Join us"), R.id.sharedGroupButton)
        assertTrue(next(main) is GroupDetailViewImpl)
    }

    @Test
    fun theGiveButtonsOfAPostSwitchToTheGivingTab() {
        val author = TestAccounts.member("Bob", "Writer")
        val fundraiser = Fundraiser(newId(), "New organ", "Help us buy an organ")
        synchronized(state) { state.fundraisers[fundraiser.id] = fundraiser }
        // A post of contentType GIVING, linked to the fundraiser, shows a give button.
        Screens.placePost(author, "Give for the organ") { contentType = "GIVING"; fundraiserId = fundraiser.id }
        val main = Screens.signedInMain(TestAccounts.member("Cor", "Reader"))
        idleUntil { visibleTexts(main).contains("Give for the organ") }

        click(row(main, "Give for the organ"), R.id.givingFundraiserGiveButton)
        val content = main.findViewById<FrameLayout>(R.id.content)
        // The give button switches the main content to the giving tab, which shows the
        // fundraiser's title.
        idleUntil { content.getChildAt(0) is GivingViewImpl && visibleTexts(main).contains("New organ") }
    }

    @Test
    fun aLinkPreviewOpensItsPageInTheBrowser() {
        Screens.placePost(TestAccounts.member("Bob", "Writer"), "See the schedule") {
            linkPreviews = listOf(mapOf("url" to "https://example.org/schedule", "title" to "Schedule"))
        }
        val main = Screens.signedInMain(TestAccounts.member("Cor", "Reader"))
        idleUntil { visibleTexts(main).contains("Schedule") }

        click(row(main, "See the schedule"), R.id.linkPreviewButton)
        // The link preview's button opens its URL through an ACTION_VIEW intent.
        val intent = Screens.startedIntent(main)
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/schedule", intent.dataString)
    }

    @Test
    fun discoverAndCreateGroupOpenFromTheTimeline() {
        val main = Screens.signedInMain(TestAccounts.member("Cor", "Reader"))
        idleUntil { visibleTexts(main).contains("Discover") }

        Screens.click(main, R.id.myChurchDiscoverContainer)
        assertTrue(next(main) is DiscoverViewImpl)

        // The create-group entry is a special tab of the groups tab layout; its image button is
        // clicked directly.
        main.findViewById<GroupsTabLayout>(R.id.groupsTabLayout).createGroupTab!!.customView!!.findViewById<View>(R.id.imageButton).performClick()
        assertTrue(next(main) is CreateOrEditGroupViewImpl)
    }

    /** Writes a post in the group while its admin restricts posting to admins, so the upload fails. */
    private fun failedUpload(main: Activity, groupId: String, message: String): Activity {
        // The group's tab is found by name, so the name is read from the state first.
        selectGroupTab(main, synchronized(state) { state.groups[groupId]!!.name })
        Screens.click(main, R.id.myChurchCreatePostContainer)
        val compose = next(main)
        Screens.type(compose, R.id.createOrEditPostMessageTextField, message)
        // Restricting happens after the message is typed but before finishing, so the upload is
        // rejected when it is sent.
        restrictPosting(groupId, true)
        Screens.clickMenuItem(compose, R.id.finishMenuItem)
        // The post page goes to the main page (CLEAR_TOP: a new one), which sends the post.
        val mainAgain = next(compose)
        // The wait is for the try-again button on the reopened main screen, which marks the upload
        // as failed.
        idleUntil { row(mainAgain, message).findViewById<View>(R.id.postConceptTryAgainButton).isShown }
        return mainAgain
    }

    private fun restrictPosting(groupId: String, restricted: Boolean) =
        synchronized(state) { state.groups[groupId]!!.isRestricted = restricted }

    private fun posts(groupId: String) = synchronized(state) { state.posts.values.filter { it.groupId == groupId } }

    private fun selectGroupTab(main: Activity, name: String) {
        val tabs = main.findViewById<GroupsTabLayout>(R.id.groupsTabLayout)
        idleUntil { visibleTexts(main).contains(name) }
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.customView?.let { v -> Screens.shows(v, name) } == true }.select()
        // The toolbar title confirms that the timeline switched to this group.
        idleUntil { main.findViewById<TextView>(R.id.groupToolbarTitleTextView).text == name }
    }

    /** The laid-out row of the timeline that shows this text. */
    private fun row(main: Activity, text: String): View =
        Screens.rowShowing(main.findViewById(R.id.postsRecyclerView), text)


    private fun click(row: View, id: Int) {
        // performClick returns false when no click listener is set, and check then fails with this
        // message; the idle lets the click's effects run before the next step.
        check(row.findViewById<View>(id).performClick()) { "nothing handled the click" }
        Screens.idle()
    }
}
