/*
 * An activity screen where the user enters an amount for an iDEAL transaction, picks a bank and
 * continues. It renders state pulled on demand from dataSource and forwards user actions to
 * delegate. Both are lateinit and are read inside onCreate, so they must be assigned before it
 * runs. onCreate wires the numeric keyboard to the amount field, installs the listeners and ends
 * with updateUI(false). Layout observers keep the text after the amount indented next to the
 * amount field's right edge.
 */
package app.quanonex.church.main.giving.ideal.start

import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isGone
import androidx.core.widget.NestedScrollView
import app.quanonex.church.R
import app.quanonex.church.common.extension.android.addOnLayoutChangeObserver
import app.quanonex.church.common.extension.android.addViewTreeObserver
import app.quanonex.church.common.extension.android.contentView
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.dp
import app.quanonex.church.common.extension.android.onUiThread
import app.quanonex.church.common.extension.core.formatAsCurrency
import app.quanonex.church.common.extension.core.formatWithDigits
import app.quanonex.church.common.extension.core.toFloat
import app.quanonex.church.common.extension.widget.canScroll
import app.quanonex.church.common.extension.widget.setLeadingMargin
import app.quanonex.church.common.ui.BetterEditText
import app.quanonex.church.common.ui.NumericKeyboard
import app.quanonex.church.common.ui.transition.ModalPopActivityTransition
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.common.ui.transition.PushActivityTransition
import app.quanonex.church.donkey.DonkeyBaseActivity
import app.quanonex.church.main.giving.ideal.selectbank.SelectBankViewImpl
import app.quanonex.church.main.giving.information.GivingInformationViewImpl
import app.quanonex.church.model.Bank
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.model.hasSupportForDirectDebit
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import java.text.DecimalFormat
import androidx.core.view.MarginLayoutParamsCompat

class StartIdealTransactionViewImpl : DonkeyBaseActivity(R.layout.view_start_ideal_transaction), StartIdealTransactionView {

    override lateinit var delegate: StartIdealTransactionView.Delegate
    override lateinit var dataSource: StartIdealTransactionView.DataSource

    /**
     * None of these getters caches anything. Each read queries dataSource again, so updateUI
     * always shows the data source's current answers.
     */
    private val amountAsString: String get() = dataSource.amountAsString()
    private val canContinue: Boolean get() = dataSource.canContinue()
    private val decimalFormat: DecimalFormat get() = dataSource.decimalFormat()
    private val decimalSeparator: Char get() = dataSource.decimalSeparator()
    private val isLoading: Boolean get() = dataSource.isLoading()
    private val fundraiser: Fundraiser? get() = dataSource.fundraiser()
    private val hasFundraiser: Boolean get() = fundraiser != null
    /**
     * Yields false when there is no fundraiser, and true only when a fundraiser exists and its
     * direct-debit flag is true.
     */
    private val hasSupportForDirectDebit: Boolean get() = fundraiser?.hasSupportForDirectDebit == true
    private val selectedBank: Bank? get() = dataSource.selectedBank()
    /**
     * Wording depends only on whether a fundraiser exists. It is the text laid out with a leading
     * margin in updateAfterAmountTextViewLeadingMargin.
     */
    private val textAfterAmount get() = getString(
        if (hasFundraiser) R.string.fundraiser_after_amount_text
        else R.string.wallet_add_money_after_amount_text
    )
    private val transactionCosts: Float get() = dataSource.transactionCosts()

    /**
     * Snackbars are anchored to the continue button.
     */
    override fun getSnackBarAnchor(): View? = findViewById<FloatingActionButton>(R.id.continueButton)

    override fun navigateBack() {
        finish(ModalPopActivityTransition)
    }

