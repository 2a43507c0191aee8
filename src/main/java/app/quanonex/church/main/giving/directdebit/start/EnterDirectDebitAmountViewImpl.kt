/*
 * Runs the screen where a user types a direct debit amount with an on-screen numeric keyboard. It
 * reads its values from `dataSource` and reports user actions to `delegate`, which chooses the
 * next page and asks for refreshes through `updateUI`. `delegate` and `dataSource` must both be
 * assigned before `onCreate`, which reads from them at once. Each edit is checked by `dataSource`,
 * written back into the field, parsed with the shared `DecimalFormat` and passed to `delegate`.
 * Layout observers keep the description text indented so it starts just after the amount field.
 */
package app.quanonex.church.main.giving.directdebit.start

import android.os.Build
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.marginStart
import androidx.core.widget.NestedScrollView

import app.quanonex.church.R
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.addViewTreeObserver
import app.quanonex.church.common.extension.android.contentView
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.android.addOnLayoutChangeObserver
import app.quanonex.church.common.extension.core.formatWithDigits
import app.quanonex.church.common.extension.core.toFloat
import app.quanonex.church.common.extension.widget.canScroll
import app.quanonex.church.common.extension.widget.setLeadingMargin
import app.quanonex.church.common.ui.BetterEditText
import app.quanonex.church.common.ui.NumericKeyboard
import app.quanonex.church.common.ui.RoundedCornersView
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.giving.directdebit.iban.EnterIbanViewImpl
import app.quanonex.church.main.giving.information.GivingInformationViewImpl
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.model.hasDirectDebitWithoutEndDate

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView

import java.text.DecimalFormat

class EnterDirectDebitAmountViewImpl : DonkeyBaseActivity(R.layout.view_enter_direct_debit_amount), EnterDirectDebitAmountView {
    // Properties
    override lateinit var delegate: EnterDirectDebitAmountView.Delegate
    /**
     * Both are `lateinit`, so reading either one before it is assigned throws
     * `UninitializedPropertyAccessException`.
     */
    override lateinit var dataSource: EnterDirectDebitAmountView.DataSource

    // Computed properties
    private val amountAsString: String get() = dataSource.amountAsString()
    /**
     * These getters call `dataSource` on every read and cache nothing, so `updateUI` always shows
     * the data source's current values.
     */
    private val canContinue: Boolean get() = dataSource.canContinue()
    private val decimalFormat: DecimalFormat get() = dataSource.decimalFormat()
    private val decimalSeparator: Char get() = dataSource.decimalSeparator()
    private val fundraiser: Fundraiser? get() = dataSource.fundraiser()
    /**
     * Gives false when there is no fundraiser, and otherwise the fundraiser's own flag.
     */
    private val hasDirectDebitWithoutEndDate: Boolean get() {
        fundraiser?.let {
            return it.hasDirectDebitWithoutEndDate
        }
        return false
    }
    private val numberOfTerms: Int get() = dataSource.numberOfTerms()
    private val totalAmountAsString: String get() = dataSource.totalAmountAsString()

    // Functions
    private fun updateAfterAmountTextViewLeadingMargin() {
        // Posted to the UI thread because both the layout-change observer and the view-tree
        // observer call this.
        onUiThread {
            // Indent the description so it starts right after the end of the amount field
            val marginLeft: Int = findViewById<BetterEditText>(R.id.enterDirectDebitAmountTextField).right - findViewById<BetterEditText>(R.id.enterDirectDebitAmountTextField).marginStart - findViewById<MaterialTextView>(R.id.descriptionAfterAmountTextView).marginStart + dp(8)
            // The margin is the field's right edge minus the field's start margin, minus the
            // description's start margin, plus 8dp. For example, with a right edge of 300, margins
            // of 16 and 16, and 8dp equal to 8 px, the result is 300 - 16 - 16 + 8 = 276 px.
            findViewById<MaterialTextView>(R.id.descriptionAfterAmountTextView).setLeadingMargin(getString(R.string.fundraiser_after_amount_text), marginLeft)
        }
    }

    override fun navigateBack() {
        finish(ModalPopActivityTransition)
    }

