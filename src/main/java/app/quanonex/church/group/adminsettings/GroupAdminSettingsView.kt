/*
 * Contract between the admin-settings screen and its controller: the screen pulls the group and
 * two flags through DataSource, and it reports back presses and the two toggle changes through
 * Delegate.
 */
package app.quanonex.church.group.adminsettings

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Group

interface GroupAdminSettingsView : DonkeyView {

    /* DataSource */

    interface DataSource {
        fun group() : Group?
        fun isRestrictedGroup() : Boolean
        fun isStartGroup() : Boolean
    }

    /* Delegate */

    interface Delegate {
        fun onBackButtonClicked()
        fun onIsRestrictedGroupChanged(value: Boolean)
        fun onIsStartGroupChanged(value: Boolean)
    }

    /* Public vars */

    var dataSource: DataSource
    var delegate: Delegate

    /* Public functions */

    fun navigateBack()
}
