/*
 * An activity that draws the amount screen and passes all input and navigation decisions to its
 * controller. On creation it attaches the numeric keyboard to the amount field and sends each text
 * change through the data source for validation. It then writes the validated text back and
 * reports the parsed value. The confirm button is enabled from canConfirm on each updateUI. Back
 * presses and toolbar items go through the delegate rather than finishing directly.
 */
package app.quanonex.church.main.giving.charity.amount

import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.core.widget.NestedScrollView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.doOnLayout
import app.quanonex.church.common.extension.android.hideKeyboard
import app.quanonex.church.common.extension.core.formatWithDigits
import app.quanonex.church.common.extension.core.toFloat
import app.quanonex.church.common.extension.widget.canScroll
import app.quanonex.church.common.ui.BetterEditText
import app.quanonex.church.common.ui.NumericKeyboard
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.giving.charity.detail.CharityDetailViewImpl
import app.quanonex.church.model.Charity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import java.text.DecimalFormat

class CharityAmountViewImpl : DonkeyBaseActivity(R.layout.view_charity_amount), CharityAmountView {

    // DataSource
    override lateinit var dataSource: CharityAmountView.DataSource

    // Delegate
    override lateinit var delegate: CharityAmountView.Delegate

    // Computed variables
    private val amountAsString: String
        get() = dataSource.amountAsString()

    /**
     * These getters query the data source on each access, so they reflect current controller state
     * and need dataSource set before onCreate reads them.
     */
    private val canConfirm: Boolean
        get() = dataSource.canConfirm()

    private val charity: Charity
        get() = dataSource.charity()

    private val decimalFormat: DecimalFormat
        get() = dataSource.decimalFormat()

    private val decimalSeparator: Char
        get() = dataSource.decimalSeparator()

    // DonkeyView
    override fun getSnackBarAnchor(): View? = findViewById<MaterialButton>(R.id.confirmButton)

    // Navigation
    override fun navigateBack() {
        hideKeyboard()
        finish(transition = ModalPopActivityTransition)
    }

    override fun navigateToCharityDetailPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(
            activityClass = CharityDetailViewImpl::class,
            controllerPreparationHandler = controllerPreparationHandler,
            transition = PushActivityTransition
        )
    }

    // Lifecycle
    override fun onBackPressed() {
        // The default back handling is not called; the controller's onBackButtonClicked decides
        // how to leave.
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()
        // Reads charity from the data source, so the controller's charity must be assigned before
        // this activity is created.
        initialiseToolbar(R.drawable.ic_close, charity.getName(resources))
        findViewById<NumericKeyboard>(R.id.charityAmountNumericKeyboard).editText = findViewById(R.id.amountTextField)
        // The keyboard uses the validator's separator so typed decimals match what validation and
        // parsing expect.
        findViewById<NumericKeyboard>(R.id.charityAmountNumericKeyboard).decimalSeparator = decimalSeparator
        findViewById<BetterEditText>(R.id.amountTextField).apply {
            setHint(0f.formatWithDigits(2))
            setText(amountAsString)
            // The validated text, not the raw input, is both displayed and parsed with the
            // validator's DecimalFormat, so the stored amount matches what the field shows.
            onTextChangedListener = { textChangedTo ->
                val validatedAmountInput = dataSource.validateAmountInput(textChangedTo)
                this@CharityAmountViewImpl.findViewById<BetterEditText>(R.id.amountTextField).setText(validatedAmountInput)
                delegate.onAmountChanged(amount = validatedAmountInput.toFloat(decimalFormat))
            }
            requestFocus()
        }
        findViewById<MaterialButton>(R.id.confirmButton).setOnClickListener {
            delegate.onConfirmButtonClicked()
        }
        // Runs after layout, once heights are known: if the content overflows the scroll view, the
        // keypad keys are set to 60 dp each.
        doOnLayout {
            if (findViewById<NestedScrollView>(R.id.charityAmountNestedScrollView).canScroll) {
                findViewById<NumericKeyboard>(R.id.charityAmountNumericKeyboard).keyHeight = dp(60)
            }
        }
        // The first render sets the confirm button state without a transition.
        updateUI(animationEnabled = false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.charity_amount, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Both the close icon and the info item are sent to the delegate, and the super call
            // still runs for every item.
            android.R.id.home -> delegate.onBackButtonClicked()
            R.id.charityInfoMenuItem -> delegate.onInformationButtonClicked()
        }
        return super.onOptionsItemSelected(item)
    }

    // Updater
    override fun updateUI(animationEnabled: Boolean) {
        if (animationEnabled) {
            // The amount field and the description after it are excluded so their text changes
            // appear at once instead of animating.
            beginDelayedTransition(
                ParallelAutoTransition()
                    .excludeTarget(findViewById<BetterEditText>(R.id.amountTextField), true)
                    .excludeTarget(
                        findViewById<MaterialTextView>(R.id.descriptionAfterAmountTextView),
                        true
                    )
            )
        }
        // Only the confirm button depends on controller state here.
        findViewById<MaterialButton>(R.id.confirmButton).isEnabled = canConfirm
    }
}
