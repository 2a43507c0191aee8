/*
 * Connects the delete-account screen to the session. The constructor registers this object as the
 * view's data source and delegate, so taps arrive here and the view reads isLoading back. A delete
 * tap starts an IO coroutine that waits for the user's confirmation, raises loading, and calls the
 * repository. It then either goes to the welcome page or reports the error before loading is
 * cleared.
 */
package app.quanonex.church.myaccount.deleteaccount

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.repository.SessionRepository
import kotlinx.coroutines.Dispatchers

class DeleteAccountController(
    private val view: DeleteAccountView,
    private val sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository), DeleteAccountView.DataSource, DeleteAccountView.Delegate {

    /**
     * DataSource implementation
     */

    private var _isLoading = false
    override val isLoading: Boolean
        get() = _isLoading

    @Volatile
    private var isDeleteRequested = false

    /**
     * Init
     */

    init {
        view.dataSource = this
        view.delegate = this
    }

    /**
     * Methods
     */

    private fun navigateBackIfPossible() {
        // Back is ignored while a deletion is in flight, so the user cannot leave in the middle of
        // the request.
        if (isLoading) return
        view.navigateBack()
    }

    private fun deleteAccountIfConfirmed() {
        // Only one confirmation or deletion runs at a time.
        if (isDeleteRequested) return
        isDeleteRequested = true
        launchWithSupervisorScope(Dispatchers.IO) {
            try {
                val deleteAccountConfirmed = view.confirmDeleteAccount()
                if (!deleteAccountConfirmed) return@launchWithSupervisorScope

                // Loading starts only after confirmation, so cancelling the dialog never disables
                // the screen. notifyDataChanged makes the view read isLoading again.
                _isLoading = true
                view.notifyDataChanged()

                try {
                    sessionRepository.deleteAccount()
                    view.navigateToWelcomePage()
                } catch (ex: Exception) {
                    onErrorOccurred(DonkeyError(ex))
                }

                _isLoading = false
                view.notifyDataChanged()
            } finally {
                // This runs in finally, so a declined dialog or a thrown error still lets a later
                // tap start a new request.
                isDeleteRequested = false
            }
        }
    }

    /**
     * Delegate implementation
     */

    override fun onBackButtonClicked() = navigateBackIfPossible()

    override fun onDeleteAccountButtonClicked() = deleteAccountIfConfirmed()
}
