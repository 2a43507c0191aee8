/*
 * Shows the IBAN entry screen. On creation it titles the toolbar with the fundraiser's name, seeds
 * the IBAN field from the data source, and forwards edits, continue taps and back navigation to
 * the delegate. updateUI pushes the bank list into the field and enables the continue button only
 * when the data source allows it, optionally animating the change. Navigation requests from the
 * controller either finish this activity or start the money transfer activity.
 */
package app.quanonex.church.main.giving.directdebit.iban

import android.view.MenuItem
import android.view.View

import com.google.android.material.floatingactionbutton.FloatingActionButton

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.mvc.BaseActivity
import app.quanonex.church.common.ui.iban.IbanTextField
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PopActivityTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.giving.moneytransfer.MoneyTransferViewImpl
import app.quanonex.church.model.Bank
import app.quanonex.church.model.Fundraiser

// Activity implementation for the view that enters an IBAN
class EnterIbanViewImpl : DonkeyBaseActivity(R.layout.view_enter_iban), EnterIbanView {

    // Convenience getters
    private val banks: List<Bank>
        get() = dataSource.banks()

    private val canContinue: Boolean
        get() = dataSource.canContinue()

    private val fundraiser: Fundraiser?
        get() = dataSource.fundraiser()

    private val iban: String
        get() = dataSource.iban()

    // Properties
    override lateinit var dataSource: EnterIbanView.DataSource
    /**
     * Both are lateinit. The getters above read dataSource, so it must be assigned before
     * onCreate, or access throws UninitializedPropertyAccessException.
     */
    override lateinit var delegate: EnterIbanView.Delegate

    // MVC
    override fun onCreate() {
        super.onCreate()

        // Set up the view
        initialiseToolbar(
            R.drawable.ic_arrow_back,
            fundraiser?.name.orEmpty()
        )

        // Catch the text input
        findViewById<IbanTextField>(R.id.enterIbanTextField).run {
            // The field is seeded before the listener is attached, so the initial value is not
            // reported back to the delegate as an edit.
            this.iban = this@EnterIbanViewImpl.iban
            onTextChangedListener = { delegate.onIbanChanged(it) }
            focus()
        }
        findViewById<FloatingActionButton>(R.id.enterIbanContinueButton).run {
            setOnClickListener { delegate.onContinueButtonClicked() }
        }

        updateUI(animate = false)
    }

    override fun updateUI(animate: Boolean) {
        if (animate) {
            ParallelAutoTransition().run {
                // Excluding the text field leaves it out of the animated layout changes.
                excludeTarget(findViewById<IbanTextField>(R.id.enterIbanTextField), true)
                this@EnterIbanViewImpl.beginDelayedTransition(this)
            }
        }

        // Update dynamic views
        findViewById<IbanTextField>(R.id.enterIbanTextField).banks = banks
        findViewById<FloatingActionButton>(R.id.enterIbanContinueButton).run {
            isEnabled = canContinue
        }
    }

    // View
    override fun getSnackBarAnchor(): View {
        return findViewById<FloatingActionButton>(R.id.enterIbanContinueButton)
    }

    override fun navigateBack() {
        finish(PopActivityTransition)
    }

    override fun navigateToMoneyTransferPage(controllerPreparationHandler: (controller: Any) -> Unit) {
        startActivity(
            MoneyTransferViewImpl::class,
            controllerPreparationHandler,
            PushActivityTransition
        )
    }

    // Base methods
    override fun onBackPressed() {
        // Back goes through the delegate, which calls navigateBack and finishes with the pop
        // transition instead of the default back handling.
        delegate.onBackButtonClicked()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's home item follows the same back path. The super call below still runs
            // for every item, and its result is returned.
            delegate.onBackButtonClicked()
        }
        return super.onOptionsItemSelected(item)
    }
}
