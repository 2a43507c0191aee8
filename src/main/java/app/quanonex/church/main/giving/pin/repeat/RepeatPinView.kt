/*
 * Defines the contract between the repeat-PIN screen and its controller: the view pulls the
 * current entry, mode and length from `DataSource`, reports back taps and PIN edits through
 * `Delegate`, and provides its own navigation methods.
 */
package app.quanonex.church.main.giving.pin.repeat

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.PinDescriptionType
import app.quanonex.church.model.PinMode

interface RepeatPinView : DonkeyView {

    // region - DataSource

    interface DataSource {
        fun pin(): String?
        fun pinDescriptionType(): PinDescriptionType
        fun pinMode(): PinMode
        fun pinSize(): Int
    }

    var dataSource: DataSource

    // endregion

    // region - Delegate

    interface Delegate {
        fun onBackButtonClicked()
        fun onPinChanged(pin: String?)
    }

    var delegate: Delegate

    // endregion

    fun navigateBack()
    fun navigateToPinConfirmationPage(controllerPreparationHandler: (Any) -> Unit)
}
