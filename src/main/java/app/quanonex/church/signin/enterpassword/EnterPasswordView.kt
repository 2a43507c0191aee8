/*
 * Declares the contract between the password screen and its controller. The view pulls button and
 * loading state from DataSource and reports taps and text changes to Delegate. The controller
 * drives page changes through the navigation methods.
 */
package app.quanonex.church.signin.enterpassword

import app.quanonex.church.donkey.DonkeyView

interface EnterPasswordView: DonkeyView {

    /**
     * State getters that the view reads; the implementation shown derives them from the typed
     * password and an in-flight flag.
     */
    interface DataSource {

        // -----------------------------------------------------------------------------------------
        // Getters
        // -----------------------------------------------------------------------------------------

        fun canContinue(): Boolean
        fun canSendForgotPasswordEmail(): Boolean
        fun isLoading(): Boolean

    }

    interface Delegate {

        // -----------------------------------------------------------------------------------------
        // Actions
        // -----------------------------------------------------------------------------------------

        fun onBackButtonClicked()
        fun onContinueButtonClicked()
        fun onForgotPasswordButtonClicked()
        /**
         * Receives the whole current text of the field, which the controller stores as it is.
         */
        fun onPasswordChanged(password: String)

    }

    // ---------------------------------------------------------------------------------------------
    // Properties
    // ---------------------------------------------------------------------------------------------

    var dataSource: DataSource
    var delegate: Delegate

    // ---------------------------------------------------------------------------------------------
    // Navigation
    // ---------------------------------------------------------------------------------------------

    fun navigateBack()
    /**
     * configure receives the destination's controller as Any, so the caller can cast it and pass
     * along the data that page needs.
     */
    fun navigateToConfirmTwoStepsVerificationPage(
        configure: (Any) -> Unit
    )
    fun navigateToCreateProfilePage()
    fun navigateToForgotPasswordEmailPage(configure: (Any) -> Unit)
    fun navigateToMainPage()

}
