/*
 * Opens the app's share and giving links the way a browser hands them over, and checks which page
 * each one lands on. Each test puts a post, group or fundraiser into the backend state, signs a
 * member in, and then calls open. open resolves the VIEW intent against the manifest's filters and
 * launches the activity that matches. When no main page is running yet, openedThroughMain follows
 * the chain: the share page starts the main page, and the main page starts the linked page.
 */
package app.quanonex.church.share

import app.quanonex.church.TestAccounts
import app.quanonex.church.member
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.FrameLayout
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestSetUp
import app.quanonex.church.discover.DiscoverViewImpl
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.main.giving.GivingViewImpl
import app.quanonex.church.post.detail.PostDetailViewImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Fundraiser
import stubs.backend.newId

@RunWith(AppTestRunner::class)
class ShareLinkTest {
    /**
     * This state is shared with the backend's request threads, so test writes to it hold its lock.
     */
    private val state = TestSetUp.backend.state
    /**
     * The query parameters groupId, postId or discover choose the target page, and the manifest
     * must accept this host and path or open fails.
     */
    private val shareLink = "https://church.parishapp.example/share/com.example.congregation"

    @Test
    fun aSharedPostLinkOpensThePostForAMember() {
        val reader = TestAccounts.member("Cor", "Reader")
        val postId = Screens.placePost(TestAccounts.member("Bob", "Writer"), "Harvest festival")
        // The main page is launched before the link, so the share page goes straight to the post
        // detail instead of starting a main page.
        val main = Screens.signedInMain(reader)

        val share = open("$shareLink?groupId=${state.homeGroup.id}&postId=$postId")
        assertTrue(share is ShareViewImpl)
        // The share page finishes once it has handed on, so waiting for that ensures the next page
        // has been started.
        idleUntil { share.isFinishing }
        val detail = next(share)
        assertTrue(detail is PostDetailViewImpl)
        // The title can appear after the page is first shown, so the check polls.
        idleUntil { visibleTexts(detail).contains("Harvest festival") }
        assertTrue(main is MainViewImpl)
    }

    @Test
    fun aSharedPostLinkStartsTheAppAndTheMainPageOpensThePost() {
        val reader = TestAccounts.member("Cor", "Reader")
        val postId = Screens.placePost(TestAccounts.member("Bob", "Writer"), "Harvest festival")
        // Only a sign-in happens here and no main page is launched, so openedThroughMain expects
        // the share page to start one.
        Screens.signIn(reader)

        val detail = openedThroughMain("$shareLink?groupId=${state.homeGroup.id}&postId=$postId")
        assertTrue(detail is PostDetailViewImpl)
        idleUntil { visibleTexts(detail).contains("Harvest festival") }
    }

    @Test
    fun aSharedGroupLinkStartsTheAppOnTheGroupsPage() {
        val reader = TestAccounts.member("Cor", "Reader")
        val youth = Screens.group("Youth", TestAccounts.member("Ada", "Leader"))
        Screens.signIn(reader)

        // With groupId and no postId, the link leads to the group page instead of a post.
        val group = openedThroughMain("$shareLink?groupId=$youth")
        assertTrue(group is GroupDetailViewImpl)
        idleUntil { visibleTexts(group).contains("Youth") }
    }

    @Test
    fun aDiscoverLinkOpensDiscover() {
        Screens.signedInMain(TestAccounts.member("Cor", "Reader"))
        val share = open("$shareLink?discover=groups")
        assertTrue(next(share) is DiscoverViewImpl)
    }

    @Test
    fun aGivingLinkOpensTheGivingTabOnItsFundraiser() {
        val fundraiser = Fundraiser(newId(), "Roof repair", "The roof leaks")
        synchronized(state) { state.fundraisers[fundraiser.id] = fundraiser }
        Screens.signIn(TestAccounts.member("Cor", "Reader"))

        // This link has a different host and path from shareLink, and it resolves straight to the
        // main page with no share page between.
        val main = open("https://give.parishapp.example/org.example.churchapp?fundraiserId=${fundraiser.id}")
        assertTrue(main is MainViewImpl)
        idleUntil {
            // Both must hold: the content frame's first child is the giving view, and the
            // fundraiser's title is shown.
            main.findViewById<FrameLayout>(R.id.content).getChildAt(0) is GivingViewImpl && visibleTexts(main).contains("Roof repair")
        }
    }

    /** The link opened with the app not running: the share page starts the main page, which opens the page it links to. */
    private fun openedThroughMain(link: String): Activity {
        val share = open(link)
        // Peeking leaves the started intent in place for next to take.
        idleUntil { shadowOf(share).peekNextStartedActivity() != null }
        val main = next(share)
        assertTrue(main is MainViewImpl)
        // Here next is called on the main page, so what comes back is the page the link names.
        return next(main)
    }

    /** Opens the link as the browser or another app hands it over: the activity its intent filter names. */
    private fun open(link: String): Activity {
        // Android matches a filter only if it lists every category of the intent, so adding
        // BROWSABLE excludes activities a browser could not open.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
        // If nothing matches, the test fails with the link in its message.
        val target = RuntimeEnvironment.getApplication().packageManager.resolveActivity(intent, 0)
            ?: error("no activity takes $link")
        // The link must resolve to this app and not to another installed package.
        assertEquals(RuntimeEnvironment.getApplication().packageName, target.activityInfo.packageName)
        // setClassName makes the intent explicit, so the launch reaches the resolved activity.
        return Screens.launch(intent.setClassName(target.activityInfo.packageName, target.activityInfo.name))
    }
}
