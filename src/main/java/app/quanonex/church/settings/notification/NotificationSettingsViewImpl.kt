/*
 * Shows an Android notification-settings screen that reads all of its state from dataSource and
 * reports every user action to delegate. Both must be assigned before onCreate, because onCreate
 * already calls updateUI, which reads dataSource. updateUI redraws the loading indicator, two
 * switches and the group list. Each switch and each group row has its listener removed before its
 * checked state is set and re-attached afterwards. Toolbar and system back presses both go to the
 * delegate, and navigateBack is what closes the activity.
 */
package app.quanonex.church.settings.notification

import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.setMarginTop
import app.quanonex.church.common.ui.SettingView
import app.quanonex.church.common.ui.recyclerview.BetterViewHolder
import app.quanonex.church.common.ui.recyclerview.EasyRecyclerView
import app.quanonex.church.common.ui.recyclerview.IndexPath
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.widget.BetterNestedScrollView
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.model.Group
import com.google.android.material.appbar.MaterialToolbar

class NotificationSettingsViewImpl : DonkeyBaseActivity(R.layout.view_notification_settings), NotificationSettingsView,
    EasyRecyclerView.DataSource, EasyRecyclerView.Delegate {

    /**
     * Being lateinit, reading either property before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    override lateinit var dataSource: NotificationSettingsView.DataSource
    override lateinit var delegate: NotificationSettingsView.Delegate

    override fun onCreate() {
        super.onCreate()
        initialiseToolbar(navigationIconResId = R.drawable.ic_arrow_back, title = getString(R.string.notifications))
        findViewById<EasyRecyclerView>(R.id.notificationSettingsGroupsRecyclerView).dataSource = this
        findViewById<EasyRecyclerView>(R.id.notificationSettingsGroupsRecyclerView).delegate = this
        // Draws the first state without a transition, so the screen does not animate in from its
        // empty layout.
        updateUI(animated = false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The toolbar's up arrow arrives as android.R.id.home. Every item, including this
                // one, still falls through to the superclass.
                delegate.onBackButtonClicked()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * super is not called, so the back press alone does not finish the activity. It only closes
     * when the delegate leads to navigateBack.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    override fun navigateBack() {
        finish(PopActivityTransition)
    }

    // REGION Update UI

    override fun updateUI(animated: Boolean) {
        if (animated) {
            // The toolbar is excluded so only the content animates between states.
            val transition = ParallelAutoTransition().excludeTarget(findViewById<MaterialToolbar>(R.id.toolbar), true)
            beginDelayedTransition(transition)
        }

        // The spinner and the scroll view are mutually exclusive: loading shows the spinner and
        // hides the settings, and not loading does the reverse.
        findViewById<ProgressBar>(R.id.notificationSettingsActivityIndicator).visibility = if (isLoading) View.VISIBLE else View.GONE

        findViewById<BetterNestedScrollView>(R.id.notificationSettingsScrollView).visibility = if (isLoading) View.GONE else View.VISIBLE

        // The listener is cleared first so that setting isChecked from data does not call the
        // delegate back with the value just read.
        findViewById<SettingView>(R.id.notificationSettingsRegisteredUserSetting).onCheckedChangeListener = null
        findViewById<SettingView>(R.id.notificationSettingsRegisteredUserSetting).visibility = if (canEditRegisteredUsersNotification) View.VISIBLE else View.GONE
        findViewById<SettingView>(R.id.notificationSettingsRegisteredUserSetting).isChecked = isRegisteredUsersNotificationEnabled
        findViewById<SettingView>(R.id.notificationSettingsRegisteredUserSetting).onCheckedChangeListener = delegate::onIsRegisteredUsersNotificationSettingUpdated

        // If the registered-user switch is hidden, the access-request switch becomes the top item
        // and gets 8dp of top margin. If the switch is visible, the margin is 0.
        val margin = if (findViewById<SettingView>(R.id.notificationSettingsRegisteredUserSetting).visibility == View.VISIBLE) dp(0) else dp(8)
        findViewById<SettingView>(R.id.notificationSettingsGroupMemberAccessRequestsSetting).setMarginTop(margin)

        findViewById<SettingView>(R.id.notificationSettingsGroupMemberAccessRequestsSetting).onCheckedChangeListener = null
        findViewById<SettingView>(R.id.notificationSettingsGroupMemberAccessRequestsSetting).isChecked = isGroupMemberAccessRequestsNotificationEnabled
        findViewById<SettingView>(R.id.notificationSettingsGroupMemberAccessRequestsSetting).onCheckedChangeListener = delegate::onIsGroupMemberAccessRequestsNotificationEnabled

        // Rebinds every row, so each group's switch picks up its current state from dataSource.
        findViewById<EasyRecyclerView>(R.id.notificationSettingsGroupsRecyclerView).notifyDataSetChanged()
    }

    // REGION NotificationSettingsView.DataSource

    private val canEditRegisteredUsersNotification: Boolean
        get() = dataSource.canEditRegisteredUsersNotification()

    /**
     * These getters ask dataSource on every read and keep no copy, so each updateUI sees current
     * values.
     */
    private val isGroupMemberAccessRequestsNotificationEnabled: Boolean
        get() = dataSource.isGroupMemberAccessRequestsNotificationEnabled()

    private val isLoading: Boolean
        get() = dataSource.isLoading()

    private val isRegisteredUsersNotificationEnabled: Boolean
        get() = dataSource.isRegisteredUsersNotificationEnabled()

    private val groups: List<Group>
        get() = dataSource.groups()

    // EasyRecyclerView.DataSource

    override fun viewTypeForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Int = R.layout.row_notification_group_setting

    override fun viewHolderForItemView(recyclerView: EasyRecyclerView, itemView: View, viewType: Int): NotificationGroupSettingViewHolder = NotificationGroupSettingViewHolder(itemView)

    /**
     * The section argument is ignored, so any section reports one row per group.
     */
    override fun numberOfRowsInSection(recyclerView: EasyRecyclerView, section: Int): Int = groups.size

    // EasyRecyclerView.Delegate

    override fun prepareViewHolderForDisplay(recyclerView: EasyRecyclerView, viewHolder: BetterViewHolder, indexPath: IndexPath) {
        // A row beyond the current list, for example row 4 when there are 3 groups, leaves the
        // holder as it was.
        val group = groups.getOrNull(indexPath.row) ?: return
        (viewHolder as NotificationGroupSettingViewHolder).also {
            it.onCheckedChangeListener = null
            val isChecked = dataSource.isGroupNotificationEnabled(group)
            it.updateWith(group, isChecked, dataSource::fileUrl)
            // The lambda captures this row's group, so a toggle reports the group that was bound
            // here.
            it.onCheckedChangeListener = { isChecked ->
                delegate.onIsGroupNotificationSettingUpdated(group, isChecked)
            }
        }
    }

    /**
     * Uses the group's hashCode as the id. A row with no group, such as row 5 of 3, gets id 0.
     */
    override fun stableIdForRow(recyclerView: EasyRecyclerView, indexPath: IndexPath): Long = groups.getOrNull(indexPath.row)?.hashCode()?.toLong() ?: 0
}
