/*
 * Controls the repeat-PIN step by collecting a second PIN entry and checking it against
 * `enteredPin`, which is set from outside. Every change to the repeated value goes through
 * `setEnteredRepeatPin`, so the view refreshes each time. On a full-length match, the PIN is saved
 * through `givingRepository`, and the confirmation page opens with `pinFlow` passed on unchanged.
 * On a mismatch, the entry is cleared and a `PIN_DOES_NOT_MATCH` error is shown.
 */
package app.quanonex.church.main.giving.pin.repeat

import app.quanonex.church.main.giving.pin.PinController
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.main.giving.pin.confirmation.PinConfirmationController
import app.quanonex.church.model.PinDescriptionType
import app.quanonex.church.model.PinFlow
import app.quanonex.church.model.PinMode
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

class RepeatPinController(
    private val view: RepeatPinView,
    private val givingRepository: GivingRepository,
    sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository),
    RepeatPinView.DataSource,
    RepeatPinView.Delegate {

    // region - Data

    var enteredPin: String? = null
    private var enteredRepeatPin: String? = null
    var pinFlow: PinFlow = PinFlow()

    // endregion

    // region - RepeatPinView.DataSource

    private val enteredRepeatPinSize get() = enteredRepeatPin?.length

    override fun pin(): String? = enteredRepeatPin
    override fun pinDescriptionType(): PinDescriptionType = pinFlow.pinDescriptionType
    override fun pinMode(): PinMode = pinFlow.pinMode
    override fun pinSize() = PinController.PIN_SIZE

    // endregion

    // region - RepeatPinView.Delegate

    override fun onBackButtonClicked() = view.navigateBack()

    /**
     * A null pin is ignored and does not clear the current entry. A shorter pin is only stored. If
     * `enteredPin` is still null, a full-length entry never matches and always produces the error.
     */
    override fun onPinChanged(pin: String?) {
        launchWithSupervisorScope(Dispatchers.Main) {
            pin ?: return@launchWithSupervisorScope
            setEnteredRepeatPin(pin)
            if (enteredRepeatPinSize != PinController.PIN_SIZE) return@launchWithSupervisorScope
            // The view has already been notified of the full entry, and the 100 ms pause comes
            // before the comparison and any navigation.
            delay(100)
            if (enteredRepeatPin == enteredPin) {
                givingRepository.updatePin(pin)
                navigateToPinConfirmationPage()
            } else {
                setEnteredRepeatPin(null)
                view.notifyErrorOccurred(ErrorMessageType.PIN_DOES_NOT_MATCH)
            }
        }
    }

    override fun onViewResume() {
        super.onViewResume()
        // When the user returns to this screen, for example from the confirmation page, the repeat
        // field starts out empty.
        setEnteredRepeatPin(null)
    }

    // endregion

    private fun navigateToPinConfirmationPage() {
        view.navigateToPinConfirmationPage {
            (it as PinConfirmationController).pinFlow = pinFlow
        }
    }

    private fun setEnteredRepeatPin(newValue: String?) {
        enteredRepeatPin = newValue
        view.notifyDataChanged()
    }

    /**
     * The controller registers itself as the view's data source and delegate during construction.
     */
    init {
        view.dataSource = this
        view.delegate = this
    }
}
