/*
 * Shows the outcome of a wallet top-up or donation payment, read from a deep link and a data
 * source. Every visible part is rebuilt from dataSource on each updateUI call, so dataSource must
 * be set before onCreate runs; a lateinit read before that throws. Clicks, back presses and the
 * toolbar home item are forwarded to delegate, which owns navigation. The visibility rules make
 * exactly one of three states show: the loading container while loading, the failed view when not
 * loading and not succeeded, and the receipt when not loading and succeeded.
 */
package app.quanonex.church.main.giving.moneytransfer

import android.os.Build
import android.view.MenuItem
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import app.quanonex.church.R
import app.quanonex.church.authorizewithpin.AuthorizeWithPinViewImpl
import app.quanonex.church.common.extension.android.beginDelayedTransition
import app.quanonex.church.common.extension.android.color
import app.quanonex.church.common.extension.android.drawable
import app.quanonex.church.common.extension.android.endTransitions
import app.quanonex.church.common.extension.core.formatAsCurrency
import app.quanonex.church.common.extension.datetime.toGivingDirectDebitDateStyleString
import app.quanonex.church.common.ui.transition.ParallelAutoTransition
import app.quanonex.church.model.CharityDonation
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.model.hasDirectDebitWithoutEndDate
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

class MoneyTransferViewImpl :
    AuthorizeWithPinViewImpl(R.layout.view_money_transfer),
    MoneyTransferView {

    // ---- MoneyTransferView ----

    override lateinit var dataSource: MoneyTransferView.DataSource
    override lateinit var delegate: MoneyTransferView.Delegate

    /**
     * Parsed on every read with toFloat, so "amount=12.50" gives 12.5f, a missing intent, URI or
     * parameter gives null, and a non-numeric value throws NumberFormatException.
     */
    override val amountFromBank: Float?
        get() = intent?.data?.getQueryParameter("amount")?.toFloat()

    override val fundraiserId: String?
        get() = intent?.data?.getQueryParameter("fundraiserId")

    /**
     * Snackbars are anchored to the next-step button so they appear above it instead of covering
     * it.
     */
    override fun getSnackBarAnchor(): View? = findViewById<MaterialButton>(R.id.moneyTransferNextStepButton)

    /**
     * Same lookup as amountFromBank but with toInt, so "transactionId=42" gives 42 and a value
     * like "4.2" throws NumberFormatException.
     */
    override val transactionId: Int?
        get() = intent?.data?.getQueryParameter("transactionId")?.toInt()

    /**
     * super is not called, so the system back press never closes the screen by itself; the
     * delegate decides what happens.
     */
    override fun onBackPressed() {
        delegate.onBackButtonClicked()
    }

    override fun onCreate() {
        // The qualified super call runs the AuthorizeWithPinViewImpl onCreate before any view here
        // is looked up or configured.
        super<AuthorizeWithPinViewImpl>.onCreate()
        initialiseToolbar(R.drawable.ic_close)
        // On API 29 (Q) and above the gradient shape is used as the scroll view background; older
        // versions get the receipt background drawable.
        val background = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                R.drawable.shape_gradient_background
            } else {
                R.drawable.ic_giving_receipt_background
            }
            )
        findViewById<NestedScrollView>(R.id.moneyTransferScrollView).background =
            this.drawable(background)

        findViewById<MaterialButton>(R.id.moneyTransferNextStepButton)
            .setOnClickListener { delegate.onNextStepButtonClicked() }

        // The first render skips the transition so the initial state appears at once.
        updateUI(false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home is reported to the delegate but still passed to super, whose result is returned.
        if (item.itemId == android.R.id.home) {
            delegate.onBackButtonClicked()
        }
        return super.onOptionsItemSelected(item)
    }

    // ---- MoneyTransferViewImpl ----

    override fun updateUI(withTransition: Boolean) {
        // Any running transition is ended before a new delayed transition starts, so the changes
        // made by the updaters below animate from the current state.
        if (withTransition) {
            endTransitions()
            beginDelayedTransition(ParallelAutoTransition())
        }
        updateToolbar()
        updateActivityIndicatorView()
        updateFailedView()
        updateReceiptView()
        updateNextStepButton()
    }

    private fun updateToolbar() {
        val toolbarId = R.id.toolbar
        // A fresh close icon is loaded on every update, so the tint below is applied again each
        // time; while loading the icon is removed, leaving no toolbar way to leave.
        findViewById<MaterialToolbar>(toolbarId).navigationIcon =
            if (isLoading) null else ContextCompat.getDrawable(this, R.drawable.ic_close)
        findViewById<MaterialToolbar>(toolbarId)
            .navigationIcon?.setTint(color(R.color.churchSpecificColor))
    }

    private fun updateActivityIndicatorView() {
        findViewById<ConstraintLayout>(R.id.moneyTransferActivityContainer).setVisibility(
            if (isLoading) View.VISIBLE else View.GONE
        )

        // Fundraiser flows always use the singular text; every flow other than the three named
        // ones picks the plural text only for more than one donation, e.g. 2 donations give
        // donations_processing, 1 or 0 give donation_processing.
        findViewById<MaterialTextView>(R.id.moneyTransferActivityTextView).text =
            when (moneyTransferFlow) {
                MoneyTransferView.MoneyTransferFlow.UPDATE_BALANCE ->
                    getString(R.string.wallet_loading_transaction_status)
                MoneyTransferView.MoneyTransferFlow.DONATE_TO_FUNDRAISER_WITH_IDEAL,
                MoneyTransferView.MoneyTransferFlow.DONATE_TO_FUNDRAISER_WITH_DIRECT_DEBIT ->
                    getString(R.string.donation_processing)
                else -> {
                    if (charityDonations.size > 1) {
                        getString(R.string.donations_processing)
                    } else {
                        getString(R.string.donation_processing)
                    }
                }
            }
    }

    private fun updateFailedView() {
        findViewById<MoneyTransferFailedView>(R.id.moneyTransferFailedView).let {
            // Shown only when loading has finished without success, the complement of the receipt
            // view's condition.
            it.setVisibility(
                if (isLoading || isTransactionSucceeded) View.GONE else View.VISIBLE
            )
            // An error takes precedence over the flow-specific failure title; without one, only
            // UPDATE_BALANCE gets the wallet text and every other flow gets donation_failed.
            it.title = if (hasError) {
                getString(R.string.message_something_went_wrong)
            } else {
                if (moneyTransferFlow.isUpdateBalance)
                    getString(R.string.wallet_adding_money_failed)
                else
                    getString(R.string.donation_failed)
            }
            // The status-check message appears only for an error outside the direct debit flow;
            // direct debit errors and failures without an error both show try_again.
            it.description =
                if (hasError &&
                    (moneyTransferFlow != MoneyTransferView.MoneyTransferFlow.DONATE_TO_FUNDRAISER_WITH_DIRECT_DEBIT
                            )
                ) getString(R.string.message_transaction_status_check_failed) else getString(
                    R.string.try_again
                )
            it.image = this.drawable(
                if (hasError) {
                    R.drawable.ic_warning
                } else {
                    R.drawable.ic_broken_heart
                }
            )
        }
    }

    private fun updateNextStepButton() {
        findViewById<MaterialButton>(R.id.moneyTransferNextStepButton).let {
            // INVISIBLE rather than GONE keeps the button's space in the layout while loading, so
            // the screen does not shift when it reappears.
            it.visibility = if (isLoading) View.INVISIBLE else View.VISIBLE
            it.text = getString(
                when (nextStep) {
                    MoneyTransferView.MoneyTransferNextStep.CLOSE -> {
                        if (isTransactionSucceeded) {
                            R.string.donation_money_received_button_title
                        } else {
                            R.string.close
                        }
                    }
                    MoneyTransferView.MoneyTransferNextStep.TRY_AGAIN -> R.string.try_again
                    MoneyTransferView.MoneyTransferNextStep.PROTECT_BALANCE ->
                        R.string.wallet_protect_your_balance
                }
            )
        }
    }

    private fun updateReceiptView() {
        findViewById<MoneyTransferReceiptView>(R.id.moneyTransferReceiptView).let {
            // Visible only after loading has finished with success.
            it.visibility = if (isLoading || !isTransactionSucceeded) View.GONE else View.VISIBLE
            // fundraiserName falls back to an empty string, so the fundraiser titles are still
            // formatted when no fundraiser is loaded.
            it.title = when (moneyTransferFlow) {
                MoneyTransferView.MoneyTransferFlow.UPDATE_BALANCE ->
                    getString(R.string.wallet_added_money_successfully)
                MoneyTransferView.MoneyTransferFlow.DONATE_TO_FUNDRAISER_WITH_IDEAL ->
                    getString(R.string.fundraiser_money_received_title, fundraiserName)
                MoneyTransferView.MoneyTransferFlow.DONATE_TO_FUNDRAISER_WITH_DIRECT_DEBIT ->
                    getString(R.string.recurring_donation_commitment_received, fundraiserName)
                else -> if (charityDonations.size > 1) {
                    getString(R.string.donation_money_received_title_multiple)
                } else {
                    getString(R.string.donation_money_received_title)
                }
            }
            // Only the direct debit flow gets a footnote; other flows clear it with null.
            it.footNote = if (moneyTransferFlow == MoneyTransferView.MoneyTransferFlow.DONATE_TO_FUNDRAISER_WITH_DIRECT_DEBIT) {
                getString(R.string.receive_info_by_email)
            } else
                null
            it.receiptItems = when (moneyTransferFlow) {
                MoneyTransferView.MoneyTransferFlow.UPDATE_BALANCE -> {
                    listOf(
                        ReceiptItem(
                            getString(R.string.amount_added), amount.formatAsCurrency()
                        ),
                        ReceiptItem(
                            getString(R.string.wallet_new_balance),
                            newBalanceAsCurrency
                        )
                    )
                }
                MoneyTransferView.MoneyTransferFlow.DONATE_TO_FUNDRAISER_WITH_IDEAL -> {
                    listOf(
                        ReceiptItem(
                            getString(R.string.amount),
                            amount.formatAsCurrency()
                        )
                    )
                }
                MoneyTransferView.MoneyTransferFlow.DONATE_TO_FUNDRAISER_WITH_DIRECT_DEBIT -> {
                    // The next debit date is styled as a local date; a missing fundraiser or date
                    // leaves an empty value cell instead of hiding the row.
                    val nextDirectDebitDate = fundraiser?.nextDirectDebitDate?.let {
                        it.toLocalDate().toGivingDirectDebitDateStyleString()
                    } ?: ""
                    // Open-ended debits show "until cancellation" instead of a count; fixed ones
                    // also show a total, e.g. 6 terms of 10f give 60f, and a missing fundraiser
                    // makes the count 0 and the total 0f.
                    if (fundraiser?.hasDirectDebitWithoutEndDate == true)
                        listOf(
                            ReceiptItem(
                                getString(R.string.donation_term_payment),
                                amount.formatAsCurrency()
                            ),
                            ReceiptItem(
                                getString(R.string.donation_number_of_payments),
                                getString(R.string.until_cancellation)
                            ),
                            ReceiptItem(
                                getString(R.string.donation_first_term),
                                nextDirectDebitDate
                            )
                        )
                    else
                        listOf(
                            ReceiptItem(
                                getString(R.string.donation_you_give_in_total),
                                (numberOfDirectDebitTerms * amount).formatAsCurrency()
                            ),
                            ReceiptItem(
                                getString(R.string.donation_term_payment),
                                amount.formatAsCurrency()
                            ),
                            ReceiptItem(
                                getString(R.string.donation_number_of_payments),
                                numberOfDirectDebitTerms.toString()
                            ),
                            ReceiptItem(getString(R.string.donation_first_term), nextDirectDebitDate)
                        )
                }
                else -> {
                    // A donation without a charity is labelled with the charity string plus its
                    // 1-based position, e.g. the third entry gets "<charity> 3".
                    charityDonations.map { donation ->
                        val index = charityDonations.indexOf(donation)
                        ReceiptItem(
                            donation.charity?.getName(resources) ?: "${getString(R.string.charity)} ${index + 1}",
                            donation.amount.formatAsCurrency()
                        )
                    }
                }
            }
        }
    }

    // ---- MoneyTransferViewImpl (private) ----

    private val amount: Float
        get() = dataSource.amount()

    /**
     * These getters query dataSource on every read without caching, so each updater sees the data
     * source's values at the moment it runs.
     */
    private val charityDonations: List<CharityDonation>
        get() = dataSource.charityDonations()

    private val fundraiser: Fundraiser?
        get() = dataSource.fundraiser()

    private val fundraiserName: String
        get() = fundraiser?.name ?: ""

    /**
     * Only the presence of an error matters here; its content is never shown.
     */
    private val hasError: Boolean
        get() = dataSource.error() != null

    private val moneyTransferFlow: MoneyTransferView.MoneyTransferFlow
        get() = dataSource.moneyTransferFlow()

    private val newBalance: Float?
        get() = dataSource.newBalance()

    /**
     * A missing new balance is shown as a formatted 0 rather than leaving the receipt row empty.
     */
    private val newBalanceAsCurrency: String
        get() = (newBalance ?: 0f).formatAsCurrency()

    private val nextStep: MoneyTransferView.MoneyTransferNextStep
        get() = dataSource.nextStep()

    /**
     * 0 when there is no fundraiser or it has no term count, which makes the direct debit total 0.
     */
    private val numberOfDirectDebitTerms: Int
        get() = fundraiser?.numberOfDirectDebitTerms ?: 0

    private val isLoading: Boolean
        get() = dataSource.isLoading()

    private val isTransactionSucceeded: Boolean
        get() = dataSource.isTransactionSucceeded()
}
