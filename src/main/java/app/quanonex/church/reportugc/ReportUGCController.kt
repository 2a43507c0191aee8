/*
 * Drives the report screen. In init it registers itself as the view's data source and delegate,
 * and it keeps the reason, loading and success state, calling notifyDataChanged whenever any of
 * them changes. Typing updates the reason, and a reason that is not blank enables sending. Sending
 * runs the repository call in an IO coroutine, with loading set around it, and either marks
 * success or reports the error. postId and userId are set from outside, and a non-null userId
 * makes it a user report.
 */
package app.quanonex.church.reportugc

import app.quanonex.church.common.extension.core.isNotNullOrBlank
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.repository.SessionRepositorySubject
import app.quanonex.church.repository.UGCReportRepository
import kotlinx.coroutines.Dispatchers

class ReportUGCController(
    private val view: ReportUGCView,
    private val ugcReportRepository: UGCReportRepository,
    sessionRepositorySubject: SessionRepositorySubject
) : DonkeyController(view, sessionRepositorySubject), ReportUGCView.DataSource, ReportUGCView.Delegate {

    var postId: String? = null
    var userId: String? = null

    /**
     * This setter, and the success setter, also run on the IO dispatcher when sendUGCReport
     * changes them, so notifyDataChanged can be called off the main thread.
     */
    private var isLoading = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    private var isSuccessfullySend = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    private val canContinue: Boolean
        get() = reason.isNotNullOrBlank()

    private var reason: String? = null
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    private fun sendUGCReport() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // The reason is read once at launch. A null reason returns before loading is set. A
            // blank reason is not checked here; only canContinue guards against it.
            val reason = this@ReportUGCController.reason ?: return@launchWithSupervisorScope
            isLoading = true
            try {
                ugcReportRepository.createUGCReport(reason, postId, userId)
                isSuccessfullySend = true
            } catch (exception: Exception) {
                exception.printStackTrace()
                onErrorOccurred(DonkeyError(exception))
            }
            // This runs after both a success and a caught failure, so loading is always cleared.
            // Once success is true, nothing here sets it back to false.
            isLoading = false
        }
    }

    override fun canContinue(): Boolean {
        return canContinue
    }

    override fun reportType(): ReportUGCView.ReportType {
        // userId wins: if both ids are set, the report is typed USER, and postId matters only when
        // userId is null.
        return if (userId != null) { ReportUGCView.ReportType.USER } else { ReportUGCView.ReportType.POST }
    }

    override fun isLoading(): Boolean {
        return isLoading
    }

    override fun isSuccessfullySend(): Boolean {
        return isSuccessfullySend
    }

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onReasonChanged(value: String) {
        reason = value
    }

    override fun onSendButtonClicked() {
        sendUGCReport()
    }

    init {
        view.dataSource = this
        view.delegate = this
    }

}
