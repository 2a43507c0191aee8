/*
 * Defines the contract between the user detail screen and the code that drives it. The screen
 * reads its state through DataSource and reports button taps and group selection through Delegate.
 * It also exposes navigation calls, each of which hands back a result of type Any. A suspending
 * call asks the user to confirm deleting a church member and returns a Boolean.
 */
package app.quanonex.church.user.detail

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.Group
import app.quanonex.church.model.User

import com.bumptech.glide.load.model.GlideUrl

interface UserDetailView : DonkeyView {

    interface Delegate {
        fun onBackButtonClicked()
        fun onDeleteUserButtonClicked()
        fun onGroupSelected(group: Group)
        fun onReportUserButtonClicked()
    }

    interface DataSource {
        fun canEditOrDeleteUser(): Boolean
        fun canReportUser(): Boolean
        fun fileUrl(key: String): GlideUrl?
        fun groups(): List<Group>
        fun isDeletingUser(): Boolean
        fun isDisplayedModal(): Boolean
        fun isLoading(): Boolean
        fun user(): User?
    }

    var dataSource: DataSource
    var delegate: Delegate

    fun navigateBack()
    fun navigateToGroupDetailPage(onResult: (Any) -> Unit)
    fun navigateToReportUGCPage(onResult: (Any) -> Unit)
    suspend fun confirmDeleteChurchMember(churchMember: ChurchMember): Boolean
}
