/*
 * Runs the screen where the user enters an amount and starts a bank payment, either as a donation
 * to a fundraiser or as a balance top-up, then opens the URL the repository returns. The view
 * pulls its state through DataSource and reports user actions through Delegate, and both roles are
 * filled by this controller. Changes to amount and isLoading call view.notifyDataChanged so the
 * view reads its state again. The selected bank and the transaction costs are read from
 * GivingRepository on each access instead of being stored here. The fundraiser is written to the
 * saved bundle under the key "fundraiser" and read back from it on restore.
 */
package app.quanonex.church.main.giving.ideal.start

import android.net.Uri
import android.os.Parcelable
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.formatWithDigits
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.main.giving.ideal.selectbank.SelectBankController
import app.quanonex.church.main.giving.ideal.selectbank.SelectBankView
import app.quanonex.church.main.giving.information.GivingInformationController
import app.quanonex.church.main.giving.information.GivingInformationView
import app.quanonex.church.model.AmountInputValidator
import app.quanonex.church.model.Bank
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepository
import kotlinx.coroutines.Dispatchers
import java.text.DecimalFormat
import kotlin.reflect.KClass

class StartIdealTransactionController(
    private val view: StartIdealTransactionView,
    private val givingRepository: GivingRepository,
    sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository),
    StartIdealTransactionView.DataSource,
    StartIdealTransactionView.Delegate,
    SelectBankController.Delegate {

    //region Private Properties

    private var amount: Float? = null
        set(value) {
            // Every assignment refreshes the view, even when the value is unchanged.
            field = value
                view.notifyDataChanged()
        }

    private val amountInputValidator = AmountInputValidator()

    /**
     * A null amount counts as zero, so Continue is enabled only for a positive amount; for example
     * 0.5 gives true, while null or 0 gives false.
     */
    private val canContinue get() = (amount ?: 0f) > 0f

    private var isLoading: Boolean = false
        set(value) {
            field = value
            view.notifyDataChanged()
        }

    /**
     * Reading through the repository means a bank picked on the select-bank page shows up here
     * without being copied, so onBankSelected only has to refresh the view.
     */
    private val selectedBank: Bank?
        get() = givingRepository.selectedBank

    private val transactionCosts: Float
        get() = givingRepository.transactionCosts

    //endregion

    //region Public Properties

    var fundraiser: Fundraiser? = null

    //endregion

    //region Lifecycle

    init {
        // Registered in init, so the view can ask for data and report actions as soon as the
        // controller exists.
        view.dataSource = this
        view.delegate = this
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)
        val bundle = savedState.bundle
        var restoredFundraiser: Fundraiser? = null
        if (bundle.containsKey("fundraiser")) {
            // Types a bundle holds directly are read as is, anything else is stored as JSON
            val fundraiserClass: KClass<*> = Fundraiser::class
            // Each listed class is compared with Fundraiser::class by equality, so only an exact
            // match counts as a bundle type; every other class takes the JSON branch.
            val isBundleType = when (fundraiserClass) {
                Boolean::class, Byte::class, Char::class, Short::class, Int::class, Long::class,
                Float::class, Double::class, CharSequence::class, String::class, Parcelable::class ->
                    fundraiserClass != Uri::class
                else -> false
            }
            restoredFundraiser = if (isBundleType) {
                bundle.get("fundraiser") as Fundraiser
            } else {
                // With a missing or null string the fundraiser becomes null. A JSON parse failure
                // is printed and rethrown, so the restore fails instead of quietly dropping the
                // fundraiser.
                bundle.getString("fundraiser", null)?.let { json ->
                    try {
                        moshi.adapter(Fundraiser::class.java).fromJson(json)
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                        throw exception
                    }
                }
            }
        }
        // This assignment always runs, so a bundle without the key clears any fundraiser set
        // before the restore.
        fundraiser = restoredFundraiser
    }

    override fun onViewResume() {
        super.onViewResume()
        // On success nothing else clears isLoading, so it is reset when the screen resumes, for
        // example on returning from the opened URL. This re-enables Continue and Back.
        isLoading = false
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)
        val fundraiser = this.fundraiser
        val bundle = state.bundle
        // The first matching type decides how the value is written. A null fundraiser removes the
        // key, so the next restore yields null. Any other type is stored as a JSON string, which
        // is the form onViewRestore reads with getString.
        when (val value: Any? = fundraiser) {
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
            else -> bundle.putString("fundraiser", moshi.adapter(Fundraiser::class.java).toJson(fundraiser))
        }
    }

    //endregion

    //region Actions

    private fun startTransactionIfPossible() {
        // The flag is checked and set on the calling thread before the coroutine starts, so a
        // second tap while a request is running does nothing.
        if (isLoading) return
        isLoading = true
        // The work runs on the IO dispatcher. On failure the error is reported and isLoading is
        // cleared so the user can try again; on success isLoading stays true until onViewResume.
        launchWithSupervisorScope(Dispatchers.IO) {
            try {
                onStartTransactionSelected()
            } catch (exception: Exception) {
                onErrorOccurred(DonkeyError(exception))
                isLoading = false
            }
        }
    }

    override suspend fun onStartTransactionSelected() {
        // Without an amount, no payment is requested and no URL is opened.
        val amount = this.amount ?: return
        val fundraiser = this.fundraiser
        // Whether a fundraiser is present chooses a donation to it or a balance top-up; both calls
        // return the URL that the view then opens.
        val urlAfterTransaction = if (fundraiser != null) givingRepository.donateToFundraiserWithIdeal(
            fundraiser,
            amount
        ) else givingRepository.updateBalance(amount)
        view.openUrl(urlAfterTransaction)
    }

    private fun validateAmount(amountInput: String): String {
        return try {
            // Any exception from the validator is shown as a maximum-exceeded error, worded for a
            // donation or a top-up. The validator's currentAmountInput is returned in place of the
            // rejected text.
            amountInputValidator.validate(amountInput)
        } catch (exception: Exception) {
            if (fundraiser != null) view.notifyErrorOccurred(ErrorMessageType.MAXIMUM_DONATION_AMOUNT_EXCEEDED)
            else view.notifyErrorOccurred(ErrorMessageType.MAXIMUM_CREDIT_AMOUNT_EXCEEDED)
            amountInputValidator.currentAmountInput
        }
    }

    //endregion

    //region View Actions

    private fun amountChanged(amount: Float) {
        this.amount = amount
    }

    private fun continueButtonClicked() {
        // With no bank chosen, the select-bank page opens in CONTINUE_WITH_TRANSACTION flow;
        // otherwise the payment starts right away.
        if (selectedBank == null) navigateToSelectBankPage(SelectBankView.BankSelectedFlow.CONTINUE_WITH_TRANSACTION)
        else startTransactionIfPossible()
    }

    private fun navigateBackIfPossible() {
        // Back is ignored while a payment request is loading.
        if (isLoading) return
        view.navigateBack()
    }

    private fun navigateToIdealTransactionInfoPage() {
        // The lambda receives the new page's controller as Any and casts it. It chooses the
        // information type by whether a fundraiser is set and passes the fundraiser, which may be
        // null.
        view.navigateToGivingInformationPage(
            controllerConfiguration = {
                (it as GivingInformationController).also { givingInformationController ->
                    givingInformationController.setGivingInformationType(
                        if (fundraiser != null) GivingInformationView.GivingInformationType.DONATE_TO_FUNDRAISER_WITH_IDEAL
                        else GivingInformationView.GivingInformationType.UPDATE_BALANCE)
                    givingInformationController.setFundraiser(fundraiser)
                }
            }
        )
    }

    private fun navigateToSelectBankPage(
        bankSelectedFlow: SelectBankView.BankSelectedFlow
    ) {
        view.navigateToSelectBankPage(
            controllerConfiguration = {
                (it as SelectBankController).also { selectBankController ->
                    selectBankController.delegate = this
                    // Making this controller the delegate is what brings the bank choice back here
                    // through onBankSelected.
                    selectBankController.bankSelectedFlow = bankSelectedFlow
                }
            }
        )
    }

    //endregion

    //region View Data Source

    override fun amountAsString(): String {
        // The amount is shown with two digits; a null amount gives an empty string.
        return amount?.formatWithDigits(2, false) ?: ""
    }

    override fun canContinue(): Boolean {
        return canContinue
    }

    override fun decimalFormat(): DecimalFormat {
        return amountInputValidator.decimalFormat
    }

    override fun decimalSeparator(): Char {
        return amountInputValidator.decimalSeparator
    }

    override fun fundraiser(): Fundraiser? {
        return fundraiser
    }

    override fun isLoading(): Boolean {
        return isLoading
    }

    override fun selectedBank(): Bank? {
        return selectedBank
    }

    override fun transactionCosts(): Float {
        return transactionCosts
    }

    override fun validateAmountInput(amountInput: String): String {
        return validateAmount(amountInput)
    }

    //endregion

    //region View Delegate

    override fun onAmountChanged(amount: Float) {
        amountChanged(amount)
    }

    override fun onBackButtonClicked() {
        navigateBackIfPossible()
    }

    /**
     * The bank argument is not needed because selectedBank reads the repository's current choice.
     */
    override fun onBankSelected(bank: Bank) {
        view.notifyDataChanged()
    }

    override fun onContinueButtonClicked() {
        continueButtonClicked()
    }

    override fun onInformationButtonClicked() {
        navigateToIdealTransactionInfoPage()
    }

    override fun onSelectBankButtonClicked() {
        // GO_BACK flow is used here, unlike continueButtonClicked, which uses
        // CONTINUE_WITH_TRANSACTION when no bank is set.
        navigateToSelectBankPage(SelectBankView.BankSelectedFlow.GO_BACK)
    }

    //endregion
}
