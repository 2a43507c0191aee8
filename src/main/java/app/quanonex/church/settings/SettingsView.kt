/*
 * Defines the contract between the settings screen and its controller. The view pulls visibility
 * flags through DataSource, reports taps through Delegate, and exposes the navigation calls the
 * controller makes in response.
 */
package app.quanonex.church.settings

import app.quanonex.church.donkey.DonkeyView

interface SettingsView : DonkeyView {

    interface Delegate {

        fun onBackButtonClicked()

        fun onInformationButtonClicked()

        fun onMyAccountButtonClicked()

        fun onNotificationSettingsButtonClicked()

        fun onPaymentSettingsButtonClicked()
    }

    interface DataSource {

        fun canSeeNotificationSettings(): Boolean

        fun canSeePaymentSettings(): Boolean
    }

    var dataSource: DataSource

    var delegate: Delegate

    fun navigateBack()

    fun navigateToInformationPage()

    fun navigateToMyAccountPage()

    fun navigateToNotificationSettingsPage()

    fun navigateToPaymentSettingsPage()
}
