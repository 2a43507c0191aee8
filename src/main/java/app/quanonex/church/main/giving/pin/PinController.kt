/*
 * Drives a four-digit PIN screen: the view reports digit changes, back presses and forgot-PIN
 * taps, and reads the entered PIN, mode and description back through the data source. Once four
 * digits are entered, the mode decides the next step. CREATE_PIN and CHANGE_PIN move to the repeat
 * page, and AUTHORIZE checks the PIN with GivingRepository. The outcome reaches the caller only
 * through the delegate, so the caller must set delegate and pinFlow before the user types. The
 * entered PIN is cleared on every resume and after a wrong PIN.
 */
package app.quanonex.church.main.giving.pin

import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.main.giving.pin.forgot.ForgotPinController
import app.quanonex.church.main.giving.pin.repeat.RepeatPinController
import app.quanonex.church.model.PinDescriptionType
import app.quanonex.church.model.PinFlow
import app.quanonex.church.model.PinMode
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

class PinController(
    private val view: PinView,
    private val givingRepository: GivingRepository,
    sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository), PinView.DataSource, PinView.Delegate {

    companion object {
        /**
         * pinChanged acts only when the entry length equals this value, and the view is told the
         * same size.
         */
        const val PIN_SIZE = 4
    }

    interface Delegate {
        /**
         * Empty default bodies let a caller override only the callbacks it needs.
         */
        fun onAuthorized() {}
        fun onAuthorizationFailed() {}
        fun onPinCreateOrChangeCanceled() {}
    }

    var delegate: Delegate? = null

    /**
     * Supplies the mode, description, modal flag and revoke-on-destroy flag, and is handed on to
     * the forgot-PIN and repeat pages.
     */
    var pinFlow = PinFlow()
    private var enteredPin: String? = null

    private val enteredPinSize: Int? get() = enteredPin?.length
    private val pinMode: PinMode get() = pinFlow.pinMode

    init {
        // The view pulls state and pushes input through this controller from the start, and any
        // leftover forgot-PIN flow is dropped.
        view.dataSource = this
        view.delegate = this
        givingRepository.forgotPinFlow = null
    }

    private fun authorize() {
        launchWithSupervisorScope(Dispatchers.Main) {
            // Runs on the main dispatcher, so the delegate and view calls below happen on the main
            // thread.
            delay(100)
            if (givingRepository.isValidPin(enteredPin)) {
                delegate?.onAuthorized()
                view.navigateBack()
            } else {
                // On a wrong PIN the entry is cleared and redrawn before the error is shown, so
                // the user starts from empty.
                setEnteredPin(null)
                view.notifyErrorOccurred(ErrorMessageType.WRONG_PIN)
            }
        }
    }

    private fun navigateBack() {
        when(pinMode) {
            PinMode.CREATE_PIN, PinMode.CHANGE_PIN -> delegate?.onPinCreateOrChangeCanceled()
            PinMode.AUTHORIZE -> delegate?.onAuthorizationFailed()
            else -> Unit
        }
        view.navigateBack()
    }

    private fun navigateToForgotPinPage() {
        view.navigateToForgotPinPage { controller ->
            (controller as ForgotPinController).apply {
                pinControllerDelegate = this@PinController.delegate
                // Forgot-PIN continues as a PIN change that reports to this controller's delegate.
                pinFlow = this@PinController.pinFlow.copy(
                    pinMode = PinMode.CHANGE_PIN
                )
            }
        }
    }

    private fun navigateToRepeatPinPage() {
        view.navigateToRepeatPinPage { controller ->
            (controller as RepeatPinController).apply {
                // The repeat page receives the first entry to compare against, along with the
                // unchanged flow.
                enteredPin = this@PinController.enteredPin
                pinFlow = this@PinController.pinFlow
            }
        }
    }

    private fun pinChanged(pin: String?) {
        setEnteredPin(pin)
        // For example, "123" (size 3) or a null entry (size null) returns here, while "1234" goes
        // on to the mode check.
        if (enteredPinSize != PIN_SIZE) return
        when(pinMode) {
            PinMode.CREATE_PIN, PinMode.CHANGE_PIN -> navigateToRepeatPinPage()
            PinMode.AUTHORIZE -> authorize()
            else -> Unit
        }
    }

    private fun setEnteredPin(value: String?) {
        enteredPin = value
        view.notifyDataChanged()
    }

    override fun isModal(): Boolean {
        return pinFlow.useModalPopTransition
    }

    override fun pin(): String? {
        return enteredPin
    }

    override fun pinDescriptionType(): PinDescriptionType {
        return pinFlow.pinDescriptionType
    }

    override fun pinMode(): PinMode {
        return pinMode
    }

    override fun pinSize(): Int {
        return PIN_SIZE
    }

    override fun onBackButtonClicked() {
        navigateBack()
    }

    override fun onForgotPinButtonClicked() {
        navigateToForgotPinPage()
    }

    override fun onPinChanged(pin: String?) {
        pinChanged(pin)
    }

    override fun onViewDestroy() {
        super.onViewDestroy()
        // Access is revoked only when the flow asks for it, whatever the outcome was.
        if (pinFlow.revokeAccessOnDestroy) {
            givingRepository.revokeAccess()
        }
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        // With no delegate, no result could be reported, so a restored page without one closes
        // itself.
        if (delegate == null) {
            view.navigateBack()
        }
    }

    override fun onViewResume() {
        super.onViewResume()
        // For example, coming back from the repeat page shows an empty entry.
        setEnteredPin(null)
    }
}
