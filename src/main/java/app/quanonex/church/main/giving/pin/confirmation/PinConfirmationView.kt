package app.quanonex.church.main.giving.pin.confirmation

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.Page

/**
 * The confirmation screen shown after a pin is set or changed.
 */
interface PinConfirmationView: DonkeyView {

    // region properties
    var dataSource: DataSource

    var delegate: Delegate
    // endregion

    // region data source
    interface DataSource {

        /**
         * When true, the button reads "close" instead of "proceed".
         */
        fun closeAfterConfirmation(): Boolean

        val isPinChanged: Boolean

    }
    // endregion

    // region delegate
    interface Delegate {

        fun onBackButtonClicked()

        fun onContinueButtonClicked()

    }
    // endregion

    // region functions
    fun navigateTo(page: Page, useModalPopTransition: Boolean)
    // endregion

}
