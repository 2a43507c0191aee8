/*
 * Exercises the Discover page: searching, pull-to-refresh, asking for and withdrawing access to a
 * group, opening a group, creating one, and sharing the Discover link or posting it in a group.
 * Groups are created on the shared backend with a random six-character suffix, so names from other
 * tests never match a search. Membership is read straight from the backend state under its lock.
 * openDiscover signs in and opens the page, search types a query, and row finds a visible list row
 * by its text.
 */
package app.quanonex.church.discover

import app.quanonex.church.TestAccounts
import app.quanonex.church.member
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.view.View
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
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.group.edit.CreateOrEditGroupViewImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.backend.newId

@RunWith(AppTestRunner::class)
class DiscoverTest {
    private val state = TestSetUp.backend.state
    /**
     * Taken once per test instance, so all groups of one test share the same six characters, e.g.
     * "Choir" plus that suffix.
     */
    private val tag = newId().take(6)

    @Test
    fun discoverSearchesRefreshesAndRequestsAndWithdrawsAccess() {
        val reader = TestAccounts.member("Cor", "Reader")
        val owner = TestAccounts.member("Ada", "Leader")
        val choir = Screens.group("Choir$tag", owner)
        Screens.group("Bible$tag", owner)
        val discover = openDiscover(reader)
        // Waits for the first load to end before creating another group, so the refresh below is
        // what brings the new one in.
        idleUntil { !discover.findViewById<View>(R.id.discoverActivityIndicator).isShown }

        Screens.group("Choir$tag youth", owner)
        Screens.pullToRefresh(discover, R.id.discoverSwipeToRefreshPostsLayout)
        // The query is lower case while the names start with "Choir", so the match checked below
        // has to ignore case.
        search(discover, "choir$tag")
        idleUntil {
            visibleTexts(discover).containsAll(listOf("Choir$tag", "Choir$tag youth")) && !visibleTexts(discover).contains("Bible$tag")
        }

        // A lambda rather than a value, so each call finds the button in the row as it is
        // currently bound.
        val access = { row(discover, "Choir$tag").findViewById<View>(R.id.discoverGroupAccessButton) }
        access().performClick()
        idleUntil { membership(choir, reader) == "PENDING" }
        idleUntil { (access() as TextView).text == "Withdraw request" }
        access().performClick()
        // Withdrawing removes the membership entry altogether, so the lookup returns null rather
        // than another state.
        idleUntil { membership(choir, reader) == null }
    }

    @Test
    fun discoverOpensAGroupCreatesOneAndSharesItsLink() {
        val reader = TestAccounts.member("Cor", "Reader")
        val choir = Screens.group("Choir$tag", reader)
        Screens.group("Bible$tag", TestAccounts.member("Ada", "Leader"))
        val discover = openDiscover(reader)
        search(discover, "bible$tag")
        idleUntil { visibleTexts(discover).contains("Bible$tag") }

        row(discover, "Bible$tag").findViewById<View>(R.id.discoverGroupButton).performClick()
        Screens.idle()
        assertTrue(next(discover) is GroupDetailViewImpl)

        val list = discover.findViewById<RecyclerView>(R.id.discoverGroupsRecyclerView)
        // The last row of the list is the one that leads to creating a group, as the check below
        // confirms.
        list.scrollToPosition(list.adapter!!.itemCount - 1)
        Screens.idle()
        list.getChildAt(list.childCount - 1).performClick()
        Screens.idle()
        assertTrue(next(discover) is CreateOrEditGroupViewImpl)

        // Registers an app that handles plain-text ACTION_SEND so the share sheet has at least one
        // app to show.
        shadowOf(discover.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SEND).setType("text/plain"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "org.example.chat"; name = "org.example.chat.Share" } }
        )
        clickMenuItem(discover, R.id.shareDiscoverGroupsMenuItem)
        val apps = Screens.dialog()!!.findViewById<RecyclerView>(R.id.shareSheetAppsRecyclerview)
        idleUntil { apps.childCount > 0 }
        apps.getChildAt(0).performClick()
        val send = Screens.startedIntent(discover)
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/share/com.example.congregation?discover=groups"))

        clickMenuItem(discover, R.id.shareDiscoverGroupsMenuItem)
        val groups = Screens.dialog()!!.findViewById<RecyclerView>(R.id.shareSheetGroupsRecyclerview)
        idleUntil { groups.childCount > 0 }
        // check fails the test if performClick reports that no click listener handled the row.
        check(Screens.rowShowing(groups, "Choir$tag").performClick())
        val compose = next(discover)
        idleUntil { compose.findViewById<View>(R.id.createOrEditSharedDiscoverGroupsView).isShown }
        clickMenuItem(compose, R.id.finishMenuItem)
        next(compose)
        // The share ends as a post of content type DISCOVER_GROUPS in the chosen group, found on
        // the backend.
        idleUntil { synchronized(state) { state.posts.values.any { it.groupId == choir && it.contentType == "DISCOVER_GROUPS" } } }
    }

    private fun openDiscover(emailAddress: String): Activity {
        val main = Screens.signedInMain(emailAddress)
        idleUntil { visibleTexts(main).any { it.startsWith("Discover") } }
        Screens.click(main, R.id.myChurchDiscoverContainer)
        return next(main)
    }

    /** Opens the search field and types the query, then lets the typing pause. */
    private fun search(discover: Activity, query: String) {
        clickMenuItem(discover, R.id.discoverSearchMenuItem)
        Screens.type(discover, R.id.searchEditText, query)
        Screens.pass(300)
    }

    private fun row(discover: Activity, name: String) =
        Screens.rowShowing(discover.findViewById(R.id.discoverGroupsRecyclerView), name)

    private fun membership(groupId: String, emailAddress: String) = synchronized(state) {
        // Null when the account has no membership in the group; the !! calls throw if the group or
        // the account is missing from the backend.
        state.groups[groupId]!!.members[state.accountByEmail(emailAddress)!!.id]?.state
    }
}
