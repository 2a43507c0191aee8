/*
 * Tests a group's page: what it shows, access requests, member roles, searching all members,
 * leaving and deleting, sharing, adding members, editing and changing the picture. group() builds
 * a group in the backend through Screens.group and adds pending memberships. groupPage opens it
 * from the My church tabs by selecting the tab at the group's index and clicking the toolbar.
 * Outcomes are checked both on screen and in the group's members map, which membership() reads
 * under the state lock.
 */
package app.quanonex.church.group

import app.quanonex.church.TestAccounts.id
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.answerDialog
import app.quanonex.church.Screens.click
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.signedInMain
import app.quanonex.church.Screens.type
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.addgroupmember.AddGroupMemberViewImpl
import app.quanonex.church.awaitGone
import app.quanonex.church.awaitTexts
import app.quanonex.church.choosePhoto
import app.quanonex.church.choosePopupItem
import app.quanonex.church.galleryPhoto
import app.quanonex.church.common.ui.GroupsTabLayout
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.group.memberlist.GroupMemberListViewImpl
import app.quanonex.church.member
import app.quanonex.church.post.creatoredit.CreateOrEditPostViewImpl
import app.quanonex.church.settings.notification.NotificationSettingsViewImpl
import app.quanonex.church.tap
import app.quanonex.church.user.detail.UserDetailViewImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.Group
import stubs.backend.Membership
import java.util.UUID

@RunWith(AppTestRunner::class)
class GroupDetailTest {
    private val state = TestSetUp.backend.state
    private val tag = UUID.randomUUID().toString().filter(Char::isLetter).take(4)

    /** A group on the stand-in: its admin, approved members and access requests. */
    private fun group(name: String, admin: String, members: List<String> = emptyList(), requests: List<String> = emptyList()) =
        synchronized(state) {
            // Screens.group returns the new group's key, which getValue turns into the group
            // object and which fails if the key is absent.
            state.groups.getValue(Screens.group(name, admin, *members.toTypedArray())).also { g ->
                g.description = "About $name"
                // Each requester gets a PENDING membership under their account id, which the page
                // lists as an access request.
                requests.forEach { g.members[id(it)] = Membership("PENDING") }
            }
        }

    /**
     * null when the account has no membership, which the tests read as withdrawn, denied, removed
     * or left.
     */
    private fun membership(g: Group, emailAddress: String) = synchronized(state) { g.members[id(emailAddress)] }

    /** My Church, the group's tab, then its title: the group's page. */
    private fun groupPage(emailAddress: String, name: String) = groupPage(signedInMain(emailAddress), name)

    private fun groupPage(main: Activity, name: String): Activity {
        val tabs = main.findViewById<GroupsTabLayout>(R.id.groupsTabLayout)
        // Tabs follow the order of tabs.groups, so the wait for the group must come first;
        // otherwise indexOfFirst gives -1 and the !! on getTabAt fails.
        idleUntil { tabs.groups.any { it.name == name } }
        tabs.getTabAt(tabs.groups.indexOfFirst { it.name == name })!!.select()
        click(main, R.id.groupToolbarContainer)
        // The page counts as open once it shows the group's name and Settings.
        return next(main).also { page -> Screens.awaitTexts(page, name, "Settings") }
    }

    @Test
    fun aGroupPageShowsItsDescriptionAndMembers() {
        val me = TestAccounts.member("Anna", "Admin")
        group("Choir", me, listOf(TestAccounts.member("Bram", "Berg")))
        val page = groupPage(me, "Choir")
        assertTrue(page is GroupDetailViewImpl)
        // The count of 2 includes the signed-in admin, who is listed as You.
        Screens.awaitTexts(page, "About Choir", "2 members", "You", "Bram Berg")
    }

