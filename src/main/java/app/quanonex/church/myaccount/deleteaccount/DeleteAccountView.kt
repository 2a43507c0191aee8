/*
 * Contract between the delete-account controller and its screen. The view exposes dataSource and
 * delegate slots, and confirmDeleteAccount suspends until the user answers.
 */
package app.quanonex.church.myaccount.deleteaccount

import app.quanonex.church.donkey.DonkeyView

interface DeleteAccountView : DonkeyView {

    interface DataSource {
        val isLoading: Boolean
    }

    interface Delegate {
        fun onBackButtonClicked()
        fun onDeleteAccountButtonClicked()
    }

    var dataSource: DataSource

    var delegate: Delegate

    fun navigateBack()

    suspend fun confirmDeleteAccount(): Boolean
}
