/*
 * Contract between the email page and its controller. The page pulls state through DataSource and
 * pushes user events through Delegate. Each navigation method passes the next page's controller,
 * typed as Any, to the options callback so the caller can configure it.
 */
package app.quanonex.church.signin.enteremail

import app.quanonex.church.donkey.DonkeyView

interface EnterEmailView: DonkeyView {

    interface DataSource {
        fun canContinue(): Boolean

        fun isLoading(): Boolean

        fun isUnknownEmailAddress(): Boolean

        fun isValidEmailAddress(): Boolean

        fun isValidHostname(): Boolean
    }

    interface Delegate {
        fun onBackButtonClicked()

        fun onContinueButtonClicked()

        fun onEmailAddressChanged(emailAddress: String)
    }

    var dataSource: DataSource

    var delegate: Delegate

    fun navigateBack(): Unit

    fun navigateToChoosePasswordPage(options: (controller: Any) -> Unit): Unit

    fun navigateToConfirmAccountPage(options: (controller: Any) -> Unit): Unit

    fun navigateToEnterPasswordPage(options: (controller: Any) -> Unit): Unit
}
