/*
 * Splits the screen's contract into two parts. The view polls DataSource for the current form
 * state. It sends user input, back presses and finish taps to Delegate. The controller assigns
 * itself to both.
 */
package app.quanonex.church.main.giving.charity.createoredit

import app.quanonex.church.authorizewithpin.AuthorizeWithPinView

interface CreateOrEditCharityView: AuthorizeWithPinView {

    var dataSource: DataSource
    var delegate: Delegate

    interface DataSource {

        fun canFinish(): Boolean
        fun description(): String
        fun isEditing(): Boolean
        fun isLoading(): Boolean
        fun name(): String
    }

    interface Delegate {

        fun onBackButtonClicked()
        fun onDescriptionChanged(description: String)
        fun onFinishButtonClicked()
        fun onNameChanged(name: String)
    }
}
