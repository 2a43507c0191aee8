/*
 * Holds the logic for the screen where a per-term direct debit amount is entered for a fundraiser.
 * The view reads display values through the DataSource methods and reports edits and taps through
 * the Delegate methods; init binds both to this controller. Each amount change stores the value
 * and asks the view to redraw, and the total is then recomputed as the amount times the
 * fundraiser's term count. The fundraiser must be set before the view is created. It survives
 * state saves under the "fundraiser" key and is passed on to the next page when the user
 * continues.
 */
package app.quanonex.church.main.giving.directdebit.start

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.formatAsCurrency
import app.quanonex.church.common.extension.core.formatWithDigits
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.main.giving.directdebit.iban.EnterIbanViewController
import app.quanonex.church.main.giving.information.GivingInformationController
import app.quanonex.church.main.giving.information.GivingInformationView
import app.quanonex.church.model.AmountInputValidator
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.repository.SessionRepositorySubject
import java.text.DecimalFormat
import kotlin.reflect.KClass

class EnterDirectDebitAmountController(
    private val view: EnterDirectDebitAmountView,
    sessionRepositorySubject: SessionRepositorySubject,
) : DonkeyController(view, sessionRepositorySubject), EnterDirectDebitAmountView.DataSource,
    EnterDirectDebitAmountView.Delegate {

    /**
     * Supplies the number format and separator, and provides the currentAmountInput that
     * validateAmount falls back to when validate throws.
     */
    private val amountInputValidator = AmountInputValidator()

    init {
        view.dataSource = this
        view.delegate = this
    }

    var fundraiser: Fundraiser? = null

    //region $DataSource
    private var amount: Float? = null

    /**
     * Shows an empty field until an amount has been set; otherwise the amount is formatted with
     * two digits.
     */
    override fun amountAsString(): String = amount?.formatWithDigits(2, false) ?: ""

    override fun canContinue(): Boolean = getCanContinue()

    override fun decimalFormat(): DecimalFormat = amountInputValidator.decimalFormat

    override fun decimalSeparator(): Char = amountInputValidator.decimalSeparator

    override fun fundraiser(): Fundraiser? = fundraiser

    override fun numberOfTerms(): Int = getNumberOfTerms()

    override fun totalAmountAsString(): String = getTotalAmount().formatAsCurrency()

    override fun validateAmountInput(amountInput: String): String = validateAmount(amountInput)
    //endregion

    //region $Delegate
    override fun onAmountChanged(amount: Float) = amountChanged(amount)

    override fun onBackButtonClicked() = view.navigateBack()

    override fun onContinueButtonClicked() = navigateToEnterIbanPageIfPossible()

    override fun onInfoButtonClicked() = navigateToGivingInformationPage()
    //endregion

    //region DonkeyController
    override fun onViewCreate() {
        super.onViewCreate()
        // If no fundraiser was assigned before creation, the screen navigates back at once instead
        // of showing.
        if (fundraiser == null) view.navigateBack()
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        val bundle: Bundle = savedState.bundle
        var restoredFundraiser: Fundraiser? = null
        if (bundle.containsKey("fundraiser")) {
            // Types the bundle stores natively are read directly, anything else is stored as JSON
            val fundraiserClass: KClass<*> = Fundraiser::class
            // The class compared is Fundraiser::class itself, so none of the listed classes match
            // and only the else branch runs: the value is read as a JSON string, and a missing
            // string gives null.
            restoredFundraiser = when (fundraiserClass) {
                Boolean::class, Byte::class, Char::class, Short::class, Int::class, Long::class,
                Float::class, Double::class, CharSequence::class, String::class, Parcelable::class,
                Uri::class -> bundle.get("fundraiser") as Fundraiser
                else -> bundle.getString("fundraiser", null)?.let { json ->
                    try {
                        moshi.adapter(Fundraiser::class.java).fromJson(json)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Malformed JSON is logged and then rethrown, so the restore fails instead
                        // of going on with a null fundraiser.
                        throw e
                    }
                }
            }
        }
        // This is assigned even when the key is absent, so a restore without a saved fundraiser
        // clears any earlier value.
        fundraiser = restoredFundraiser
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        val value: Any? = this.fundraiser
        val bundle = state.bundle
        // The branch is chosen by the runtime type. A null fundraiser removes the key, so a later
        // restore gives null. A Fundraiser that matches none of the bundle types is written as
        // Moshi JSON, the form that onViewRestore reads back.
        when (value) {
            null -> bundle.remove("fundraiser")
            is Boolean -> bundle.putBoolean("fundraiser", value)
            is Byte -> bundle.putByte("fundraiser", value)
            is Char -> bundle.putChar("fundraiser", value)
            is Short -> bundle.putShort("fundraiser", value)
            is Int -> bundle.putInt("fundraiser", value)
            is Long -> bundle.putLong("fundraiser", value)
            is Float -> bundle.putFloat("fundraiser", value)
            is Double -> bundle.putDouble("fundraiser", value)
            is CharSequence -> bundle.putCharSequence("fundraiser", value)
            is String -> bundle.putString("fundraiser", value)
            is Parcelable -> bundle.putParcelable("fundraiser", value)
            else -> bundle.putString(
                "fundraiser",
                moshi.adapter(Fundraiser::class.java).toJson(value as Fundraiser)
            )
        }
    }
    //endregion

    //region Helpers
    private fun amountChanged(amount: Float) = setAmount(amount)

    /**
     * Continuing needs a positive amount. A null amount counts as 0, so an untouched field blocks
     * the button.
     */
    private fun getCanContinue(): Boolean = (amount ?: 0F) > 0F

    private fun getNumberOfTerms(): Int = fundraiser?.numberOfDirectDebitTerms ?: 0

    /**
     * Example: 12.5 per term over 6 terms gives 75.0. With no fundraiser the term count is 0, so
     * the total is 0.
     */
    private fun getTotalAmount(): Float = (amount ?: 0F) * getNumberOfTerms()

    private fun navigateToEnterIbanPageIfPossible() {
        // Repeats the canContinue check, so a tap does nothing while the amount is null or not
        // positive.
        if (!getCanContinue()) return

        view.navigateToEnterIbanPage {
            // The view passes the next controller untyped. The cast throws if it is not an
            // EnterIbanViewController, and the fundraiser and amount are copied into it inside
            // this callback.
            with(it as EnterIbanViewController) {
                this.fundraiser = this@EnterDirectDebitAmountController.fundraiser
                this.amount = this@EnterDirectDebitAmountController.amount
            }
        }
    }

    private fun navigateToGivingInformationPage() {
        view.navigateToGivingInformationPage {
            with(it as GivingInformationController) {
                this.setGivingInformationType(
                    GivingInformationView.GivingInformationType.DONATE_TO_FUNDRAISER_WITH_DIRECT_DEBIT)
                this.setFundraiser(this@EnterDirectDebitAmountController.fundraiser)
            }
        }
    }

    private fun setAmount(value: Float?) {
        this.amount = value
        // Each change triggers a redraw, so the values derived from the amount (canContinue and
        // the total) are read again.
        view.notifyDataChanged()
    }

    /**
     * Returns the validated text for the field. On any exception it reports an error, using the
     * donation-limit message when a fundraiser is set and the credit-limit message otherwise, and
     * returns the validator's currentAmountInput in place of the rejected input.
     */
    private fun validateAmount(amountInput: String): String {
        return try {
            amountInputValidator.validate(amountInput)
        } catch (e: Exception) {
            if (fundraiser != null) {
                view.notifyErrorOccurred(ErrorMessageType.MAXIMUM_DONATION_AMOUNT_EXCEEDED)
            } else {
                view.notifyErrorOccurred(ErrorMessageType.MAXIMUM_CREDIT_AMOUNT_EXCEEDED)
            }

            amountInputValidator.currentAmountInput
        }
    }

    //endregion
}
