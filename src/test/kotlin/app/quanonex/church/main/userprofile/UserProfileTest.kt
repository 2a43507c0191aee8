/*
 * Robolectric tests of the profile tab, run against the backend state in TestSetUp.backend. Each
 * test seeds or reads an account in that state and drives the signed-in main screen through the
 * Screens helpers. It then checks either the texts shown or the account as stored. Every read or
 * write of the state is wrapped in synchronized(state), because the app writes to the same object
 * while the test polls it. The tests wait with idleUntil instead of asserting at once, since saves
 * and uploads land only after the app's work has run.
 */
package app.quanonex.church.main.userprofile

import app.quanonex.church.TestAccounts.account
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.click
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.selectTab
import app.quanonex.church.Screens.signedInMain
import app.quanonex.church.Screens.type
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.common.ui.GroupsTabLayout
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.main.MainViewImpl
import app.quanonex.church.awaitTexts
import app.quanonex.church.choosePhoto
import app.quanonex.church.galleryPhoto
import app.quanonex.church.member
import app.quanonex.church.pickDate
import app.quanonex.church.tap
import app.quanonex.church.user.editprofile.EditProfileViewImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.backend.Group
import stubs.backend.Membership
import stubs.backend.newId
import java.time.LocalDate

@RunWith(AppTestRunner::class)
class UserProfileTest {
    /**
     * The backend's shared state, locked for every access in these tests.
     */
    private val state = TestSetUp.backend.state


    @Test
    fun theProfileShowsOnesGroupsAndOpensOneOnTheTimeline() {
        val me = TestAccounts.member("Anna", "Aalders")
        // The account and group are seeded before signedInMain, so the profile's first load
        // already sees them. The APPROVED membership, keyed by the account's id, is what makes
        // Choir count as one of this member's groups.
        val choir = synchronized(state) {
            account(me)!!.functions = listOf("Deacon")
            Group(newId(), "INVITATION_ONLY", "Choir", null, false).also {
                state.groups[it.id] = it
                it.members[account(me)!!.id] = Membership("APPROVED")
            }
        }
        val main = signedInMain(me)
        selectTab(main, R.id.navigationItemUserProfile)
        // "Deacon" is the function seeded above, and the value of me is itself expected among the
        // texts the profile shows.
        Screens.awaitTexts(main, "Anna Aalders", "Deacon", me, "Choir")

        Screens.tap(main, "Choir")
        // next hands back the activity that the main screen has just started.
        val page = next(main)
        assertTrue(page is GroupDetailViewImpl)
        Screens.awaitTexts(page, "Go to group")
        Screens.tap(page, "Go to group")
        val back = next(page)
        assertTrue(back is MainViewImpl)
        // On return, the group tabs must end up with the Choir group selected. The check on
        // selectedTabPosition >= 0 covers the -1 seen while no tab is selected yet, and getOrNull
        // covers tabs that have not loaded.
        idleUntil { back.findViewById<GroupsTabLayout>(R.id.groupsTabLayout).run { selectedTabPosition >= 0 && groups.getOrNull(selectedTabPosition)?._id == choir.id } }
    }

    @Test
    fun theEditedProfileIsSavedToTheStandIn() {
        val photo = Screens.galleryPhoto()
        val me = TestAccounts.member("Anna", "Aalders")
        // The old image is kept so the wait after saving can tell when the upload has replaced it.
        val before = synchronized(state) { account(me)!!.image }
        val main = signedInMain(me)
        selectTab(main, R.id.navigationItemUserProfile)
        click(main, R.id.userProfileEditProfileButton)
        // The edit page is started for a result; its intent is kept so that result can be handed
        // back to main once the page finishes.
        val intent = Screens.startedIntent(main)
        val edit = Screens.launch(intent) as FragmentActivity
        assertTrue(edit is EditProfileViewImpl)
        val finish = Screens.menuItem(edit, R.id.finishMenuItem)

        // Without a first name the finish button stays disabled.
        type(edit, R.id.editProfileFirstNameTextField, "")
        // An empty first name must leave the finish menu item disabled.
        assertFalse(finish.isEnabled)
        type(edit, R.id.editProfileFirstNameTextField, "Anne")
        type(edit, R.id.editProfileLastNameTextField, "de Vries")
        type(edit, R.id.editProfileAboutTextField, "Sings alto")
        type(edit, R.id.editProfilePhoneNumberTextField, "0701234567")
        type(edit, R.id.editProfileMobilePhoneNumberTextField, "0612345678")
        type(edit, R.id.editProfileStreetTextField, "Kerkstraat 1")
        type(edit, R.id.editProfileZipCodeTextField, "2271 AB")
        type(edit, R.id.editProfileCityTextField, "Voorburg")
        click(edit, R.id.editProfileBirthdayTextField)
        Screens.pickDate(edit, LocalDate.of(1980, 5, 17))
        // The switch's effect is checked below as isEmailAddressHidden becoming true.
        edit.findViewById<android.view.View>(R.id.settingSwitch).performClick()
        (edit.findViewById<LinearLayout>(R.id.editProfileFunctionsContainer).children.last() as TextField).text = "Organist"
        // Lets the text change be processed before the photo is chosen.
        Screens.idle()
        click(edit, R.id.changeGroupPictureButton)
        Screens.choosePhoto(edit, photo)
        assertTrue(finish.isEnabled)
        shadowOf(edit).clickMenuItem(R.id.finishMenuItem)
        assertTrue(edit.isFinishing)

        // Robolectric does not pass results between activities by itself, so the edit page's
        // result is handed to main by hand. The waits below expect main to save it from there.
        shadowOf(main).receiveResult(intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        // Waits for both the new last name and a changed image before the account is read.
        idleUntil { synchronized(state) { account(me)!!.lastName == "de Vries" && account(me)!!.image != before } }
        synchronized(state) {
            account(me)!!.run {
                // The date picked as 17 May 1980 is expected to be stored as the ISO string
                // "1980-05-17".
                assertEquals(listOf("Anne", "Sings alto", "0701234567", "0612345678", "1980-05-17", listOf("Organist"), true),
                    listOf(firstName, about, phoneNumber, mobilePhoneNumber, birthday, functions, isEmailAddressHidden))
                // The three address fields are stored together as one map with the keys street,
                // zipCode and city.
                assertEquals(mapOf("street" to "Kerkstraat 1", "zipCode" to "2271 AB", "city" to "Voorburg"), address)
            }
        }
        Screens.awaitTexts(main, "Anne de Vries", "Organist", "Kerkstraat 1")
    }

    @Test
    fun aNewProfilePhotoIsChosenCroppedAndUploaded() {
        val photo = Screens.galleryPhoto()
        val me = TestAccounts.member("Anna", "Aalders")
        val before = synchronized(state) { account(me)!!.image }
        val main = signedInMain(me)
        selectTab(main, R.id.navigationItemUserProfile)
        click(main, R.id.userProfileChangeProfilePictureButton)
        Screens.choosePhoto(main, photo)
        // The photo is chosen straight from the profile tab, and the test passes once the
        // account's image differs from the one it had before.
        idleUntil { synchronized(state) { account(me)!!.image != before } }
    }
}
