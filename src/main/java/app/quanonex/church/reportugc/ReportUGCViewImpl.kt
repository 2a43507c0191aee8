/*
 * Activity for the report screen that keeps no state of its own: every updateUI reads canContinue,
 * reportType, loading and success fresh from dataSource. Text changes, back presses and menu taps
 * all go to delegate. The send menu item is captured when the options menu is built, so updateUI
 * can enable or hide it. Both lateinit properties must be assigned before onCreate, which reads
 * delegate.
 */
package app.quanonex.church.reportugc

import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.ui.TextField
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.donkey.DonkeyBaseActivity

class ReportUGCViewImpl : DonkeyBaseActivity(R.layout.view_report_ugc), ReportUGCView {

    /**
     * This is null until onCreateOptionsMenu runs, so updateUI uses safe calls on it and is called
     * again once the item exists.
     */
    private var sendUGCReportMenuItem: MenuItem? = null

    override lateinit var dataSource: ReportUGCView.DataSource
    override lateinit var delegate: ReportUGCView.Delegate

    private val canContinue: Boolean
        get() = dataSource.canContinue()

    private val reportType: ReportUGCView.ReportType
        get() = dataSource.reportType()

    private val isLoading: Boolean
        get() = dataSource.isLoading()

    private val isSuccessfullySend: Boolean
        get() = dataSource.isSuccessfullySend()

    override fun navigateBack() {
        finish(transition = ModalPopActivityTransition)
    }

    /**
     * Back is routed to the delegate instead of finishing here; in the controller that calls
     * navigateBack, which ends the activity with the modal pop transition.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()

        initialiseToolbar(R.drawable.ic_close, getString(R.string.report))

        // Every edit goes straight to the delegate, so the reason and the enabled state of send
        // follow each keystroke.
        findViewById<TextField>(R.id.reportUGCTextField).onTextChangedListener = delegate::onReasonChanged

        findViewById<TextField>(R.id.reportUGCTextField).requestFocus()

        updateUI(animated = false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menuInflater.inflate(R.menu.menu_report_ugc, menu)
        sendUGCReportMenuItem = menu.findItem(R.id.sendUGCReportMenuItem)

        updateUI(animated = false)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> delegate.onBackButtonClicked()
            R.id.sendUGCReportMenuItem -> {
                // The keyboard is hidden before the send call is handed to the delegate.
                findViewById<TextField>(R.id.reportUGCTextField).hideKeyboard()
                delegate.onSendButtonClicked()
            }
        }

        // The screen is refreshed after any item is handled, including home and unknown items,
        // before the framework's default handling runs.
        updateUI(animated = false)
        return super.onOptionsItemSelected(item)
    }

    override fun updateUI(animated: Boolean) {
        sendUGCReportMenuItem?.isEnabled = canContinue
        // With a blank reason, send stays visible but disabled. It disappears while loading and
        // after a successful send.
        sendUGCReportMenuItem?.isVisible = !isLoading && !isSuccessfullySend

        if (animated) {
            beginDelayedTransition(ParallelAutoTransition())
        }

        findViewById<TextView>(R.id.reportUGCTextView).text = getString(
            if (this.isSuccessfullySend) {
                R.string.ugc_report_confirmation_message
            } else if (this.reportType == ReportUGCView.ReportType.USER) {
                R.string.ugc_report_user_question
            } else {
                R.string.ugc_report_post_question
            }
        )

        // For example, loading true shows only the progress bar. Loading false with success true
        // shows the confirmation text and hides the field. Loading false with success false shows
        // the question and the field.
        findViewById<TextView>(R.id.reportUGCTextView).visibility = if (!this.isLoading) View.VISIBLE else View.GONE
        findViewById<TextField>(R.id.reportUGCTextField).visibility = if (!this.isLoading && !this.isSuccessfullySend) View.VISIBLE else View.GONE
        findViewById<ProgressBar>(R.id.ugcReportActivityIndicator).visibility = if (this.isLoading) View.VISIBLE else View.GONE
    }

}