    @Test
    fun aMemberRequestsAccessAndWithdrawsTheRequest() {
        val bram = TestAccounts.member("Bram", "Berg$tag")
        // Bram is the group's admin and the signed-in member is not in it, so the page offers
        // Request access.
        val g = group("Bible study", bram)
        // Bram's page lists his groups; the group's page offers access.
        val me = TestAccounts.member("Anna", "Aalders")
        val main = signedInMain(me)
        Screens.selectTab(main, R.id.navigationItemUserList)
        click(main, R.id.searchButton)
        type(main, R.id.searchEditText, "Berg$tag")
        Screens.awaitTexts(main, "Bram Berg$tag")
        Screens.tap(main, "Bram Berg$tag")
        val user = next(main)
        Screens.awaitTexts(user, "Bible study")
        Screens.tap(user, "Bible study")
        val page = next(user)
        Screens.awaitTexts(page, "Request access")

        Screens.tap(page, "Request access")
        // Requesting adds a PENDING membership and swaps the button; withdrawing removes the
        // membership entirely.
        idleUntil { membership(g, me)?.state == "PENDING" && "Withdraw request" in visibleTexts(page) }
        Screens.tap(page, "Withdraw request")
        idleUntil { membership(g, me) == null && "Request access" in visibleTexts(page) }
    }

    @Test
    fun aGroupAdminGrantsOneRequestAndDeniesAnother() {
        val me = TestAccounts.member("Anna", "Admin")
        val cor = TestAccounts.member("Cor", "Claes")
        val dirk = TestAccounts.member("Dirk", "Dekker")
        val g = group("Youth", me, requests = listOf(cor, dirk))
        val page = groupPage(me, "Youth")
        Screens.awaitTexts(page, "2 access requests", "Cor Claes", "Dirk Dekker")

        // The first Grant access button belongs to Cor; once approved, one request is left.
        Screens.tap(page, "Grant access")
        idleUntil { membership(g, cor)?.state == "APPROVED" }
        Screens.awaitTexts(page, "1 access request", "Grant access", "Cor Claes")
        Screens.tap(page, "Deny")
        // Denying asks for confirmation, and once answered Dirk's membership is removed instead of
        // kept with another state.
        answerDialog()
        idleUntil { membership(g, dirk) == null }
        Screens.awaitGone(page, "Dirk Dekker")
    }

    @Test
    fun aGroupAdminMakesAMemberAdminAndRemovesAnother() {
        val me = TestAccounts.member("Anna", "Admin")
        val bram = TestAccounts.member("Bram", "Berg")
        val cor = TestAccounts.member("Cor", "Claes")
        val g = group("Elders", me, listOf(bram, cor))
        val page = groupPage(me, "Elders")
        Screens.awaitTexts(page, "Cor Claes")

        // A long press opens the member's popup menu.
        Screens.tap(page, "Bram Berg", long = true)
        Screens.choosePopupItem("Make group admin")
        idleUntil { membership(g, bram)?.isAdmin == true }
        Screens.tap(page, "Cor Claes", long = true)
        Screens.choosePopupItem("Remove Cor from the group")
        idleUntil { membership(g, cor) == null }
        Screens.awaitGone(page, "Cor Claes")
    }

    @Test
    fun allMembersAreSearchedAndOneIsOpened() {
        val me = TestAccounts.member("Anna", "Admin")
        // Seven members plus the admin give the 8 in the Show all link.
        val others = listOf("Bram", "Cor", "Dirk", "Eva", "Fien", "Gert", "Hans").map { TestAccounts.member(it, "Lid") }
        group("Choir", me, others)
        val page = groupPage(me, "Choir")
        Screens.awaitTexts(page, "Show all 8 members")
        Screens.tap(page, "Show all 8 members")
        val list = next(page)
        assertTrue(list is GroupMemberListViewImpl)
        Screens.awaitTexts(list, "Bram Lid")

        shadowOf(list).clickMenuItem(R.id.searchMenuItem)
        // A query matching no one empties the list; the lowercase hans then matches Hans Lid
        // alone.
        type(list, R.id.searchEditText, "nobody")
        Screens.awaitGone(list, "Bram Lid")
        type(list, R.id.searchEditText, "hans")
        idleUntil { "Hans Lid" in visibleTexts(list) && "Bram Lid" !in visibleTexts(list) }
        Screens.tap(list, "Hans Lid")
        val user = next(list)
        assertTrue(user is UserDetailViewImpl)
        Screens.awaitTexts(user, "Hans Lid")
    }

