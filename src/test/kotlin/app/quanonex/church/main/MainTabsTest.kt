/*
 * Signs a church admin in and checks the bottom navigation's badges and tab switching. Before
 * sign-in, an unapproved account is registered and another member places a post; these are what
 * the Church and User list badges should reflect. Once both badges show, each tab is checked by
 * the type of view that becomes the content frame's first child. The profile tab must also show
 * the signed-in name, and the church tab the placed post.
 */
package app.quanonex.church.main

import app.quanonex.church.member
import android.widget.FrameLayout
import app.quanonex.church.AppTestRunner
import app.quanonex.church.R
import app.quanonex.church.Screens
import app.quanonex.church.Screens.idleUntil
import app.quanonex.church.Screens.selectTab
import app.quanonex.church.Screens.visibleTexts
import app.quanonex.church.TestAccounts
import app.quanonex.church.main.calendar.CalendarViewImpl
import app.quanonex.church.main.churchmemberlist.ChurchMemberListViewImpl
import app.quanonex.church.main.mychurch.MyChurchViewImpl
import app.quanonex.church.main.userprofile.UserProfileViewImpl
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class MainTabsTest {

    @Test
    fun theBottomNavigationSwitchesTabsAndBadgesMarkUnreadPostsAndUnapprovedMembers() {
        // Prints any uncaught exception from any thread, with that thread, to standard error, so a
        // failure on a background thread shows in the test output.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> System.err.println("UNCAUGHT in $t " + e.stackTraceToString()) }
        val admin = TestAccounts.member("Ada", "Admin", admin = true)
        TestAccounts.registered(approved = false)
        Screens.placePost(TestAccounts.member("Bob", "Writer"), "Service at ten")
        val main = Screens.signedInMain(admin)
        val navigation = main.findViewById<BottomNavigationView>(R.id.bottomNavigationView)
        // The badges appear only after background loads, so both must be visible before the tab
        // checks begin.
        idleUntil {
            navigation.getBadge(R.id.navigationItemChurch)?.isVisible == true &&
                navigation.getBadge(R.id.navigationItemUserList)?.isVisible == true
        }
        val content = main.findViewById<FrameLayout>(R.id.content)
        // The church tab is the one the main screen opens on.
        assertTrue(content.getChildAt(0) is MyChurchViewImpl)

        selectTab(main, R.id.navigationItemCalendar)
        assertTrue(content.getChildAt(0) is CalendarViewImpl)
        selectTab(main, R.id.navigationItemUserProfile)
        assertTrue(content.getChildAt(0) is UserProfileViewImpl)
        idleUntil { visibleTexts(main).any { it.contains("Ada Admin") } }
        selectTab(main, R.id.navigationItemChurch)
        assertTrue(content.getChildAt(0) is MyChurchViewImpl)
        idleUntil { visibleTexts(main).contains("Service at ten") }
    }
}
