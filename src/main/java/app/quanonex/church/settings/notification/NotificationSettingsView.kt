/*
 * Defines the contract between the notification settings screen and its controller. The screen
 * pulls every displayed value through DataSource and reports user actions through Delegate. The
 * controller assigns itself to both properties when it is created.
 */
package app.quanonex.church.settings.notification

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Group
import com.bumptech.glide.load.model.GlideUrl

interface NotificationSettingsView : DonkeyView {

    interface Delegate {
        fun onBackButtonClicked()
        fun onIsRegisteredUsersNotificationSettingUpdated(isEnabled: Boolean)
        fun onIsGroupMemberAccessRequestsNotificationEnabled(isEnabled: Boolean)
        /**
         * isEnabled carries the switch's new state for the given group row.
         */
        fun onIsGroupNotificationSettingUpdated(group: Group, isEnabled: Boolean)
    }

    interface DataSource {
        fun canEditRegisteredUsersNotification(): Boolean
        fun groups(): List<Group>
        fun isRegisteredUsersNotificationEnabled(): Boolean
        fun isGroupMemberAccessRequestsNotificationEnabled(): Boolean
        fun isGroupNotificationEnabled(group: Group): Boolean
        /**
         * Covers both groups and settings. The screen has no separate flag for each.
         */
        fun isLoading(): Boolean
        fun fileUrl(key: String): GlideUrl?
    }

    var delegate: Delegate
    var dataSource: DataSource

    fun navigateBack()
}
