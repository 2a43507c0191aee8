/*
 * Checks the member list tab: search, refresh, and opening a member, then the admin-only work of
 * approving, denying and removing members. Names carry a random letter tag so each test's searches
 * find only the accounts it made. Accounts are created and changed directly in the backend state,
 * under its lock, and the test waits for the list to reflect them. The second tab holds the
 * accounts awaiting approval; the first holds church members.
 */
package app.quanonex.church.main.churchmemberlist

import app.quanonex.church.TestAccounts.account
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.answerDialog
import app.quanonex.church.Screens.click
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.next
import app.quanonex.church.Screens.selectTab
import app.quanonex.church.Screens.signedInMain
import app.quanonex.church.Screens.type
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.awaitGone
import app.quanonex.church.awaitTexts
import app.quanonex.church.choosePopupItem
import app.quanonex.church.member
import app.quanonex.church.tap
import app.quanonex.church.user.detail.UserDetailViewImpl
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.UUID

@RunWith(AppTestRunner::class)
class ChurchMemberListTest {
    private val state = TestSetUp.backend.state
    /**
     * Only letters from a random UUID are kept, then at most four, so surnames such as Berg plus
     * the tag stay unique across runs and contain only letters.
     */
    private val tag = UUID.randomUUID().toString().filter(Char::isLetter).take(4)


    @Test
    fun membersAreSearchedRefreshedAndOpened() {
        TestAccounts.member("Bram", "Berg$tag")
        val main = signedInMain(TestAccounts.member("Anna", "Aalders"))
        selectTab(main, R.id.navigationItemUserList)
        click(main, R.id.searchButton)
        // Nobody is called Zwart yet; one joins, and reselecting the tab at the top refreshes.
        type(main, R.id.searchEditText, "Zwart$tag")
        // The search runs before the member exists, so the name must not show.
        Screens.awaitGone(main, "Zeno Zwart$tag")
        TestAccounts.member("Zeno", "Zwart$tag")
        // Reselecting the tab while at the top reloads the list, so the newly created member
        // appears under the search still typed in.
        selectTab(main, R.id.navigationItemUserList)
        Screens.pass(1000)
        Screens.awaitTexts(main, "Zeno Zwart$tag")

        type(main, R.id.searchEditText, "Berg$tag")
        Screens.awaitTexts(main, "Bram Berg$tag")
        Screens.awaitGone(main, "Zeno Zwart$tag")
        Screens.tap(main, "Bram Berg$tag")
        val user = next(main)
        assertTrue(user is UserDetailViewImpl)
        Screens.awaitTexts(user, "Bram Berg$tag")
    }

    @Test
    fun aChurchAdminApprovesDeniesAndDeletesMembers() {
        // Both accounts start unapproved and get the same surname below, so one search shows both.
        val waiting = TestAccounts.registered(approved = false)
        val refused = TestAccounts.registered(approved = false)
        val leaving = TestAccounts.member("Lena", "Vertrek$tag")
        synchronized(state) {
            account(waiting)!!.apply { firstName = "Wim"; lastName = "Wacht$tag" }
            account(refused)!!.apply { firstName = "Rik"; lastName = "Wacht$tag" }
        }
        val main = signedInMain(TestAccounts.member("Anna", "Admin", admin = true))
        selectTab(main, R.id.navigationItemUserList)
        // Tab index 1 lists the accounts awaiting approval.
        main.findViewById<TabLayout>(R.id.churchMemberListTabLayout).getTabAt(1)!!.select()
        click(main, R.id.searchButton)
        type(main, R.id.searchEditText, "Wacht$tag")
        Screens.awaitTexts(main, "Wim Wacht$tag", "Rik Wacht$tag")

        // Which of the two rows' Approve button is tapped is not fixed, so the wait accepts either
        // account becoming approved.
        Screens.tap(main, "Approve")
        idleUntil { account(waiting)?.approved == true || account(refused)?.approved == true }
        // An approved account leaves this list, so one row with the shared surname remains.
        idleUntil { visibleTexts(main).count { it.endsWith(" Wacht$tag") } == 1 }
        Screens.tap(main, "Deny")
        answerDialog()
        // Denying deletes the account after the dialog is confirmed; either account may be the one
        // denied.
        idleUntil { account(waiting) == null || account(refused) == null }

        main.findViewById<TabLayout>(R.id.churchMemberListTabLayout).getTabAt(0)!!.select()
        click(main, R.id.searchButton)
        type(main, R.id.searchEditText, "Vertrek$tag")
        Screens.awaitTexts(main, "Lena Vertrek$tag")
        // A long press opens the row's popup menu, from which the member is removed after
        // confirmation.
        Screens.tap(main, "Lena Vertrek$tag", long = true)
        Screens.choosePopupItem("Remove from church")
        answerDialog()
        idleUntil { account(leaving) == null }
        Screens.awaitGone(main, "Lena Vertrek$tag")
    }
}
