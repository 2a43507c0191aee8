/*
 * Drives the email step of sign-in. It keeps the trimmed address the user typed, the server's
 * latest verdict on it and a loading flag, and the view reads these through the DataSource
 * queries. Each edit, each resume and each regained connection re-checks a well-formed address on
 * the server. Continue checks once more and then opens the password, confirm-account or
 * choose-password page, depending on that verdict. Each state change calls notifyDataChanged so
 * the view re-reads the queries.
 */
package app.quanonex.church.signin.enteremail

import app.quanonex.church.api.session.CheckEmailAddressResponse
import app.quanonex.church.common.extension.core.isEmail
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.core.launchWithSupervisorScopeAndReturnJob
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.signin.choosepassword.ChoosePasswordController
import app.quanonex.church.signin.confirmaccount.ConfirmAccountController
import app.quanonex.church.signin.enterpassword.EnterPasswordController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class EnterEmailController(
    private val view: EnterEmailView,
    private val sessionRepository: SessionRepository
): DonkeyController(view, sessionRepository), EnterEmailView.DataSource, EnterEmailView.Delegate {

    /**
     * The last launched server check. A new check joins it first, so checks run one after another.
     */
    private var checkEmailAddressJob: Job? = null
    /**
     * Null until a check succeeds. It is reset to null when the address becomes invalid or a check
     * throws, and the flags below fall back to their defaults while it is null.
     */
    private var checkEmailAddressResponse: CheckEmailAddressResponse? = null
    private var emailAddress: String = ""
    private var isLoading: Boolean = false

    init {
        view.dataSource = this
        view.delegate = this
    }

    /**
     * Continue is enabled only for a well-formed address whose hostname isn't rejected, and only
     * while no request is running.
     */
    private val canContinue get() = isValidEmail && isHostnameValid && !isLoading

    private val hasCheckedEmailAddress get() = checkEmailAddressResponse != null

    private val isAlreadyRegistered get() = checkEmailAddressResponse?.isAlreadyRegistered ?: false

    private val isConfirmed get() = checkEmailAddressResponse?.isConfirmed ?: false

    /**
     * Defaults to true, so an address that is unchecked, or whose check failed, isn't reported as
     * having a bad hostname.
     */
    private val isHostnameValid get() = checkEmailAddressResponse?.isValidHostname ?: true

    private val isKnownChurchMember get() = checkEmailAddressResponse?.isKnownChurchMember ?: false

    /**
     * Needs a response first, so an unchecked address never counts as unknown.
     */
    private val isUnknownEmail get() = hasCheckedEmailAddress && !isAlreadyRegistered && !isKnownChurchMember

    private val isValidEmail get() = emailAddress.isNotBlank() && emailAddress.isEmail()

    //// region Flow

    private fun checkEmailAddressIfPossible() {
        launchWithSupervisorScope {
            // An invalid address clears the old verdict instead of querying the server, so flags
            // from a previous address don't linger.
            if (!isValidEmail) {
                checkEmailAddressResponse = null
                view.notifyDataChanged()
                return@launchWithSupervisorScope
            }
            checkEmailAddress()
        }
    }

    private suspend fun checkEmailAddress(callback: (() -> Unit)? = null) {
        // Wait for a running check to finish before starting a new one
        checkEmailAddressJob?.join()
        checkEmailAddressJob = launchWithSupervisorScopeAndReturnJob(Dispatchers.IO) {
            setLoading(true)
            val address = emailAddress
            try {
                val response = sessionRepository.checkEmailAddress(address)
                if (address == emailAddress) {
                    checkEmailAddressResponse = response
                    callback?.let { it() }
                }
            } catch (exception: Exception) {
                // The callback is skipped on failure, so Continue doesn't navigate. Loading is
                // cleared below in either case.
                checkEmailAddressResponse = null
                onErrorOccurred(DonkeyError(exception))
            }
            setLoading(false)
        }
    }

    private fun continueIfPossible() {
        launchWithSupervisorScope {
            if (!canContinue) {
                return@launchWithSupervisorScope
            }
            // Re-checks instead of trusting the cached verdict, so routing uses the answer for the
            // address as it is now.
            checkEmailAddress {
                // With a rejected hostname no page opens, and the view can show the problem
                // through isValidHostname.
                if (isHostnameValid) {
                    when {
                        // A registered, confirmed address goes to password entry. A registered but
                        // unconfirmed one gets a new code and the confirm page. Anything else goes
                        // to choose password, including a known church member who isn't
                        // registered.
                        isAlreadyRegistered && isConfirmed -> navigateToEnterPasswordPage()
                        isAlreadyRegistered -> resendConfirmAccountEmailAndNavigateToConfirmAccountPage()
                        else -> navigateToChoosePasswordPage()
                    }
                }
            }
        }
    }

    private fun navigateToChoosePasswordPage() {
        // The callback receives the next page's controller, cast to its concrete type, and hands
        // it the current address.
        view.navigateToChoosePasswordPage { controller -> (controller as ChoosePasswordController).emailAddress = emailAddress }
    }

    private fun navigateToConfirmAccountPage() {
        view.navigateToConfirmAccountPage { controller -> (controller as ConfirmAccountController).emailAddress = emailAddress }
    }

    private fun navigateToEnterPasswordPage() {
        view.navigateToEnterPasswordPage { controller -> (controller as EnterPasswordController).emailAddress = emailAddress }
    }

    private fun resendConfirmAccountEmailAndNavigateToConfirmAccountPage() {
        launchWithSupervisorScope {
            setLoading(true)
            try {
                // Navigation happens only if the resend succeeds. On failure the error is reported
                // and the user stays on this page.
                sessionRepository.resendConfirmationCodeAndStoreEmailAddress(emailAddress)
                navigateToConfirmAccountPage()
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }
            setLoading(false)
        }
    }

    //// Endregion

    //// region View.Settings

    private fun setEmailAddress(value: String) {
        emailAddress = value
        view.notifyDataChanged()
    }

    private fun setLoading(value: Boolean) {
        isLoading = value
        view.notifyDataChanged()
    }

    //// endregion

    // region DonkeyController overrides

    override fun onInternetConnectionChanged(connected: Boolean) {
        super.onInternetConnectionChanged(connected)
        // Only a regained connection triggers a check, so a verdict missed while offline is
        // fetched.
        if (connected) {
            checkEmailAddressIfPossible()
        }
    }

    override fun onViewResume() {
        super.onViewResume()
        // Refreshes the verdict each time the page resumes.
        checkEmailAddressIfPossible()
    }

    // endregion

    // region EnterEmailView.DataSource overrides

    override fun canContinue(): Boolean {
        return canContinue
    }

    override fun isLoading(): Boolean {
        return isLoading
    }

    override fun isUnknownEmailAddress(): Boolean {
        return isUnknownEmail
    }

    override fun isValidEmailAddress(): Boolean {
        return isValidEmail
    }

    override fun isValidHostname(): Boolean {
        return isHostnameValid
    }

    // endregion

    // region EnterEmailView.Delegate

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onContinueButtonClicked() {
        continueIfPossible()
    }

    override fun onEmailAddressChanged(emailAddress: String) {
        setEmailAddress(emailAddress.trim())
        checkEmailAddressIfPossible()
    }

    // endregion
}
