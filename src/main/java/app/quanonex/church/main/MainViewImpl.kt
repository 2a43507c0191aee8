/*
 * Hosts the app's main tabbed screen: one activity owns five nested tab views, shows the view for
 * the tab the data source reports as active, and keeps the bottom navigation bar's titles, icon,
 * badges and visibility in line with the data source. Tab taps go to the delegate, and the
 * controller is expected to call updateUI afterwards. updateUI then refreshes badges, hides
 * disabled tabs and swaps the content frame to the active tab's view. The data source and delegate
 * must be assigned before onCreate, because onCreate already reads the church and active tab
 * through them. The getters at the top read deep-link and notification data from the launching
 * intent.
 */
package app.quanonex.church.main

import android.app.NotificationChannel
import android.app.NotificationManager
import android.net.Uri
import android.os.Build
import android.os.Parcelable
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.notificationManager
import app.quanonex.church.common.extension.android.useFullscreen
import app.quanonex.church.common.extension.android.startActivity
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.mvc.BaseView
import app.quanonex.church.common.ui.transition.NoActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.discover.DiscoverViewImpl
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.donkey.DonkeyBaseView
import app.quanonex.church.group.detail.GroupDetailViewImpl
import app.quanonex.church.main.calendar.CalendarViewImpl
import app.quanonex.church.main.churchmemberlist.ChurchMemberListViewImpl
import app.quanonex.church.main.giving.GivingViewImpl
import app.quanonex.church.main.mychurch.MyChurchViewImpl
import app.quanonex.church.main.userprofile.UserProfileViewImpl
import app.quanonex.church.model.Church
import app.quanonex.church.model.Denomination
import app.quanonex.church.model.churchMemberListName
import app.quanonex.church.model.myChurchIconResId
import app.quanonex.church.notifications.NotificationType
import app.quanonex.church.notifications.payloads.GroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserAccessDeniedToGroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserAccessGrantedToGroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserAddedToGroupNotificationPayload
import app.quanonex.church.post.detail.PostDetailViewImpl
import app.quanonex.church.signin.createprofile.CreateProfileViewImpl
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import kotlin.reflect.KClass

class MainViewImpl : DonkeyBaseActivity(R.layout.view_main), MainView {

    /**
     * Comes from the launching intent's data URI, so it is null both when there is no intent and
     * when the intent carries no data.
     */
    override val deepLinkUri: Uri?
        get() {
            return intent?.data
        }

