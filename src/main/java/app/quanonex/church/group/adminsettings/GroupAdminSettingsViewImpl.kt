/*
 * Activity that renders the admin settings as two SettingView toggles and a warning text. Each
 * updateUI rereads all state from dataSource. Toggle changes, the toolbar home button and system
 * back are forwarded to delegate, so both lateinit properties must be assigned before onCreate
 * runs.
 */
package app.quanonex.church.group.adminsettings

import android.view.MenuItem
import android.view.View
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.ui.SettingView
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.model.isStart
import com.google.android.material.textview.MaterialTextView

class GroupAdminSettingsViewImpl : DonkeyBaseActivity(R.layout.view_group_admin_settings), GroupAdminSettingsView {

    /* Public vars */

    override lateinit var dataSource: GroupAdminSettingsView.DataSource
    override lateinit var delegate: GroupAdminSettingsView.Delegate

    /* Private vars */

    private val group get() = dataSource.group()

    private val isRestrictedGroup get() = dataSource.isRestrictedGroup()

    private val isStartGroup get() = dataSource.isStartGroup()

    /**
     * Visible only when the group is not yet a start group but the start toggle is on: isStart()
     * false and isStartGroup true gives visible. Without a group the warning stays hidden.
     */
    private val isStartGroupWarningVisible get() : Boolean {
        return if (group != null) {
            val isGroupStart = group!!.isStart()
            !isGroupStart && isStartGroup
        } else false
    }

    /* GroupAdminSettingsView */

    override fun navigateBack() = finish(PopActivityTransition)

    /* DonkeyBaseActivity */

    override fun onBackPressed() = delegate.onBackButtonClicked()

    override fun onCreate() {
        super.onCreate()

        initialiseToolbar(
            R.drawable.ic_arrow_back,
            getString(R.string.admin_settings)
        )

        // Bound as method references, so a toggle goes straight to the controller, which stores
        // the value and asks for a redraw.
        this.findViewById<SettingView>(R.id.startGroupSettingView).onCheckedChangeListener =
            delegate::onIsStartGroupChanged

        this.findViewById<SettingView>(R.id.restrictedGroupSettingView).onCheckedChangeListener =
            delegate::onIsRestrictedGroupChanged

        // The first fill runs without animation so the screen does not animate when it first
        // appears.
        updateUI(animated = false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow acts like back; super is still called and its result returned.
        if (item.itemId == android.R.id.home) {
            delegate.onBackButtonClicked()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun updateUI(animated: Boolean) {
        if (animated) {
            // Animated updates begin a parallel auto transition so the warning's visibility change
            // and the toggle changes animate together.
            beginDelayedTransition(ParallelAutoTransition())
        }

        this.findViewById<SettingView>(R.id.startGroupSettingView).also { view ->
            view.isChecked = isStartGroup
        }

        this.findViewById<SettingView>(R.id.restrictedGroupSettingView).also { view ->
            view.isChecked = isRestrictedGroup
        }

        this.findViewById<MaterialTextView>(R.id.startGroupSettingWarningTextView).also { view ->
            view.visibility = if (isStartGroupWarningVisible) View.VISIBLE else View.GONE
        }
    }
}
