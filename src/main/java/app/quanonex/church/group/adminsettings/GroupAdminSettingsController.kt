/*
 * Keeps the start and restricted flags for a group's admin settings and serves as both data source
 * and delegate of its view, wiring itself in at construction. Toggle events from the view write
 * the flags, and each write calls view.notifyDataChanged. Pressing back hands the final values to
 * the delegate and then navigates away. The caller seeds group, isStart and isRestricted after
 * construction.
 */
package app.quanonex.church.group.adminsettings

import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.Group
import app.quanonex.church.repository.SessionRepositorySubject

class GroupAdminSettingsController(
    private val view: GroupAdminSettingsView,
    sessionRepositorySubject: SessionRepositorySubject
) : DonkeyController(view, sessionRepositorySubject), GroupAdminSettingsView.DataSource, GroupAdminSettingsView.Delegate {

    /* Delegate */

    interface Delegate {
        fun onGroupAdminSettingsChanged(isStart : Boolean, isRestricted : Boolean)
    }

    /* Public vars */

    var delegate : Delegate? = null
    var group : Group? = null
    var isRestricted = false
        set(value) {
            // Every assignment refreshes the view, even one that repeats the current value, so
            // seeding the flags also triggers a redraw.
            field = value
            view.notifyDataChanged()
        }
    var isStart = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    /* Init */

    init {
        // Done in init so the view can read state and report events as soon as the controller
        // exists.
        view.dataSource = this
        view.delegate = this
    }

    /* Private functions */

    private fun notifyDelegateAndNavigateBack() {
        // The delegate is notified before navigateBack so it receives the values as the screen
        // closes; with no delegate set, the changes are simply dropped.
        delegate?.onGroupAdminSettingsChanged(isStart, isRestricted)
        view.navigateBack()
    }

    /* GroupAdminSettingsView.DataSource */

    override fun group() = group

    override fun isRestrictedGroup() = isRestricted

    override fun isStartGroup() = isStart

    /* GroupAdminSettingsView.Delegate */

    override fun onBackButtonClicked() = notifyDelegateAndNavigateBack()

    override fun onIsRestrictedGroupChanged(value: Boolean) {
        isRestricted = value
    }

    override fun onIsStartGroupChanged(value: Boolean) {
        isStart = value
    }
}
