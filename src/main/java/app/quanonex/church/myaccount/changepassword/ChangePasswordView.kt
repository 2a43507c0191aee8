/*
 * Defines the contract between the change-password screen and its controller. The view sends user
 * input through Delegate and reads the state it displays through DataSource; both must be assigned
 * before the view uses them.
 */
package app.quanonex.church.myaccount.changepassword

import app.quanonex.church.donkey.DonkeyView
import app.quanonex.church.model.PasswordValidationError

interface ChangePasswordView : DonkeyView {

    interface Delegate {

        fun onBackButtonClicked()
        fun onCurrentPasswordChanged(password: String)
        fun onFinishButtonClicked()
        fun onNewPasswordChanged(password: String)
        fun onRepeatPasswordChanged(password: String)
    }

    interface DataSource {

        fun canFinish(): Boolean
        fun hasEqualPasswords(): Boolean
        fun isLoading(): Boolean
        fun passwordValidationError(): PasswordValidationError
    }

    fun navigateBack()

    var dataSource: DataSource
    var delegate: Delegate
}
