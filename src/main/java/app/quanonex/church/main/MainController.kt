/*
 * Drives the main tabbed screen: it answers the view's questions about tabs and badges, reacts to
 * lifecycle and repository events, and turns notification payloads and incoming links into tab
 * changes or page navigation. The active tab is not kept in this class; setActiveTab and the
 * activeTab getter both go through deepLinkRepository. The user, group and deep link observers are
 * added on resume and removed on pause, while the app info observer lives from create to destroy.
 * Network work is started on Dispatchers.IO in supervisor scopes, and results reach the screen
 * through observer callbacks that call view.notifyDataChanged.
 */
package app.quanonex.church.main

import app.quanonex.church.appupdate.AppUpdateController
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.donkey.myChurchGroup
import app.quanonex.church.deeplink.DeepLinkRepository
import app.quanonex.church.deeplink.Give
import app.quanonex.church.deeplink.PostsPlacedInGroupNotification
import app.quanonex.church.deeplink.ShareDiscoverGroups
import app.quanonex.church.deeplink.ShareGroup
import app.quanonex.church.deeplink.SharePost
import app.quanonex.church.deeplink.UserAccessDeniedToGroupNotification
import app.quanonex.church.deeplink.UserAccessGrantedToGroupNotification
import app.quanonex.church.deeplink.UserAddedToGroupNotification
import app.quanonex.church.deeplink.UserApprovedNotification
import app.quanonex.church.deeplink.UserRegisteredNotification
import app.quanonex.church.deeplink.UserRequestedAccessToGroupNotification
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.group.detail.GroupDetailController
import app.quanonex.church.model.Church
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.Group
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.model.User
import app.quanonex.church.model.givingUrl
import app.quanonex.church.model.isApprovedMember
import app.quanonex.church.model.isProfileCreated
import app.quanonex.church.post.detail.PostDetailController
import app.quanonex.church.repository.AppInfoRepository
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.NotificationRepository
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.repository.SignedInUserRepository
import app.quanonex.church.statistics.StatisticsRepository
import kotlinx.coroutines.Dispatchers

/**
 * Serves as the view's data source and delegate and observes four repositories, so most of its
 * overrides are callbacks whose only job is to make the view re-read state.
 */
