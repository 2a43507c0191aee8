/*
 * Drives the notification settings screen by acting as the view's data source and delegate. It
 * reads groups and settings from the repositories on every call, so the view always sees current
 * values. Switch changes build a copy of the current settings and hand it to the repository on the
 * IO dispatcher. Groups are reloaded once when the view is created. Settings are reloaded on every
 * resume. The controller observes the group repository only between resume and pause.
 */
package app.quanonex.church.settings.notification

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.core.toggle
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Group
import app.quanonex.church.model.NotificationSettings
import app.quanonex.church.model.isGroupMemberAccessRequestsNotificationEnabled
import app.quanonex.church.model.isGroupNotificationEnabled
import app.quanonex.church.model.isRegisteredUsersNotificationEnabled
import app.quanonex.church.repository.FileRepository
import app.quanonex.church.repository.GroupRepository
import app.quanonex.church.repository.NotificationSettingsRepository
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.repository.SignedInUserRepository
import com.bumptech.glide.load.model.GlideUrl
import kotlinx.coroutines.Dispatchers

class NotificationSettingsController(
    private val view: NotificationSettingsView,
    private val signedInUserRepository: SignedInUserRepository,
    private val groupRepository: GroupRepository,
    private val fileRepository: FileRepository,
    private val notificationSettingsRepository: NotificationSettingsRepository,
    sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository),
    NotificationSettingsView.DataSource,
    NotificationSettingsView.Delegate,
    GroupRepository.Observer {

    private val isLoadingGroups: Boolean
        get() = groupRepository.isLoadingGroups
    private val groups: List<Group>
        get() = groupRepository.groupsWithoutMyChurch
    /**
     * Starts true only when the repository holds no settings yet. getNotificationSettingsIfNeeded
     * changes it later.
     */
    private var isLoadingNotificationSettings = notificationSettings == null
    private val notificationSettings: NotificationSettings?
        get() = notificationSettingsRepository.notificationSettings
    private val canApproveOrDenyChurchMembers: Boolean
        get() = signedInUserRepository.signedInUser?.canApproveOrDenyChurchMembers == true

    init {
        view.dataSource = this
        view.delegate = this
    }

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onIsGroupMemberAccessRequestsNotificationEnabled(isEnabled: Boolean) {
        // When no settings are loaded, copy is never reached and the switch change is dropped
        // without any update.
        notificationSettings?.copy(
            isGroupMemberAccessRequestsEnabled = isEnabled
        )?.let {
            updateNotificationSettings(notificationSettings = it)
        }
    }

    override fun onIsRegisteredUsersNotificationSettingUpdated(isEnabled: Boolean) {
        notificationSettings?.copy(
            isRegisteredUsersEnabled = isEnabled
        )?.let {
            updateNotificationSettings(notificationSettings = it)
        }
    }

    /**
     * The new id list comes from calling toggle on the current enabledGroupIds with this group's
     * id. The isEnabled argument is not used.
     */
    override fun onIsGroupNotificationSettingUpdated(group: Group, isEnabled: Boolean) {
        val notificationSettings = notificationSettings ?: return
        updateNotificationSettings(
            notificationSettings = notificationSettings.copy(
                enabledGroupIds = notificationSettings.enabledGroupIds.toggle(group._id)
            )
        )
    }

    override fun canEditRegisteredUsersNotification(): Boolean {
        return canApproveOrDenyChurchMembers
    }

    override fun groups(): List<Group> {
        return groups
    }

    override fun isGroupMemberAccessRequestsNotificationEnabled(): Boolean {
        // Called on the nullable settings, so this extension also decides the answer before any
        // settings are loaded.
        return notificationSettings.isGroupMemberAccessRequestsNotificationEnabled
    }

    override fun isRegisteredUsersNotificationEnabled(): Boolean {
        return notificationSettings.isRegisteredUsersNotificationEnabled
    }

    override fun isGroupNotificationEnabled(group: Group): Boolean {
        return notificationSettings.isGroupNotificationEnabled(group)
    }

    override fun isLoading(): Boolean {
        // The spinner stays up while either source is loading. For example, groups done and
        // settings still loading gives true.
        return isLoadingGroups || isLoadingNotificationSettings
    }

    override fun fileUrl(key: String): GlideUrl? {
        return fileRepository.fileUrl(key)
    }

    /**
     * Every group change refreshes the whole view, whatever the action or lists are.
     */
    override fun onGroupsUpdated(oldGroups: List<Group>, newGroups: List<Group>, action: GroupRepository.GroupAction) {
        view.notifyDataChanged()
    }

    /**
     * Registering here and unregistering in onViewPause limits group callbacks to while the screen
     * is visible. The settings fetch runs again on each return to the screen.
     */
    override fun onViewResume() {
        super.onViewResume()
        groupRepository.addObserver(this)
        getNotificationSettingsIfNeeded()
    }

    override fun onViewPause() {
        super.onViewPause()
        groupRepository.removeObserver(this)
    }

    override fun onViewCreate() {
        super.onViewCreate()
        refreshGroups()
    }

    private fun getNotificationSettingsIfNeeded() {
        launchWithSupervisorScope(context = Dispatchers.IO) {
            // Shows loading only when nothing is cached. A refresh over settings that are already
            // shown therefore does not hide them behind a spinner.
            setLoadingNotificationSettings(isLoading = notificationSettings == null)
            try {
                notificationSettingsRepository.loadNotificationSettings()
            } catch(exception: Exception) {
                // A failed load is reported as a DonkeyError and does not skip the reset below.
                onErrorOccurred(DonkeyError(exception))
            }
            // Runs after both success and a caught failure, so the loading flag does not stay set
            // after an error.
            setLoadingNotificationSettings(isLoading = false)
        }
    }

    private fun refreshGroups() {
        launchWithSupervisorScope(context = Dispatchers.IO) {
            groupRepository.loadGroupsIfAllowed()
        }
    }

    private fun setLoadingNotificationSettings(isLoading: Boolean) {
        isLoadingNotificationSettings = isLoading
        view.notifyDataChanged()
    }

    /**
     * The caller returns at once. The write runs later on the IO dispatcher under a supervisor
     * scope.
     */
    private fun updateNotificationSettings(notificationSettings: NotificationSettings) {
        launchWithSupervisorScope(context = Dispatchers.IO) {
            notificationSettingsRepository.updateNotificationSettings(
                notificationSettings = notificationSettings
            )
        }
    }
}
