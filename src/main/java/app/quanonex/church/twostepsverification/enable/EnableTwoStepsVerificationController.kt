/*
 * Drives the screen that turns on two-step verification or changes its phone number. It holds the
 * entered country code, phone number and loading flag, answers the view's queries as its
 * DataSource and takes the view's input as its Delegate. Every assignment to one of these three
 * values calls view.notifyDataChanged(). Continue sends the combined number to
 * SignedInUserRepository in a coroutine on Dispatchers.IO. It then opens the confirm page,
 * preloaded with the MFA number stored on the user.
 */
package app.quanonex.church.twostepsverification.enable

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.repository.SessionRepository
import app.quanonex.church.repository.SignedInUserRepository
import app.quanonex.church.twostepsverification.confirm.ConfirmTwoStepsVerificationController
import app.quanonex.church.twostepsverification.confirm.TwoStepsVerificationType
import kotlinx.coroutines.Dispatchers
import kotlin.properties.Delegates

class EnableTwoStepsVerificationController(
    private val view: EnableTwoStepsVerificationView,
    private val signedInUserRepository: SignedInUserRepository,
    sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository), EnableTwoStepsVerificationView.DataSource,
    EnableTwoStepsVerificationView.Delegate {

    /**
     * Renames the generated getter so that it does not clash on the JVM with the isLoading()
     * override below.
     */
    @get:JvmName("isLoadingValue")
    private var isLoading: Boolean by Delegates.observable(false) { _, _, _ ->
        view.notifyDataChanged()
    }

    private var countryCode: String by Delegates.observable("31") { _, _, _ ->
        view.notifyDataChanged()
    }

    private var phoneNumber: String by Delegates.observable("") { _, _, _ ->
        view.notifyDataChanged()
    }

    init {
        view.dataSource = this
        view.delegate = this
    }

    private fun enableTwoStepsVerificationAndNavigateToConfirmPageIfPossible() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // The inputs are checked inside the coroutine, so a blank field ends the job before
            // any request is sent.
            if (!canContinue) return@launchWithSupervisorScope
            isLoading = true
            // Failures go to onErrorOccurred and are not rethrown, so the loading flag is cleared
            // on both paths. For example, "44" with "0712" is sent as "44712".
            try {
                // Leading zeros of the local number are dropped before the country code is prefixed
                signedInUserRepository.updateMFASettings(
                    true,
                    "${countryCode}${phoneNumber.trimStart('0')}"
                )
                navigateToConfirmTwoStepsVerificationPage()
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
            }
            isLoading = false
        }
    }

    private fun isMFAEnabled() = signedInUserRepository.signedInUser?.isMFAEnabled == true

    private fun navigateBackIfPossible() {
        // Back is ignored while a request is running.
        if (isLoading) return
        view.navigateBack()
    }

    private fun navigateToConfirmTwoStepsVerificationPage() =
        view.navigateToConfirmTwoStepsVerificationPage { controller ->
            (controller as ConfirmTwoStepsVerificationController).apply {
                twoStepsVerificationType = TwoStepsVerificationType.ENABLE
                // The confirm page gets the number as stored on the signed-in user after the
                // update, not the typed one, or an empty string when there is no user.
                this.phoneNumber = signedInUserRepository.signedInUser?.mfaPhoneNumber.orEmpty()
            }
        }

    /**
     * isBlank also treats input of only whitespace as empty.
     */
    private val canContinue: Boolean
        get() = !countryCode.isBlank() && !phoneNumber.isBlank()

    override fun canContinue() = canContinue

    override fun countryCode() = countryCode

    /**
     * Editing means MFA is already on for the signed-in user, and the view uses this to pick its
     * title.
     */
    override fun isEditing() = isMFAEnabled()

    override fun isLoading() = isLoading

    override fun onBackButtonClicked() = navigateBackIfPossible()

    override fun onContinueButtonClicked() = enableTwoStepsVerificationAndNavigateToConfirmPageIfPossible()

    override fun onCountryCodeChanged(countryCode: String) {
        this.countryCode = countryCode
    }

    override fun onPhoneNumberChanged(phoneNumber: String) {
        this.phoneNumber = phoneNumber
    }
}