    @Test
    fun aMemberLeavesAGroupAndAnAdminDeletesOne() {
        val bram = TestAccounts.member("Bram", "Berg")
        val left = group("Walkers", TestAccounts.member("Anna", "Admin"), listOf(bram))
        val deleted = group("Runners", bram)
        val main = signedInMain(bram)
        // page is reused for the second group; both leaving and deleting close the page once
        // confirmed.
        var page = groupPage(main, "Walkers")
        Screens.tap(page, "Leave group")
        answerDialog()
        idleUntil { membership(left, bram) == null && page.isFinishing }

        page = groupPage(main, "Runners")
        Screens.tap(page, "Delete group")
        answerDialog()
        idleUntil { synchronized(state) { deleted.id !in state.groups } && page.isFinishing }
    }

    @Test
    fun theGroupPageOpensNotificationSettingsAddsMembersAndSharesTheGroup() {
        val me = TestAccounts.member("Anna", "Admin")
        val g = group("Choir", me)
        // A second group exists so the share sheet can offer posting into Elders.
        group("Elders", me)
        val page = groupPage(me, "Choir")
        Screens.tap(page, "Notification settings")
        assertTrue(next(page) is NotificationSettingsViewImpl)
        click(page, R.id.addMembersButton)
        assertTrue(next(page) is AddGroupMemberViewImpl)

        shadowOf(page).clickMenuItem(R.id.shareGroupMenuItem)
        // The copy button in the share sheet puts a link ending in the group's id on the
        // clipboard.
        Screens.dialog()!!.findViewById<View>(R.id.shareSheetCopyButton).findViewById<View>(R.id.buttonWithImageContainer).performClick()
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.endsWith("groupId=${g.id}"))
        // The share sheet is opened again and given a second to list the member's groups, where
        // picking Elders opens a new post.
        shadowOf(page).clickMenuItem(R.id.shareGroupMenuItem)
        Screens.pass(1000)
        Screens.awaitTexts(page, "Elders")
        Screens.tap(page, "Elders")
        assertTrue(next(page) is CreateOrEditPostViewImpl)
    }

    @Test
    fun aGroupAdminAddsMembersToTheGroup() {
        val bram = TestAccounts.member("Bram", "Berg$tag")
        val me = TestAccounts.member("Anna", "Admin")
        val g = group("Choir $tag", me)
        val page = groupPage(me, "Choir $tag")
        click(page, R.id.addMembersButton)
        val members = next(page)
        shadowOf(members).clickMenuItem(R.id.searchMenuItem)
        type(members, R.id.searchEditText, "Berg$tag")
        Screens.awaitTexts(members, "Bram Berg$tag")
        Screens.tap(members, "Bram Berg$tag")
        shadowOf(members).clickMenuItem(R.id.finishMenuItem)
        // Finishing adds Bram to the group and closes the member page.
        idleUntil { membership(g, bram) != null && members.isFinishing }
    }

    @Test
    fun aGroupAdminEditsTheGroup() {
        val me = TestAccounts.member("Anna", "Admin")
        val g = group("Choir $tag", me)
        val page = groupPage(me, "Choir $tag")
        click(page, R.id.editGroupButton)
        // The edit page is launched by hand from the intent the group page started, and its result
        // is fed back with receiveResult so the group page shows the new name and description.
        val intent = Screens.startedIntent(page)
        val edit = Screens.launch(intent)
        Screens.awaitTexts(edit, "Choir $tag")
        type(edit, R.id.groupNameTextField, "Singers $tag")
        type(edit, R.id.groupDescriptionTextField, "We sing on Sundays")
        shadowOf(edit).clickMenuItem(R.id.createOrEditGroupFinishMenuItem)
        idleUntil { edit.isFinishing }
        synchronized(state) { assertEquals(listOf("Singers $tag", "We sing on Sundays"), listOf(g.name, g.description)) }
        shadowOf(page).receiveResult(intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        Screens.awaitTexts(page, "Singers $tag", "We sing on Sundays")
    }

    @Test
    fun aGroupAdminChangesTheGroupPicture() {
        val photo = Screens.galleryPhoto()
        val me = TestAccounts.member("Anna", "Admin")
        val g = group("Choir", me)
        val page = groupPage(me, "Choir")
        click(page, R.id.changeGroupPictureButton)
        Screens.choosePhoto(page, photo)
        // The change counts as done once the group has an image in the backend.
        idleUntil { synchronized(state) { g.image != null } }
    }
}
