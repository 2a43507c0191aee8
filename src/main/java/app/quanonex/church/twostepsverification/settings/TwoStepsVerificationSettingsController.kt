/*
 * Drives the two-step verification settings screen from the signed-in user held by the repository.
 * The view reads the loading flag, the enabled state and the phone number through the data source,
 * and redraws on notifyDataChanged. Taps arrive through the delegate. Disabling waits for a
 * suspending confirmation, then runs the update on the IO dispatcher with the loading flag set
 * around it. The controller observes the repository only between resume and pause, and refreshes
 * the user on each resume.
 */
package app.quanonex.church.twostepsverification.settings

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.repository.SignedInUserRepository
import kotlinx.coroutines.Dispatchers

class TwoStepsVerificationSettingsController(
    private val view: TwoStepsVerificationSettingsView,
    private val signedInUserRepository: SignedInUserRepository,
    session: SessionRepositorySubject,
) : DonkeyController(view, session),
    TwoStepsVerificationSettingsView.DataSource,
    TwoStepsVerificationSettingsView.Delegate,
    SignedInUserRepository.Observer {
    /**
     * True only while a disable request is in flight; it blocks back navigation and is exposed to
     * the view.
     */
    private var isLoading = false

    /**
     * The !! throws if the repository holds no user, so every data source read assumes a signed-in
     * session.
     */
    private val signedInUser: SignedInUser
        get() = signedInUserRepository.signedInUser!!

    init {
        view.dataSource = this
        view.delegate = this
    }

    private fun disableTwoStepsVerificationIfConfirmed() {
        launchWithSupervisorScope(Dispatchers.IO) {
            val confirmed = view.confirmDisableTwoStepsVerification()
            // A declined dialog returns before the loading flag is touched, so nothing is redrawn.
            if (!confirmed) {
                return@launchWithSupervisorScope
            }
            setLoading(true)
            try {
                // Only Exception is caught. setLoading(false) runs after the catch, so a failed
                // update still clears the loading state.
                signedInUserRepository.updateMFASettings(false)
            } catch (e: Exception) {
                onErrorOccurred(DonkeyError(e))
            }
            setLoading(false)
        }
    }

    private fun refreshSignedInUser() {
        launchWithSupervisorScope(Dispatchers.IO) { signedInUserRepository.refreshSignedInUser() }
    }

    private fun navigateBackIfPossible() {
        // Back taps are dropped while the disable request runs, so the user cannot leave
        // mid-update.
        if (isLoading) {
            return
        }
        view.navigateBack()
    }

    private fun navigateToEnableTwoStepsVerificationPage() {
        view.navigateToEnableTwoStepsVerificationPage()
    }

    private fun setLoading(value: Boolean) {
        isLoading = value
        view.notifyDataChanged()
    }

    // DataSource
    override fun isLoading(): Boolean {
        return isLoading
    }

    override fun isTwoStepsVerificationEnabled(): Boolean {
        return signedInUser.isMFAEnabled
    }

    override fun phoneNumber(): String {
        return signedInUser.mfaPhoneNumber.orEmpty()
    }

    // Delegate
    override fun onBackButtonClicked() {
        navigateBackIfPossible()
    }

    override fun onEnableTwoStepsVerificationButtonClicked() {
        navigateToEnableTwoStepsVerificationPage()
    }

    override fun onChangeNumberButtonClicked() {
        navigateToEnableTwoStepsVerificationPage()
    }

    override fun onDisableTwoStepsVerificationButtonClicked() {
        disableTwoStepsVerificationIfConfirmed()
    }

    // Observer
    override fun onSignedInUserUpdated(user: SignedInUser) {
        view.notifyDataChanged()
    }

    override fun onViewPause() {
        super.onViewPause()

        // Removed on pause and added again on resume, so repository updates notify the view only
        // while it is in the foreground.
        signedInUserRepository.removeObserver(this)
    }

    override fun onViewResume() {
        super.onViewResume()

        // The refresh runs in the background while the observer is added at once; the
        // notifyDataChanged call draws the cached user now, and onSignedInUserUpdated redraws when
        // new data arrives.
        refreshSignedInUser()
        signedInUserRepository.addObserver(this)
        view.notifyDataChanged()
    }
}