    override fun navigateToGivingInformationPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(GivingInformationViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    override fun navigateToSelectBankPage(controllerPreparationHandler: (Any) -> Unit) {
        startActivity(SelectBankViewImpl::class, controllerPreparationHandler, PushActivityTransition)
    }

    @Suppress("Deprecation")
    override fun onBackPressed() {
        // System back does not finish the activity here; the delegate decides, and navigateBack is
        // what closes with the modal pop transition.
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        super.onCreate()
        val imageId = R.drawable.ic_close
        // Without a fundraiser the toolbar shows the balance title instead of a fundraiser name.
        val title = fundraiser?.name ?: getString(R.string.your_balance)
        initialiseToolbar(imageId, title)
        // Three cases: a fundraiser with direct-debit support gets the "once" text, a fundraiser
        // without it gets the plain fundraiser text, and no fundraiser gets the wallet text.
        findViewById<MaterialTextView>(R.id.descriptionBeforeAmountTextView).text = getString(
            if (hasFundraiser && hasSupportForDirectDebit) R.string.fundraiser_before_amount_text_once
            else if (hasFundraiser) R.string.fundraiser_before_amount_text
            else R.string.wallet_add_money_before_amount_text
        )
        // The on-screen keyboard types into the amount field, using the data source's separator so
        // keyed input matches the format used when parsing.
        findViewById<NumericKeyboard>(R.id.startIdealTransactionNumericKeyboard).editText = findViewById(R.id.amountTextField)
        findViewById<NumericKeyboard>(R.id.startIdealTransactionNumericKeyboard).decimalSeparator = decimalSeparator
        // The hint is zero formatted with two digits.
        findViewById<BetterEditText>(R.id.amountTextField).hint = 0.0f.formatWithDigits(2)
        findViewById<BetterEditText>(R.id.amountTextField).setText(amountAsString)
        findViewById<BetterEditText>(R.id.amountTextField).onEditorActionListener = { _, _ ->
            delegate.onContinueButtonClicked()
        }
        // Every change is first sanitized by the data source and written back to the field. The
        // sanitized text is then parsed with decimalFormat, and the resulting float is passed to
        // the delegate.
        findViewById<BetterEditText>(R.id.amountTextField).onTextChangedListener = { newText ->
            val sanitizedText = dataSource.validateAmountInput(newText)
            findViewById<BetterEditText>(R.id.amountTextField).setText(sanitizedText)
            delegate.onAmountChanged(sanitizedText.toFloat(decimalFormat))
        }
        // The field's width changes as digits are typed, which moves its right edge, so the indent
        // of the following text must be recomputed.
        findViewById<BetterEditText>(R.id.amountTextField).addOnLayoutChangeObserver {
            updateAfterAmountTextViewLeadingMargin()
        }
        findViewById<BetterEditText>(R.id.amountTextField).requestFocus()
        findViewById<MaterialTextView>(R.id.transactionCostsTextView).text = getString(
            R.string.transaction_costs_amount,
            transactionCosts.formatAsCurrency()
        )
        findViewById<ConstraintLayout>(R.id.selectBankButton).setOnClickListener {
            delegate.onSelectBankButtonClicked()
        }
        findViewById<FloatingActionButton>(R.id.continueButton).setOnClickListener {
            delegate.onContinueButtonClicked()
        }
        // Runs on view tree changes. When the scroll view can scroll, the content does not fit, so
        // keys are shrunk to 60dp; the indent is refreshed either way.
        contentView.addViewTreeObserver {
            if (findViewById<NestedScrollView>(R.id.startIdealTransactionNestedScrollView).canScroll) {
                findViewById<NumericKeyboard>(R.id.startIdealTransactionNumericKeyboard).keyHeight = dp(60)
            }
            updateAfterAmountTextViewLeadingMargin()
        }
        // First render is not animated.
        updateUI(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_start_ideal_transaction, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The toolbar home (close icon) takes the same delegate path as the system back
            // button.
            android.R.id.home -> delegate.onBackButtonClicked()
            R.id.startIdealTransactionInfoMenuItem -> delegate.onInformationButtonClicked()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun updateUI(animate: Boolean) {
        // The amount field is excluded from the transition so its text edits are not animated
        // along with the other changes.
        if (animate) ParallelAutoTransition().excludeTarget(findViewById<BetterEditText>(R.id.amountTextField), true).apply {
            beginDelayedTransition(this)
        }
        findViewById<MaterialTextView>(R.id.selectedBankNameTextView).text = selectedBank?.name
        // The spinner is visible only while loading.
        findViewById<ProgressBar>(R.id.startIdealTransactionActivityIndicator).isGone = !isLoading
        // Continue stays disabled during loading even when the amount would otherwise allow it.
        findViewById<FloatingActionButton>(R.id.continueButton).isEnabled = canContinue && !isLoading
    }

    // Indents the first line of the text after the amount so that it starts next to the amount field.
    private fun updateAfterAmountTextViewLeadingMargin() = onUiThread {
        val amountTextRight = findViewById<BetterEditText>(R.id.amountTextField).right
        val amountTextLayoutParams = findViewById<BetterEditText>(R.id.amountTextField).layoutParams
        val amountTextMargin = if (amountTextLayoutParams is ViewGroup.MarginLayoutParams) MarginLayoutParamsCompat.getMarginStart(amountTextLayoutParams) else 0
        val textLayoutParams = findViewById<MaterialTextView>(R.id.descriptionAfterAmountTextView).layoutParams
        val textMargin = if (textLayoutParams is ViewGroup.MarginLayoutParams) MarginLayoutParamsCompat.getMarginStart(textLayoutParams) else 0
        // The field's right edge is in parent coordinates and includes its own start margin. The
        // leading margin is measured from the text view's start, so both start margins are
        // removed. Example: right 300px with margins 24 and 24 gives an offset of 252px, plus 8dp
        // of spacing.
        val textOffset = amountTextRight - amountTextMargin - textMargin
        findViewById<MaterialTextView>(R.id.descriptionAfterAmountTextView).setLeadingMargin(textAfterAmount, dp(8) + textOffset)
    }

}