    override fun navigateToEnterIbanPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(EnterIbanViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToGivingInformationPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(GivingInformationViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    /**
     * Sends the back press to the delegate instead of calling super, so the activity only closes
     * if the delegate calls `navigateBack`.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()
        // With no fundraiser, the toolbar title is an empty string.
        initialiseToolbar(R.drawable.ic_close, fundraiser?.name.orEmpty())
        findViewById<NumericKeyboard>(R.id.enterDirectDebitAmountNumericKeyboard).editText = findViewById<BetterEditText>(R.id.enterDirectDebitAmountTextField)
        // The keyboard uses the data source's separator, so typed decimals match the
        // `decimalFormat` used when the text is parsed at each change.
        findViewById<NumericKeyboard>(R.id.enterDirectDebitAmountNumericKeyboard).decimalSeparator = decimalSeparator
        // Elevation is 8dp on Android P and later, and 4dp on older versions.
        findViewById<RoundedCornersView>(R.id.enterDirectDebitAmountContainer).setElevation(dp(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { 8f } else { 4f }))
        findViewById<BetterEditText>(R.id.enterDirectDebitAmountTextField).setHint(0f.formatWithDigits(2))
        // The starting amount is set before the text-changed listener is assigned, so it does not
        // cause an `onAmountChanged` call.
        findViewById<BetterEditText>(R.id.enterDirectDebitAmountTextField).setText(amountAsString)
        findViewById<BetterEditText>(R.id.enterDirectDebitAmountTextField).onEditorActionListener = { _, _ ->
            delegate.onContinueButtonClicked()
        }
        // Each change is replaced with the data source's validated text, and the parsed float of
        // that text goes to the delegate.
        findViewById<BetterEditText>(R.id.enterDirectDebitAmountTextField).onTextChangedListener = {
            val validatedAmount = dataSource.validateAmountInput(it)
            findViewById<BetterEditText>(R.id.enterDirectDebitAmountTextField).setText(validatedAmount)
            delegate.onAmountChanged(validatedAmount.toFloat(decimalFormat))
        }
        // Recomputes the indent when the field's bounds change, for example when it widens as more
        // digits are typed.
        findViewById<BetterEditText>(R.id.enterDirectDebitAmountTextField).addOnLayoutChangeObserver { updateAfterAmountTextViewLeadingMargin() }
        findViewById<BetterEditText>(R.id.enterDirectDebitAmountTextField).requestFocus()
        findViewById<FloatingActionButton>(R.id.enterDirectDebitAmountContinueButton).setOnClickListener { delegate.onContinueButtonClicked() }
        // On each view-tree callback, keys shrink to 60dp when the scroll view can scroll, meaning
        // the content does not fit on screen.
        contentView.addViewTreeObserver {
            if (findViewById<NestedScrollView>(R.id.enterDirectDebitAmountNestedScrollView).canScroll) {
                findViewById<NumericKeyboard>(R.id.enterDirectDebitAmountNumericKeyboard).keyHeight = dp(60)
            }
            updateAfterAmountTextViewLeadingMargin()
        }
        // The first render is not animated so the screen appears already laid out.
        updateUI(animated = false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_enter_direct_debit_amount, menu)
        return true
    }

    /**
     * Home and the info item both go to the delegate, and the base class result is still returned
     * for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                delegate.onBackButtonClicked()
            }
            R.id.enterDirectDebitAmountInfoMenuItem -> {
                delegate.onInfoButtonClicked()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Switches between the no-end-date text and the terms/total block, fills in the terms and
     * total, and enables continue only when the data source allows it.
     */
    override fun updateUI(animated: Boolean) {
        if (animated) {
            val transition = ParallelAutoTransition()
            // The amount field is left out of the transition so the text being typed is not
            // animated.
            transition.excludeTarget(findViewById<BetterEditText>(R.id.enterDirectDebitAmountTextField), true)
            beginDelayedTransition(transition)
        }
        // Description
        if (hasDirectDebitWithoutEndDate) {
            findViewById<MaterialTextView>(R.id.enterDirectDebitAmountNoEndDateTextView).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.enterDirectDebitAmountWithEndDateContainer).visibility = View.GONE
        } else {
            findViewById<MaterialTextView>(R.id.enterDirectDebitAmountNoEndDateTextView).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.enterDirectDebitAmountWithEndDateContainer).visibility = View.VISIBLE
        }
        // Terms and total are updated even when their container is hidden.
        findViewById<MaterialTextView>(R.id.enterDirectDebitAmountNumberOfTermsTextView).text = numberOfTerms.toString()
        findViewById<MaterialTextView>(R.id.enterDirectDebitAmountTotalAmountTextView).text = totalAmountAsString
        // Buttons
        findViewById<FloatingActionButton>(R.id.enterDirectDebitAmountContinueButton).isEnabled = canContinue
    }
}
