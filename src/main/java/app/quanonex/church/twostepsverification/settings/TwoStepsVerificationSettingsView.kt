/*
 * Contract between the settings screen and its controller. The view pulls state from DataSource,
 * forwards taps to Delegate, and performs navigation and the disable confirmation.
 */
package app.quanonex.church.twostepsverification.settings

import app.quanonex.church.donkey.DonkeyView

interface TwoStepsVerificationSettingsView : DonkeyView {
    var dataSource: DataSource
    var delegate: Delegate

    fun navigateBack()
    fun navigateToEnableTwoStepsVerificationPage()
    /**
     * Suspends until the user answers; true means disabling goes ahead.
     */
    suspend fun confirmDisableTwoStepsVerification(): Boolean

    interface DataSource {
        fun isLoading(): Boolean
        fun isTwoStepsVerificationEnabled(): Boolean
        fun phoneNumber(): String
    }

    interface Delegate {
        fun onBackButtonClicked()
        fun onChangeNumberButtonClicked()
        fun onEnableTwoStepsVerificationButtonClicked()
        fun onDisableTwoStepsVerificationButtonClicked()
    }
}
