/*
 * Backs a screen where the user enters a donation amount for a charity. The view pulls its display
 * values and input validation through the DataSource methods and pushes edits and button presses
 * through the Delegate methods, and this controller registers itself for both when it is built.
 * Each accepted edit stores the new amount and asks the view to refresh. Confirming passes the
 * charity and amount to the outer delegate and closes the screen. The charity must be assigned
 * before the view reads it, and the charity and amount are kept across recreation in the saved
 * bundle.
 */
package app.quanonex.church.main.giving.charity.amount

import android.os.Parcelable
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.formatWithDigits
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.main.giving.charity.detail.CharityDetailController
import app.quanonex.church.model.AmountInputValidator
import app.quanonex.church.model.Charity
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.repository.SessionRepository
import java.text.DecimalFormat

class CharityAmountController(
    private val view: CharityAmountView,
    sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository), CharityAmountView.DataSource,
    CharityAmountView.Delegate {

    // Delegate
    interface Delegate {
        /**
         * Called only from onConfirmButtonClicked, with the amount held at that moment.
         */
        fun onAmountChanged(charity: Charity, amount: Float)
    }

    var delegate: Delegate? = null

    // Data
    lateinit var charity: Charity
    private var amount: Float = 0f
    private val amountInputValidator = AmountInputValidator()

    // Presentation
    init {
        view.apply {
            dataSource = this@CharityAmountController
            delegate = this@CharityAmountController
        }
    }

    // Computed variables
    private val canConfirm: Boolean
        get() = amount >= 0

    // Navigation
    private fun navigateToCharityDetailPage() {
        view.navigateToCharityDetailPage { controller ->
            (controller as CharityDetailController).apply {
                presentModally = false
                canStopCharity = false
                charity = this@CharityAmountController.charity
            }
        }
    }

    // Updater
    private fun setAmount(value: Float) {
        // Every amount change goes through here so the view re-reads canConfirm and the formatted
        // amount.
        amount = value
        view.notifyDataChanged()
    }

    // Validator
    private fun validateAmount(amountInput: String): String {
        // If the validator throws, the error is reported through onErrorOccurred and the
        // validator's current input is returned, so the field shows that text instead of the
        // rejected input.
        return try {
            amountInputValidator.validate(amountInput)
        } catch (e: Exception) {
            onErrorOccurred(DonkeyError(e))
            amountInputValidator.currentAmountInput
        }
    }

    // DataSource
    override fun amountAsString(): String =
        amount.formatWithDigits(2, false)

    override fun canConfirm(): Boolean =
        canConfirm

    override fun charity(): Charity =
        charity

    override fun decimalFormat(): DecimalFormat =
        amountInputValidator.decimalFormat

    override fun decimalSeparator(): Char =
        amountInputValidator.decimalSeparator

    override fun validateAmountInput(amountInput: String): String =
        validateAmount(amountInput)

    // Delegate
    override fun onAmountChanged(value: Float) {
        setAmount(value)
    }

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    /**
     * The outer delegate is optional; with none set, the entered amount is dropped and the screen
     * still closes.
     */
    override fun onConfirmButtonClicked() {
        delegate?.onAmountChanged(charity, amount)
        view.navigateBack()
    }

    override fun onInformationButtonClicked() {
        navigateToCharityDetailPage()
    }

    // Interface
    fun setCharityAmount(value: Float) {
        setAmount(value)
        // Seeds the validator with the two-digit string just shown, for example 5f gives "5.00" in
        // a locale using a dot, so later edits are validated against the same text the field
        // displays.
        amountInputValidator.setCurrentAmount(amountAsString())
    }

    // Lifecycle
    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        val bundle = savedState.bundle
        // The charity is read back from its Moshi JSON form
        val savedCharity: Charity? = if (bundle.containsKey("charity")) {
            val json = bundle.getString("charity", null)
            if (json != null) {
                try {
                    moshi.adapter(Charity::class.java).fromJson(json)
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                }
            } else {
                null
            }
        } else {
            null
        }
        // Throws if the "charity" key was absent or held no string; JSON parse errors are printed
        // and rethrown.
        charity = savedCharity!!
        val amountBundle = savedState.bundle
        val savedAmount: Float? = if (amountBundle.containsKey("amount")) {
            amountBundle.get("amount") as Float
        } else {
            null
        }
        // Uses setCharityAmount rather than setAmount so the validator is reseeded as well; a
        // missing "amount" key throws here.
        setCharityAmount(savedAmount!!)
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        val savedCharity: Any = charity
        val bundle = state.bundle
        if (savedCharity is Parcelable) {
            bundle.putParcelable("charity", savedCharity)
        } else {
            bundle.putString("charity", moshi.adapter(Charity::class.java).toJson(charity))
        }
        state.bundle.putFloat("amount", amount)
    }
}
