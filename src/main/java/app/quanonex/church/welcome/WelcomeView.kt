package app.quanonex.church.welcome

import app.quanonex.church.donkey.DonkeyView

interface WelcomeView : DonkeyView {

    /**
     * Has no members; it is kept so the controller can be assigned as the view's dataSource.
     */
    interface DataSource

    interface Delegate {
        /**
         * The continue button has been clicked by user
         */
        fun onContinueButtonClicked()

        /**
         * The terms and conditions link has been clicked by user
         */
        fun onTermsAndConditionsClicked()
    }

    /**
     * Both are assigned by WelcomeController's init block.
     */
    var dataSource: DataSource
    var delegate: Delegate

    /**
     * Navigate the user to the enter email page
     */
    fun navigateToEnterEmailPage()

    /**
     * Navigate the user to the main page
     */
    fun navigateToMainPage()

    /**
     * Navigate to the web page
     *
     * @param controllerPreparationHandler Handler which is called so the web view controller can be prepared before it is navigated to
     */
    fun navigateToWebPage(controllerPreparationHandler: (controller: Any) -> Unit)
}
