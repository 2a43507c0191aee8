/*
 * Contract between the enabled-confirmation screen and its controller: the view reports back and
 * continue taps to the delegate and carries out navigation.
 */
package app.quanonex.church.twostepsverification.enabled

import app.quanonex.church.donkey.DonkeyView

interface TwoStepsVerificationEnabledView : DonkeyView {
    var dataSource: DataSource
    var delegate: Delegate

    fun navigateBack()

    interface DataSource

    interface Delegate {
        fun onBackButtonClicked()
        fun onContinueButtonClicked()
    }
}
