/*
 * Contract between the report screen and its controller: the screen reads its state through
 * DataSource, forwards user actions through Delegate, and is closed through navigateBack.
 */
package app.quanonex.church.reportugc

import app.quanonex.church.donkey.DonkeyView

interface ReportUGCView : DonkeyView {

    interface DataSource {
        fun canContinue(): Boolean
        fun reportType(): ReportType
        fun isLoading(): Boolean
        fun isSuccessfullySend(): Boolean
    }

    interface Delegate {
        fun onBackButtonClicked()
        fun onReasonChanged(value: String)
        fun onSendButtonClicked()
    }

    enum class ReportType() {
        USER,
        POST
    }

    var dataSource: DataSource
    var delegate: Delegate
    fun navigateBack()

}