class MainController(
    val view: MainView,
    private val church: Church,
    private val appInfoRepository: AppInfoRepository,
    private val signedInUserRepository: SignedInUserRepository,
    private val groupRepository: GroupRepository,
    private val givingRepository: GivingRepository,
    private val notificationRepository: NotificationRepository,
    private val deepLinkRepository: DeepLinkRepository,
    private val statisticsRepository: StatisticsRepository,
    private val sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository), MainView.DataSource, MainView.Delegate, SignedInUserRepository.Observer, GroupRepository.Observer, AppInfoRepository.Observer, DeepLinkRepository.Observer {

    private val parameters = view.parameters
    /**
     * Kept as a var so the message from the launch parameters is shown once and then cleared in
     * onViewCreate.
     */
    private var informationMessageType = parameters?.informationMessageType

    init {
        view.dataSource = this
        view.delegate = this
        // Writes the starting tab into deepLinkRepository, so the first view query already sees
        // it; with no tab in the parameters the screen opens on MY_CHURCH.
        setActiveTab(parameters?.activeTab ?: MainView.Tab.MY_CHURCH)

        // The registered-user check wins over the approved check because of the else-if; it opens
        // the member list and stores a deep link, while the approved path only moves to MY_CHURCH
        // and clears any preselected group.
        if (view.isFromUserRegisteredNotification) {
            deepLinkRepository.activeTab = MainView.Tab.CHURCH_MEMBER_LIST
            deepLinkRepository.deepLink = UserRegisteredNotification
        } else if (view.isFromApprovedNotification) {
            deepLinkRepository.activeTab = MainView.Tab.MY_CHURCH
            groupRepository.selectedMyChurchGroupId = null
        }
    }

    // region view data source

    override fun activeTab(): MainView.Tab = activeTab

    override fun church(): Church = church

    override fun hasUnapprovedChurchMembers(): Boolean = hasUnapprovedChurchMembers

    override fun hasUnreadPosts(): Boolean = hasUnreadPosts

    /**
     * Tabs are enabled per church by its feature flags; see isFeatureEnabledForTab.
     */
    override fun isTabEnabled(tab: MainView.Tab): Boolean {
        return isFeatureEnabledForTab(tab)
    }

    // endregion

    // region view delegate

    override fun onAppStatusUpdated(appStatus: AppInfoRepository.AppStatus) {
        // Only update-related statuses cause navigation; every other status is ignored.
        navigateToUpdateAppPageIfNeeded(appStatus)
    }

    /**
     * Each call starts its own background job, so these loads can finish in any order regardless
     * of the order they are started here.
     */
    override fun onApplicationEnteredForeground() {
        loadGroupsIfAllowedAndMarkNotificationsAsReadIfNeeded()
        loadChurchMembersIfCanApproveOrDeny()
        loadGivingInfoIfNeeded()
        sendDeviceStatistics()
        getAppInfo()
    }

    override fun onGroupsUpdated(
        oldGroups: List<Group>,
        newGroups: List<Group>,
        action: GroupRepository.GroupAction
    ) {
        view.notifyDataChanged()
    }

    override fun onInternetConnectionChanged(isConnected: Boolean) {
        // Calls super first, then reloads groups only when none are held, so regaining a
        // connection after an empty load fills the list.
        super.onInternetConnectionChanged(isConnected)
        loadGroupsIfNeeded()
    }

    override fun onNumberOfUnreadPostsUpdated() {
        view.notifyDataChanged()
    }

    /**
     * A refreshed user can change which groups may be loaded, so the group list is checked again.
     */
    override fun onSignedInUserUpdated(user: SignedInUser) {
        loadGroupsIfNeeded()
    }

    override fun onTabChanged(tab: MainView.Tab) {
        view.notifyDataChanged()
    }

    override fun onTabSelected(tab: MainView.Tab) {
        setActiveTab(tab)
        view.notifyDataChanged()
    }

    override fun onUserApprovedNotificationReceived(notification: UserApprovedNotification) {
        refreshSignedInUserAndLoadGroups()
    }

    override fun onUsersUpdated(users: List<User>) {
        view.notifyDataChanged()
    }

    // endregion

    // region controller

    override fun onViewCreate() {
        super.onViewCreate()

        // With no signed-in user nothing below runs: no token update and no app info observer, and
        // the welcome page takes over.
        if (signedInUser == null) {
            view.navigateToWelcomePage()
            return
        }

        tryUpdateDeviceToken()

        // Sets the group repository's count of open group detail views back to zero whenever this
        // screen is created.
        groupRepository.numberOfOpenGroupDetailViews = 0
        appInfoRepository.addObserver(this)

        // signedInUser is a computed property, so it is copied into a local to let the null check
        // smart-cast.
        val signedInUser = signedInUser
        if (signedInUser != null && !signedInUser.isProfileCreated) {
            view.navigateToCreateProfilePage()
            return
        }

        // Shown at most once per controller because the field is cleared right after it is used.
        informationMessageType?.let {
            view.notifyInformationMessage(it)
            informationMessageType = null
        }

        // Deep links are handled only after the welcome and create-profile checks have passed.
        handleTimelineDeepLinkIfNeeded()
    }

    override fun onViewDestroy() {
        super.onViewDestroy()
        appInfoRepository.removeObserver(this)
    }

    override fun onViewPause() {
        super.onViewPause()
        // Removes the three observers that onViewResume adds, so callbacks stop while the screen
        // is paused.
        signedInUserRepository.removeObserver(this)
        groupRepository.removeObserver(this)
        deepLinkRepository.removeObserver(this)
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        // Uses the same "activeTab" key that onViewSave writes; a missing value falls back to
        // MY_CHURCH.
        setActiveTab(savedState["activeTab"] ?: MainView.Tab.MY_CHURCH)
    }

    override fun onViewResume() {
        super.onViewResume()

        // Without a user, resume does nothing.
        signedInUser ?: return

        // A tab passed in the view parameters overrides the restored one on every resume.
        view.parameters?.activeTab?.let { setActiveTab(it) }

        signedInUserRepository.addObserver(this)
        groupRepository.addObserver(this)
        deepLinkRepository.addObserver(this)

        // The result arrives later through onSignedInUserUpdated, which calls loadGroupsIfNeeded
        // again.
        refreshSignedInUser()

        loadGroupsIfNeeded()
        handleGivingDeepLinkIfNeeded()

        view.notifyDataChanged()
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        state["activeTab"] = activeTab
    }

    // endregion

    // region loading

    private fun getAppInfo() {
        launchWithSupervisorScope(Dispatchers.IO) {
            appInfoRepository.getAppInfo()
        }
    }

    private fun loadChurchMembersIfCanApproveOrDeny() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // The permission check runs inside the coroutine, and any load failure is swallowed,
            // so the badge simply stays as it was.
            if (!canApproveOrDenyChurchMembers) {
                return@launchWithSupervisorScope
            }

            try {
                signedInUserRepository.loadChurchMembers()
            } catch (e: Exception) { }
        }
    }

    private fun loadGivingInfoIfNeeded() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // Giving info is fetched only while the giving tab is active; the loaded PDF location
            // is passed to the view through the callback.
            if (activeTab != MainView.Tab.GIVING) {
                return@launchWithSupervisorScope
            }

            try {
                givingRepository.loadGivingInfo(this) { view.pdfUri(it) }
            } catch (e: Exception) { }
        }
    }

    private fun loadGroupsIfAllowedAndMarkNotificationsAsReadIfNeeded() {
        launchWithSupervisorScope(Dispatchers.IO) {
            groupRepository.loadGroupsIfAllowed()
            // Runs after the load in the same coroutine, so the notifications are checked against
            // the freshly loaded groups, which exclude the my-church group.
            notificationRepository.markFailedNotificationsAsRead(groups)
        }
    }

    private fun refreshSignedInUser() {
        launchWithSupervisorScope(Dispatchers.IO) {
            signedInUserRepository.refreshSignedInUser()
        }
    }

    private fun refreshSignedInUserAndLoadGroups() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // Refresh and load run one after the other, so the group load sees the updated user
            // state.
            signedInUserRepository.refreshSignedInUser()
            groupRepository.loadGroupsIfAllowed()
        }
    }

    private fun sendDeviceStatistics() {
        launchWithSupervisorScope(Dispatchers.IO) {
            statisticsRepository.sendDeviceStatisticsIfPossible()
        }
    }

    private fun tryUpdateDeviceToken() {
        launchWithSupervisorScope(Dispatchers.IO) {
            sessionRepository.tryUpdateDeviceToken()
        }
    }

    // endregion

    // region properties

    private val activeTab: MainView.Tab
        get() = deepLinkRepository.activeTab

    private val canApproveOrDenyChurchMembers: Boolean
        get() = signedInUser?.canApproveOrDenyChurchMembers == true

    private val groups: List<Group>
        get() = groupRepository.groupsWithoutMyChurch

    private val hasUnapprovedChurchMembers: Boolean
        get() = canApproveOrDenyChurchMembers && unapprovedChurchMembers.isNotEmpty()

    private val hasUnreadPosts: Boolean
        get() = (groupRepository.groupsWithMyChurch.myChurchGroup?.numberOfUnreadPosts ?: 0) > 0

    private val signedInUser: SignedInUser?
        get() = signedInUserRepository.signedInUser

    private val unapprovedChurchMembers: List<ChurchMember>
        get() = signedInUserRepository.churchMembers.filter { !it.isApproved }

    // endregion

    // region internal methods

    private fun handleGivingDeepLinkIfNeeded() {
        // Both sides are lowercased, so the match is case-insensitive; a link containing the
        // church's giving URL followed by /org.example.churchapp?fundraiserId=7 becomes Give("7")
        // and selects the giving tab.
        val givingUrl = "${church.givingUrl}/org.example.churchapp".lowercase()

        val deepLinkUri = view.deepLinkUri
        val deepLinkUrl = deepLinkUri?.toString()?.lowercase()

        if (deepLinkUri == null || deepLinkUrl == null || !deepLinkUrl.contains(givingUrl)) {
            return
        }

        // Is null when the link has no fundraiserId parameter, and Give is then built with null.
        val fundraiserId = deepLinkUri.getQueryParameter("fundraiserId")
        deepLinkRepository.deepLink = Give(fundraiserId)
        setActiveTab(MainView.Tab.GIVING)
    }

    private fun handleTimelineDeepLinkIfNeeded() {
        // Payloads carried by the view replace the stored deep link before it is read below.
        mapNotificationPayloadsToDeepLink()

        when (val deepLink = deepLinkRepository.deepLink) {
            is PostsPlacedInGroupNotification -> {
                setActiveTab(MainView.Tab.MY_CHURCH)
                groupRepository.selectedMyChurchGroupId = deepLink.payload._id
            }
            is SharePost -> {
                // Approved members go straight to the post; anyone else lands on the group detail
                // page with the post id passed along.
                if (deepLink.group.isApprovedMember()) {
                    navigateToPostDetailPage(deepLink.group, deepLink.postId)
                } else {
                    navigateToGroupDetailPage(
                        groupId = deepLink.group._id,
                        group = deepLink.group,
                        postId = deepLink.postId
                    )
                }
            }
            is ShareDiscoverGroups -> {
                view.navigateToDiscoverPage()
            }
            is ShareGroup -> {
                // An approved member already on the my-church tab sees the group there, so no
                // detail page is opened.
                if (activeTab == MainView.Tab.MY_CHURCH && deepLink.group.isApprovedMember()) {
                    return
                }

                navigateToGroupDetailPage(
                    groupId = deepLink.group._id,
                    group = deepLink.group,
                    canGoToGroupOnTimeline = true
                )
            }
            is UserAccessDeniedToGroupNotification -> {
                setActiveTab(MainView.Tab.MY_CHURCH)
                groupRepository.selectedMyChurchGroupId = null
            }
            is UserAccessGrantedToGroupNotification,
            is UserAddedToGroupNotification -> {
                setActiveTab(MainView.Tab.MY_CHURCH)
            }
            is UserRequestedAccessToGroupNotification -> {
                // The group id is taken from the notification payload rather than from the group
                // object.
                navigateToGroupDetailPage(
                    groupId = deepLink.payload.groupId,
                    group = deepLink.group
                )
            }
            else -> {
                // Any other deep link, or none, leaves this screen as it is.
                return
            }
        }
    }

    private fun isFeatureEnabledForTab(tab: MainView.Tab): Boolean {
        // The when covers every Tab value, so adding a tab requires a new branch here.
        return when (tab) {
            MainView.Tab.MY_CHURCH -> church.isMyChurchEnabled
            MainView.Tab.CALENDAR -> church.isCalendarEnabled
            MainView.Tab.GIVING -> church.isGivingEnabled
            MainView.Tab.CHURCH_MEMBER_LIST -> church.isUserListEnabled
            MainView.Tab.USER_PROFILE -> church.isUserProfileEnabled
        }
    }

    private val isLoadingGroups: Boolean
        get() = groupRepository.isLoadingGroups

    private fun loadGroupsIfNeeded() {
        // A load starts only when the list is empty and no load is running; for example, an empty
        // list while a load is already in progress only refreshes the view.
        if (groups.isEmpty() && !isLoadingGroups) {
            loadGroupsIfAllowedAndMarkNotificationsAsReadIfNeeded()
        } else {
            view.notifyDataChanged()
        }
    }

    private fun mapNotificationPayloadsToDeepLink() {
        val groupNotificationPayload = view.groupNotificationPayload
        val userAddedToGroupNotificationPayload = view.userAddedToGroupNotificationPayload
        val userAccessGrantedToGroupNotificationPayload = view.userAccessGrantedToGroupNotificationPayload
        val userAccessDeniedToGroupNotificationPayload = view.userAccessDeniedToGroupNotificationPayload

        with(deepLinkRepository) {
            // Payloads are checked in a fixed order, so if two are present the earlier branch
            // wins; the denied case carries no payload, and with none present the existing deep
            // link is kept.
            deepLink = when {
                groupNotificationPayload != null -> PostsPlacedInGroupNotification(groupNotificationPayload)
                userAddedToGroupNotificationPayload != null -> UserAddedToGroupNotification(userAddedToGroupNotificationPayload)
                userAccessGrantedToGroupNotificationPayload != null -> UserAccessGrantedToGroupNotification(userAccessGrantedToGroupNotificationPayload)
                userAccessDeniedToGroupNotificationPayload != null -> UserAccessDeniedToGroupNotification
                else -> deepLink
            }
        }
    }

    private fun navigateToGroupDetailPage(groupId: String, group: Group, postId: String? = null, canGoToGroupOnTimeline: Boolean = false) {
        // The callback casts the new controller to GroupDetailController and sets its fields
        // before the page uses them.
        view.navigateToGroupDetailPage { (it as GroupDetailController).apply {
            this.postId = postId
            this.groupId = groupId
            this.group = group
            this.canGoToGroupOnTimeline = canGoToGroupOnTimeline
        } }
    }

    private fun navigateToPostDetailPage(group: Group, postId: String) {
        view.navigateToPostDetailPage { (it as PostDetailController).apply {
            this.group = group
            this.postId = postId
            this.presentAsDetail = false
        } }
    }

    private fun navigateToUpdateAppPageIfNeeded(status: AppInfoRepository.AppStatus) {
        // Navigates only for an available app update, a required app update or a required OS
        // update.
        if (listOf(
                AppInfoRepository.AppStatus.APP_UPDATE_AVAILABLE,
                AppInfoRepository.AppStatus.APP_UPDATE_REQUIRED,
                AppInfoRepository.AppStatus.OS_UPDATE_REQUIRED
            ).contains(status)
        ) {
            view.navigateToUpdateAppPage { (it as AppUpdateController).appStatus = status }
        }
    }

    private fun setActiveTab(value: MainView.Tab) {
        // Every tab change is stored in deepLinkRepository, which is also where the activeTab
        // getter reads it back.
        deepLinkRepository.activeTab = value
    }

    // endregion
}