    /**
     * Yields null when there are no extras or no EXTRA_GROUP key. Otherwise the extra is read as a
     * JSON string and parsed with moshi into the payload class. The return inside the let leaves
     * the getter directly. A parse exception is printed and gives null, and so does a missing
     * string.
     */
    override val groupNotificationPayload: GroupNotificationPayload?
        get() {
            intent?.extras?.let {
                if (it.containsKey("EXTRA_GROUP")) {
                    // Values of bundle types are read directly, anything else is stored as JSON
                    val payloadClass: KClass<*> = GroupNotificationPayload::class
                    return when (payloadClass) {
                        Boolean::class, Byte::class, Char::class, Short::class, Int::class, Long::class,
                        Float::class, Double::class, CharSequence::class, String::class, Parcelable::class,
                        Uri::class ->
                            it.get("EXTRA_GROUP") as GroupNotificationPayload
                        else -> {
                            val json = it.getString("EXTRA_GROUP")
                            json?.let {
                                try {
                                    return moshi.adapter(GroupNotificationPayload::class.java)
                                        .fromJson(it)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                null
                            }
                        }
                    }
                }
            }
            return null
        }

    /**
     * MainView implementation
     */

    override val parameters: MainParameters?
        get() {
            // Each read consumes the value: the extra is removed after parsing, so only the first
            // access can return parameters and later accesses return null. Malformed JSON is
            // printed, returns null, and is removed too, so it is not parsed again.
            val intent = intent ?: return null
            val parameters = intent.extras?.getString("parameters")?.let { jsonAsString ->
                try {
                    moshi.adapter(MainParameters::class.java).fromJson(jsonAsString)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
            intent.removeExtra("parameters")
            return parameters
        }

    override fun getSnackBarContainer(): View =
        findViewById<CoordinatorLayout>(R.id.contentCoordinator)

    /**
     * Follows the same path as groupNotificationPayload, but uses the
     * EXTRA_USER_ACCESS_DENIED_TO_GROUP key and its own payload type. A missing key, a missing
     * string or a parse failure gives null.
     */
    override val userAccessDeniedToGroupNotificationPayload: UserAccessDeniedToGroupNotificationPayload?
        get() {
            intent?.extras?.let {
                if (it.containsKey("EXTRA_USER_ACCESS_DENIED_TO_GROUP")) {
                    val payloadClass: KClass<*> = UserAccessDeniedToGroupNotificationPayload::class
                    return when (payloadClass) {
                        Boolean::class, Byte::class, Char::class, Short::class, Int::class, Long::class,
                        Float::class, Double::class, CharSequence::class, String::class, Parcelable::class,
                        Uri::class ->
                            it.get("EXTRA_USER_ACCESS_DENIED_TO_GROUP") as UserAccessDeniedToGroupNotificationPayload
                        else -> {
                            val json = it.getString("EXTRA_USER_ACCESS_DENIED_TO_GROUP")
                            json?.let {
                                try {
                                    return moshi.adapter(UserAccessDeniedToGroupNotificationPayload::class.java)
                                        .fromJson(it)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                null
                            }
                        }
                    }
                }
            }
            return null
        }

    /**
     * Same extraction as the other payload getters, under EXTRA_USER_ACCESS_GRANTED_TO_GROUP.
     * Unlike parameters, the extra is left in place, so repeated reads return the same payload.
     */
    override val userAccessGrantedToGroupNotificationPayload: UserAccessGrantedToGroupNotificationPayload?
        get() {
            intent?.extras?.let {
                if (it.containsKey("EXTRA_USER_ACCESS_GRANTED_TO_GROUP")) {
                    val payloadClass: KClass<*> = UserAccessGrantedToGroupNotificationPayload::class
                    return when (payloadClass) {
                        Boolean::class, Byte::class, Char::class, Short::class, Int::class, Long::class,
                        Float::class, Double::class, CharSequence::class, String::class, Parcelable::class,
                        Uri::class ->
                            it.get("EXTRA_USER_ACCESS_GRANTED_TO_GROUP") as UserAccessGrantedToGroupNotificationPayload
                        else -> {
                            val json = it.getString("EXTRA_USER_ACCESS_GRANTED_TO_GROUP")
                            json?.let {
                                try {
                                    return moshi.adapter(UserAccessGrantedToGroupNotificationPayload::class.java)
                                        .fromJson(it)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                null
                            }
                        }
                    }
                }
            }
            return null
        }

    /**
     * Same extraction under EXTRA_ADDED_TO_GROUP. A malformed JSON string only prints the
     * exception and yields null.
     */
    override val userAddedToGroupNotificationPayload: UserAddedToGroupNotificationPayload?
        get() {
            intent?.extras?.let {
                if (it.containsKey("EXTRA_ADDED_TO_GROUP")) {
                    val payloadClass: KClass<*> = UserAddedToGroupNotificationPayload::class
                    return when (payloadClass) {
                        Boolean::class, Byte::class, Char::class, Short::class, Int::class, Long::class,
                        Float::class, Double::class, CharSequence::class, String::class, Parcelable::class,
                        Uri::class ->
                            it.get("EXTRA_ADDED_TO_GROUP") as UserAddedToGroupNotificationPayload
                        else -> {
                            val json = it.getString("EXTRA_ADDED_TO_GROUP")
                            json?.let {
                                try {
                                    return moshi.adapter(UserAddedToGroupNotificationPayload::class.java)
                                        .fromJson(it)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                null
                            }
                        }
                    }
                }
            }
            return null
        }

    /**
     * The elvis operator binds tighter than ==, so a missing intent or action is replaced by empty
     * text before being compared with the notification type's value.
     */
    override val isFromApprovedNotification: Boolean
        get() =
            intent?.action ?: "" == NotificationType.USER_APPROVED.value

    override val isFromUserRegisteredNotification: Boolean
        get() =
            intent?.action ?: "" == NotificationType.USER_REGISTERED.value

    // A delegate, passing user actions back to the controller
    override lateinit var delegate: MainView.Delegate

    // This view nests multiple other views, and fills (usually) the same screen area
    private lateinit var myChurchView: MyChurchViewImpl
    /**
     * All five tab views are created once in onCreate and live for the activity's lifetime;
     * switching tabs only moves them in and out of the content frame.
     */
    private lateinit var calendarView: CalendarViewImpl
    private lateinit var givingView: GivingViewImpl
    private lateinit var churchMemberListView: ChurchMemberListViewImpl
    private lateinit var userProfileView: UserProfileViewImpl

    // Provides this view with data
    override lateinit var dataSource: MainView.DataSource

    /**
     * Builds a channel with lights enabled in the church colour and registers it with the system.
     * On Android, re-creating an existing channel id does not reset its importance, so running
     * this on every onCreate keeps settings the user changed.
     */
    private fun configureNotificationChannel(channelIdString: String, channelName: String, importance: Int) {
        // Create the NotificationChannel
        val mChannel = NotificationChannel(channelIdString, channelName, importance)
        mChannel.enableLights(true)
        mChannel.lightColor = getColor(R.color.churchSpecificColor)

        // Register the channel with the system
        val notificationManager = this.notificationManager
        if (isAndroidOreoOrLater()) {
            notificationManager.createNotificationChannel(mChannel)
        }
    }

    /**
     * Order matters here: the tab views must exist before updateUI, which picks one of them
     * through viewForTab. The church getter force-unwraps dataSource.church(), so a null church
     * throws during this call.
     */
    override fun onCreate() {
        super.onCreate()

        useFullscreen = true

        // Create all the views, each handling their own specific task
        myChurchView = MyChurchViewImpl(this)
        calendarView = CalendarViewImpl(this)
        givingView = GivingViewImpl(this)
        churchMemberListView = ChurchMemberListViewImpl(this)
        userProfileView = UserProfileViewImpl(this)

        // Customize the menu text
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.getItem(MainView.Tab.MY_CHURCH.ordinal).title = getString(church.myChurchGroupNameResourceId)
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.getItem(MainView.Tab.CHURCH_MEMBER_LIST.ordinal).title = denomination.churchMemberListName(this)

        // Customize the icon
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu.getItem(MainView.Tab.MY_CHURCH.ordinal).icon = ContextCompat.getDrawable(this, denomination.myChurchIconResId(this))

        // Listen to navigation (tab) item selections
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnItemSelectedListener(onNavigationItemSelectedListener)

        // Notification channels for admin, post, comment and other notifications
        if (isAndroidOreoOrLater()) {
            // Channels exist only from Android Oreo on; below that, this block is skipped entirely
            // and nothing is registered.
            configureNotificationChannel("ADMIN_NOTIFICATION_CHANNEL_ID", getString(R.string.admin), NotificationManager.IMPORTANCE_HIGH)
            configureNotificationChannel("POST_NOTIFICATION_CHANNEL_ID", getString(R.string.posts), NotificationManager.IMPORTANCE_DEFAULT)
            configureNotificationChannel("COMMENT_NOTIFICATION_CHANNEL_ID", getString(R.string.comments), NotificationManager.IMPORTANCE_DEFAULT)
            configureNotificationChannel("OTHER_NOTIFICATION_CHANNEL_ID", getString(R.string.other), NotificationManager.IMPORTANCE_DEFAULT)
        }

        // Initialize UI
        updateUI(animated = false)
    }

    /**
     * Like the other navigation methods, this hands the target activity class, an argument and a
     * no-animation transition to the shared startActivity extension.
     */
    override fun navigateToCreateProfilePage() {
        startActivity(
            CreateProfileViewImpl::class,
            0,
            NoActivityTransition
        )
    }

    override fun navigateToDiscoverPage() {
        startActivity(
            DiscoverViewImpl::class,
            0,
            NoActivityTransition
        )
    }

    /**
     * The handler is passed through unchanged, so the caller can configure the detail page's
     * controller.
     */
    override fun navigateToGroupDetailPage(controllerPreparationHandler: (Any?) -> Unit) {
        startActivity(
            GroupDetailViewImpl::class,
            controllerPreparationHandler,
            NoActivityTransition
        )
    }

    override fun navigateToPostDetailPage(controllerPreparationHandler: (Any?) -> Unit) {
        startActivity(
            PostDetailViewImpl::class,
            controllerPreparationHandler,
            NoActivityTransition
        )
    }

    /**
     * The active tab's view gets the first chance to consume back. Only when it reports false does
     * the whole activity finish.
     */
    override fun onBackPressed() {
        if (!activeView.onBackPressed()) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Every nested view is notified, not only the visible one, because all five stay alive
        // until the activity is destroyed.
        views.forEach { it.notifyDestroy() }
    }

    override fun onPause() {
        super.onPause()

        // Every view gets notifyPause, but the onPause callback only goes to views that have been
        // laid out, meaning views that have been shown in the content frame at least once.
        views.forEach {
            it.notifyPause()
            if (it.isLaidOut) it.onPause()
        }
    }

    override fun onResume() {
        super.onResume()

        // Mirrors onPause: every view is notified, and only laid-out views receive onResume.
        views.forEach {
            it.notifyResume()
            if (it.isLaidOut) it.onResume()
        }
    }

    /**
     * Safe to call repeatedly. Badges and tab visibility are recomputed from the data source each
     * time, and the content view is replaced only when the active tab's view is not already shown.
     */
    override fun updateUI(animated: Boolean) {
        if (animated) {
            // The transition animates the navigation bar and frame but skips the content frame's
            // children and the bottom navigation container itself, so tab contents are swapped
            // without animation.
            val autoTransition = ParallelAutoTransition()
                .excludeChildren(findViewById<FrameLayout>(R.id.content), true)
                .excludeTarget(findViewById<FrameLayout>(R.id.bottomNavigationContainer), true)
            beginDelayedTransition(autoTransition)
        }
        updateUnreadPosts()
        updateUnapprovedChurchMembersBadge()
        hideTabsIfNeeded()
        updateViewForActiveTabIfNeeded()
    }

    /**
     * Private interface
     */

    private val activeTab: MainView.Tab
        get() = dataSource.activeTab()

    /**
     * Resolves to the live view for whatever tab the data source currently reports, so it changes
     * as soon as the data source does.
     */
    private val activeView: BaseView
        get() = viewForTab(activeTab)

    private val church: Church
        get() = dataSource.church()!!

    private val denomination: Denomination
        get() = church.denomination

    private val hasUnapprovedChurchMembers: Boolean
        get() = dataSource.hasUnapprovedChurchMembers()

    private val hasUnreadPosts: Boolean
        get() = dataSource.hasUnreadPosts()

    /**
     * The list is built again on each access and needs onCreate to have run, since reading an
     * unassigned lateinit field throws.
     */
    private val views: List<DonkeyBaseView>
        get() = listOf(myChurchView, calendarView, givingView, churchMemberListView, userProfileView)

    /**
     * Every menu item is shown or hidden from dataSource.isTabEnabled. An item whose id is not
     * recognised maps to MY_CHURCH and takes that tab's enabled state.
     */
    private fun hideTabsIfNeeded() {
        val menu = findViewById<BottomNavigationView>(R.id.bottomNavigationView).menu
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            val tab = tabForNavigationItemId(item.itemId)
            item.isVisible = dataSource.isTabEnabled(tab)
        }
    }

    private fun isAndroidOreoOrLater() : Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    /**
     * Inverse of tabForNavigationItemId. The when covers all five tabs, so it needs no else
     * branch.
     */
    private fun navigationItemIdForTab(tab: MainView.Tab): Int {
        return when (tab) {
            MainView.Tab.MY_CHURCH -> R.id.navigationItemChurch
            MainView.Tab.CALENDAR -> R.id.navigationItemCalendar
            MainView.Tab.GIVING -> R.id.navigationItemGiving
            MainView.Tab.CHURCH_MEMBER_LIST -> R.id.navigationItemUserList
            MainView.Tab.USER_PROFILE -> R.id.navigationItemUserProfile
        }
    }

    // Listen to bottom navigation (tab) item selections
    private val onNavigationItemSelectedListener = NavigationBarView.OnItemSelectedListener(this::onNavigationItemSelected)
    /**
     * isReSelectingSameTab is captured before the delegate is notified, so it compares against the
     * tab that was active before this tap. The USER_PROFILE tab has no reselection reaction.
     * Returning true lets the bar display the tapped item as selected.
     */
    private fun onNavigationItemSelected(item: MenuItem): Boolean {
        // See if existing tab is (being) reselected
        val tab = tabForNavigationItemId(item.itemId)
        val isReSelectingSameTab = activeTab == tab

        // Notify delegate of the new tab
        delegate.onTabSelected(tab)

        // Let the view of a reselected tab react to it
        if (isReSelectingSameTab && tab == MainView.Tab.MY_CHURCH) {
            myChurchView.onMainTabReselected()
        } else if (isReSelectingSameTab && tab == MainView.Tab.CALENDAR) {
            calendarView.onMainTabReselected()
        } else if (isReSelectingSameTab && tab == MainView.Tab.GIVING) {
            givingView.onMainTabReselected()
        } else if (isReSelectingSameTab && tab == MainView.Tab.CHURCH_MEMBER_LIST) {
            churchMemberListView.onMainTabReselected()
        }

        return true
    }

    /**
     * Any unknown id falls back to MY_CHURCH rather than failing. For example, an id not in the
     * menu makes hideTabsIfNeeded use MY_CHURCH's enabled state.
     */
    private fun tabForNavigationItemId(menuItemId: Int): MainView.Tab {
        return when (menuItemId) {
            R.id.navigationItemChurch -> MainView.Tab.MY_CHURCH
            R.id.navigationItemCalendar -> MainView.Tab.CALENDAR
            R.id.navigationItemGiving -> MainView.Tab.GIVING
            R.id.navigationItemUserList -> MainView.Tab.CHURCH_MEMBER_LIST
            R.id.navigationItemUserProfile -> MainView.Tab.USER_PROFILE
            else -> MainView.Tab.MY_CHURCH
        }
    }

    /**
     * The badge on the member-list item carries no number here; it only marks that unapproved
     * members exist, and it uses the church colour. It is removed otherwise.
     */
    private fun updateUnapprovedChurchMembersBadge() {
        if (hasUnapprovedChurchMembers) {
            findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                .getOrCreateBadge(R.id.navigationItemUserList)
                .setBackgroundColor(color(R.color.churchSpecificColor))
        } else {
            findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                .removeBadge(R.id.navigationItemUserList)
        }
    }

    /**
     * Shows or removes a plain church-coloured badge on the my-church item, based on
     * dataSource.hasUnreadPosts.
     */
    private fun updateUnreadPosts() {
        if (hasUnreadPosts) {
            findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                .getOrCreateBadge(R.id.navigationItemChurch)
                .setBackgroundColor(color(R.color.churchSpecificColor))
        } else {
            findViewById<BottomNavigationView>(R.id.bottomNavigationView)
                .removeBadge(R.id.navigationItemChurch)
        }
    }

    /**
     * The selection listener is detached while selectedItemId is set programmatically, because
     * setting it would otherwise fire onNavigationItemSelected and report a tab change to the
     * delegate that the user never made. The listener is attached again afterwards.
     */
    private fun updateViewForActiveTabIfNeeded() {
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnItemSelectedListener(null)
        val view = viewForTab(activeTab)
        // The swap happens only when the frame's first child is not already the active view. For
        // example, when CALENDAR is active and calendarView is already in the frame, nothing
        // changes and the selected item stays as it is.
        if (findViewById<FrameLayout>(R.id.content).getChildAt(0) != view) {
            findViewById<FrameLayout>(R.id.content).removeAllViews()
            findViewById<FrameLayout>(R.id.content).addView(view)
            findViewById<BottomNavigationView>(R.id.bottomNavigationView).selectedItemId = navigationItemIdForTab(activeTab)
        }
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setOnItemSelectedListener(onNavigationItemSelectedListener)
    }

    /**
     * Returns the single instance created in onCreate for each tab, so state inside a tab view
     * survives switching away and back.
     */
    private fun viewForTab(tab: MainView.Tab): DonkeyBaseView {
        return when (tab) {
            MainView.Tab.MY_CHURCH -> myChurchView
            MainView.Tab.CALENDAR -> calendarView
            MainView.Tab.GIVING -> givingView
            MainView.Tab.CHURCH_MEMBER_LIST -> churchMemberListView
            MainView.Tab.USER_PROFILE -> userProfileView
        }
    }
}
