/*
 * Drives the PIN confirmation screen from a PinFlow, answering its data source queries and
 * handling its button events. In init it registers itself as both the view's data source and its
 * delegate. pinFlow starts as a new PinFlow and must be replaced before the view reads from it if
 * other values are needed.
 */
package app.quanonex.church.main.giving.pin.confirmation

import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.PinConfirmationMode
import app.quanonex.church.model.PinFlow
import app.quanonex.church.model.PinMode
import app.quanonex.church.repository.SessionRepository

class PinConfirmationController(
    private val view: PinConfirmationView,
    sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository),

    PinConfirmationView.DataSource,
    PinConfirmationView.Delegate
{

    // region properties
    var pinFlow = PinFlow()
    // endregion

    // region init
    init {
        view.dataSource = this
        view.delegate = this
    }
    // endregion

    // region override dataSource
    override fun closeAfterConfirmation() = pinFlow.pinConfirmationMode == PinConfirmationMode.CLOSE

    // This is true only for CHANGE_PIN, so both CREATE_PIN and AUTHORIZE show the "set" title.
    override val isPinChanged get() = pinFlow.pinMode == PinMode.CHANGE_PIN
    // endregion

    // region override delegate
    override fun onBackButtonClicked() = Unit

    override fun onContinueButtonClicked() {
        // The flow alone decides where Continue leads and which transition is used.
        view.navigateTo(pinFlow.page, pinFlow.useModalPopTransition)
    }
    // endregion

}
