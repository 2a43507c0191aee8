/*
 * Tests creating a group as a church admin from the last tab of My church. The first step takes
 * name, description, picture and admin settings, and the second adds members before the group is
 * saved in the backend. A random four-letter tag is appended to names so groups and members made
 * by other tests sharing the backend do not match. groupNamed looks a group up by name under the
 * state lock.
 */
package app.quanonex.church.group

import android.app.Activity
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.clickRow
import app.quanonex.church.Screens.click
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.signedInMain
import app.quanonex.church.Screens.type
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.addgroupmember.AddGroupMemberViewImpl
import app.quanonex.church.awaitTexts
import app.quanonex.church.common.ui.GroupsTabLayout
import app.quanonex.church.group.adminsettings.GroupAdminSettingsViewImpl
import app.quanonex.church.group.edit.CreateOrEditGroupViewImpl
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.main.groupitem.CreateGroupItemView
import android.view.View
import app.quanonex.church.choosePhoto
import app.quanonex.church.galleryPhoto
import app.quanonex.church.member
import app.quanonex.church.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(AppTestRunner::class)
class CreateOrEditGroupTest {
    private val state = TestSetUp.backend.state
    /**
     * Only the letters of a random UUID are kept, and the first four form the tag.
     */
    private val tag = UUID.randomUUID().toString().filter(Char::isLetter).take(4)

    private fun groupNamed(name: String) = synchronized(state) { state.groups.values.firstOrNull { it.name == name } }

    /** A church admin's create-group page, from the last tab of My church. */
    private fun createGroupPage(): Activity {
        val main = signedInMain(TestAccounts.member("Anna", "Admin", admin = true))
        val tabs = main.findViewById<GroupsTabLayout>(R.id.groupsTabLayout)
        // Waits until the last tab carries the create-group view before pressing its image button.
        idleUntil { tabs.getTabAt(tabs.tabCount - 1)?.customView is CreateGroupItemView }
        tabs.getTabAt(tabs.tabCount - 1)!!.customView!!.findViewById<View>(R.id.imageButton).performClick()
        return next(main).also { assertTrue(it is CreateOrEditGroupViewImpl) }
    }

    @Test
    fun aRestrictedStartGroupWithAPictureIsCreatedInTwoSteps() {
        val photo = Screens.galleryPhoto()
        val create = createGroupPage()

        // The next step waits for a name.
        assertFalse(Screens.menuItem(create, R.id.createOrEditGroupContinueMenuItem).isEnabled)
        // Continue becomes enabled once the name is typed, as the later assertion checks.
        type(create, R.id.groupNameTextField, "Choir $tag")
        type(create, R.id.groupDescriptionTextField, "We sing")
        click(create, R.id.groupPictureButton)
        Screens.choosePhoto(create, photo)
        assertTrue(Screens.menuItem(create, R.id.createOrEditGroupContinueMenuItem).isEnabled)
        Screens.tap(create, create.getString(R.string.admin_settings))
        val settings = next(create)
        assertTrue(settings is GroupAdminSettingsViewImpl)
        // Each settingSwitch click turns one option on, giving a start group that is also
        // restricted.
        settings.findViewById<View>(R.id.startGroupSettingView).findViewById<View>(R.id.settingSwitch).performClick()
        settings.findViewById<View>(R.id.restrictedGroupSettingView).findViewById<View>(R.id.settingSwitch).performClick()
        // Back closes the admin-settings page and returns to step one.
        settings.onBackPressed()
        Screens.idle()
        assertTrue(settings.isFinishing)

        shadowOf(create).clickMenuItem(R.id.createOrEditGroupContinueMenuItem)
        val members = next(create)
        assertTrue(members is AddGroupMemberViewImpl)
        // For a start group the member step states that all church members are added.
        Screens.awaitTexts(members, "All church members will be added to this group")
        shadowOf(members).clickMenuItem(R.id.finishMenuItem)
        // The image is part of the wait, so the checks below run only once the picture is stored
        // with the group.
        idleUntil { synchronized(state) { groupNamed("Choir $tag")?.image != null } }
        synchronized(state) {
            groupNamed("Choir $tag")!!.run { assertEquals(listOf("We sing", "START", true, true), listOf(description, type, isRestricted, image != null)) }
        }
        assertTrue(next(members) is MainViewImpl)
    }

    /** A group gets the members picked on step 2; a picked member tapped in the row of picked ones is dropped again. */
    @Test
    fun aGroupGetsTheMembersPickedInStepTwo() {
        // Both surnames carry the tag so one search finds exactly these two members.
        val bram = TestAccounts.member("Bram", "Berg$tag")
        val cas = TestAccounts.member("Cas", "Berg$tag")
        val create = createGroupPage()
        type(create, R.id.groupNameTextField, "Elders $tag")
        shadowOf(create).clickMenuItem(R.id.createOrEditGroupContinueMenuItem)
        val members = next(create)
        shadowOf(members).clickMenuItem(R.id.searchMenuItem)
        type(members, R.id.searchEditText, "Berg$tag")
        Screens.awaitTexts(members, "Bram Berg$tag", "Cas Berg$tag")
        Screens.tap(members, "Bram Berg$tag")
        Screens.tap(members, "Cas Berg$tag")
        // Clicking Cas in the row of picked members unpicks him; the wait checks that the row no
        // longer shows him.
        Screens.clickRow(members, R.id.groupMembersRecyclerView, "Cas")
        idleUntil { !Screens.shows(members.findViewById(R.id.groupMembersRecyclerView), "Cas") }

        shadowOf(members).clickMenuItem(R.id.finishMenuItem)
        idleUntil { groupNamed("Elders $tag") != null }
        synchronized(state) {
            // Only Bram, still picked at finish, becomes a member.
            groupNamed("Elders $tag")!!.members.let { assertTrue(TestAccounts.id(bram) in it && TestAccounts.id(cas) !in it) }
        }
    }
}
