/*
 * Contract for a PIN entry screen: it reads its state from a DataSource, reports user input to a
 * Delegate, and carries out navigation.
 */
package app.quanonex.church.main.giving.pin

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.PinDescriptionType
import app.quanonex.church.model.PinMode

interface PinView : DonkeyView {

    interface DataSource {
        fun isModal(): Boolean
        fun pin(): String?
        fun pinDescriptionType(): PinDescriptionType
        fun pinMode(): PinMode
        fun pinSize(): Int
    }

    interface Delegate {
        fun onBackButtonClicked()
        fun onForgotPinButtonClicked()
        fun onPinChanged(pin: String?)
    }

    var dataSource: DataSource
    var delegate: Delegate

    fun navigateBack()
    /**
     * configure receives the next page's controller untyped; PinController casts it, so the page
     * must supply the matching controller type.
     */
    fun navigateToForgotPinPage(configure: (controller: Any) -> Unit)
    fun navigateToMainPage()
    fun navigateToRepeatPinPage(configure: (controller: Any) -> Unit)

}
