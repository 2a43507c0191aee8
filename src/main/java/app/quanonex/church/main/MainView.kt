package app.quanonex.church.main

import android.net.Uri

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Church
import app.quanonex.church.notifications.payloads.GroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserAccessDeniedToGroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserAccessGrantedToGroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserAddedToGroupNotificationPayload

/**
 * Screen contract: the delegate reports tab selections, while the data source answers which tabs
 * are enabled, which is active, and which church is selected.
 */
interface MainView: DonkeyView {
    enum class Tab {
        MY_CHURCH,
        CALENDAR,
        GIVING,
        CHURCH_MEMBER_LIST,
        USER_PROFILE,
    }

    // ===================================================
    // Delegate
    // ===================================================
    interface Delegate {
        fun onTabSelected(tab: Tab)
    }

    interface DataSource {
        fun isTabEnabled(tab: Tab): Boolean
        fun activeTab(): Tab
        fun hasUnreadPosts(): Boolean
        fun hasUnapprovedChurchMembers(): Boolean

        /**
         * Returns the church if a church is selected. If no
         * church is selected it will return null
         */
        fun church(): Church?
    }

    // ===================================================
    // Setup
    // ===================================================
    var delegate: Delegate
    var dataSource: DataSource

    /**
     * The parameters holding the active tab and any information message type to show; null when
     * the page was started without them.
     */
    val parameters: MainParameters?

    // ===================================================
    // Actions
    // ===================================================
    fun navigateToPostDetailPage(callback: (pushNotification: Any?) -> Unit)
    /**
     * Both detail-page callbacks get the push notification typed as Any?, so it can be null and
     * must be cast before use.
     */
    fun navigateToGroupDetailPage(callback: (pushNotification: Any?) -> Unit)
    fun navigateToDiscoverPage()
    fun navigateToCreateProfilePage()

    // ===================================================
    // Getters
    // ===================================================
    val isFromUserRegisteredNotification: Boolean
    val isFromApprovedNotification: Boolean
    val groupNotificationPayload: GroupNotificationPayload?
    val userAddedToGroupNotificationPayload: UserAddedToGroupNotificationPayload?
    val userAccessGrantedToGroupNotificationPayload: UserAccessGrantedToGroupNotificationPayload?
    val userAccessDeniedToGroupNotificationPayload: UserAccessDeniedToGroupNotificationPayload?
    /**
     * Nullable, like the notification payload getters above.
     */
    val deepLinkUri: Uri?

}
