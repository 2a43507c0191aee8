package app.quanonex.church.authorizewithpin

import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.main.giving.pin.PinController
import app.quanonex.church.model.Page
import app.quanonex.church.model.PinConfirmationMode
import app.quanonex.church.model.PinDescriptionType
import app.quanonex.church.model.PinFlow
import app.quanonex.church.model.PinMode
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepository

/**
 * The base of the controllers whose screen is behind the giving PIN. While mustAuthorize is set
 * and the user has no access, each resume sends the view to the PIN page: to enter the PIN, or to
 * set one first when none is stored. Access comes only from the PIN page (a correct PIN, or a new
 * one entered twice); a cancel or a failure there leaves the screen.
 */
abstract class AuthorizeWithPinController(
    private val view: AuthorizeWithPinView,
    private val givingRepository: GivingRepository,
    sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository), PinController.Delegate {

    /**
     * Whether the screen asks for the PIN before it does its work.
     */
    abstract var mustAuthorize: Boolean

    /**
     * The page the PIN confirmation returns to after a new PIN is set.
     */
    abstract val page: Page

    /**
     * The explanation the PIN page shows.
     */
    abstract val pinDescriptionType: PinDescriptionType

    /**
     * Granted only by the PIN page, for this session of the screen: it is revoked when the screen
     * is destroyed.
     */
    val hasAccess: Boolean get() = givingRepository.hasAccess

    /**
     * Set once the screen is leaving after a cancel or failure, so a last resume on the way out
     * does not open the PIN page again.
     */
    private var isLeaving = false

    private fun authorizeIfNeeded() {
        if (!mustAuthorize || hasAccess || isLeaving) return
        navigateToPinPage()
    }

    /**
     * With a stored PIN the page asks for it; with none it has the user set one (entered twice),
     * so the screen is never passed without a PIN the user set.
     */
    protected fun navigateToPinPage(
        closeAfterConfirmation: Boolean = false,
        useModalPopTransition: Boolean = false,
        revokeAccessOnDestroy: Boolean = false
    ) {
        val pinMode = if (givingRepository.hasPin) PinMode.AUTHORIZE else PinMode.CREATE_PIN
        view.navigateToPinPage { controller ->
            (controller as PinController).apply {
                delegate = this@AuthorizeWithPinController
                pinFlow = PinFlow(
                    page = page,
                    pinMode = pinMode,
                    pinDescriptionType = pinDescriptionType,
                    pinConfirmationMode = if (closeAfterConfirmation) PinConfirmationMode.CLOSE else null,
                    useModalPopTransition = useModalPopTransition,
                    revokeAccessOnDestroy = revokeAccessOnDestroy
                )
            }
        }
    }

    // region PinController.Delegate

    override fun onAuthorized() {
        view.notifyDataChanged()
    }

    override fun onAuthorizationFailed() {
        isLeaving = true
        view.navigateBack(true)
    }

    override fun onPinCreateOrChangeCanceled() {
        isLeaving = true
        view.navigateBack(true)
    }

    // endregion

    // region Lifecycle

    override fun onViewResume() {
        super.onViewResume()
        authorizeIfNeeded()
    }

    override fun onViewDestroy() {
        super.onViewDestroy()
        givingRepository.revokeAccess()
    }

    // endregion
}
