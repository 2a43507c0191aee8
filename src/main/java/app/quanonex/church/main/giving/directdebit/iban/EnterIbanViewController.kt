/*
 * Drives the IBAN step of a direct debit donation. It registers itself as the view's data source
 * and delegate, keeps the typed IBAN, and allows continuing only while that IBAN passes
 * isValidIban. Callers set amount and fundraiser before the view is created. When both are
 * present, banks load in the background; continuing passes fundraiser, amount and IBAN to the
 * money transfer controller with authorisation required. Fundraiser and amount survive recreation
 * through the saved bundle.
 */
package app.quanonex.church.main.giving.directdebit.iban

import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.isValidIban
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.donkey.ErrorMessageType
import app.quanonex.church.main.giving.moneytransfer.MoneyTransferController
import app.quanonex.church.model.Bank
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.model.getCode
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepositorySubject
import kotlinx.coroutines.Dispatchers

class EnterIbanViewController(
    private val view: EnterIbanView,
    private val givingRepository: GivingRepository,
    sessionRepositorySubject: SessionRepositorySubject
) :
    DonkeyController(view, sessionRepositorySubject), EnterIbanView.DataSource, EnterIbanView.Delegate {

    // Parameters
    var amount: Float? = null
    var fundraiser: Fundraiser? = null

    // State
    private var iban = ""

    // Set up
    init {
        // The view reads everything through dataSource and delegate, so both must be assigned
        // before the view's own setup uses them.
        view.dataSource = this
        view.delegate = this
    }

    // Data loading

    private fun loadBanks() = launchWithSupervisorScope(Dispatchers.IO) {
        // A failed load ends the coroutine quietly, and the view is then not asked to refresh.
        try {
            givingRepository.loadBanks()
        } catch (ex: Exception) {
            return@launchWithSupervisorScope
        }
        try {
            view.notifyDataChanged()
        } catch (ex: Exception) {
            // Failures while refreshing the view are ignored
        }
    }

    // Convenience getters

    private val banks: List<Bank>
        get() {
            val banks = givingRepository.banks

            val preferredBankCodes = listOf("ABNA", "INGB", "RABO")

            // Banks whose code is one of the three preferred codes come first, in repository
            // order, followed by every other bank. For example, [X, RABO, Y, ABNA] becomes [RABO,
            // ABNA, X, Y].
            val preferredBanks = banks.filter { preferredBankCodes.contains(it.getCode()) }.toMutableList()
            preferredBanks += banks - preferredBanks

            return preferredBanks
        }

    private val canContinue: Boolean
        get() = iban.isValidIban()

    private fun navigateToMoneyTransferPage() {
        // Without an amount, the continue click does nothing. The handler assumes the next page's
        // controller is a MoneyTransferController and would throw otherwise.
        val amount = amount ?: return
        view.navigateToMoneyTransferPage { (it as MoneyTransferController).apply {
            mustAuthorize = true
            setFundraiser(this@EnterIbanViewController.fundraiser)
            setAmount(amount)
            this.setIban(this@EnterIbanViewController.iban)
        } }
    }

    // Convenience setters

    private fun setIban(value: String) {
        iban = value
        // Refreshing lets the view re-read canContinue, so the continue button turns on as soon as
        // the IBAN becomes valid.
        view.notifyDataChanged()
    }

    // Data source

    override fun banks(): List<Bank> = banks

    override fun canContinue(): Boolean = canContinue

    override fun fundraiser(): Fundraiser? = fundraiser

    override fun iban(): String = iban

    // View delegate

    override fun onBackButtonClicked() {
        view.navigateBack()
    }

    override fun onContinueButtonClicked() {
        navigateToMoneyTransferPage()
    }

    override fun onIbanChanged(value: String) {
        setIban(value)
        // The error is raised only when the text is exactly 18 characters long and invalid.
        // Shorter or longer invalid input just keeps continue disabled.
        if (value.length == 18 && !value.isValidIban()) {
            view.notifyErrorOccurred(ErrorMessageType.INVALID_IBAN)
        }
    }

    // Lifecycle

    override fun onViewCreate() {
        super.onViewCreate()

        // Missing either parameter closes the screen at once, without loading banks.
        if (fundraiser == null || amount == null) {
            view.navigateBack()
            return
        }

        loadBanks()
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)

        val bundle = savedState.bundle

        // Keys are the property names and must match onViewSave (fundraiser is spelled out, as the
        // data source's fundraiser() makes a reference to it ambiguous). Only fundraiser and amount
        // are saved, so the IBAN starts empty after recreation.
        fundraiser = if (bundle.containsKey("fundraiser")) {
            bundle.getString("fundraiser", null)?.let {
                try {
                    moshi.adapter(Fundraiser::class.java).fromJson(it)
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    // A malformed saved fundraiser is printed and rethrown, so restoring fails
                    // rather than going on with a null fundraiser.
                    throw(ex)
                }
            }
        } else {
            null
        }

        amount = if (bundle.containsKey(::amount.name)) {
            bundle.get(::amount.name) as Float
        } else {
            null
        }
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)

        val fundraiser = fundraiser
        state.bundle.apply {
            if (fundraiser == null) {
                // Removing the key when the value is null keeps an older saved value from being
                // restored later.
                remove("fundraiser")
            } else {
                putString("fundraiser", moshi.adapter(Fundraiser::class.java).toJson(fundraiser))
            }
        }

        val amount = amount
        state.bundle.apply {
            if (amount == null) {
                remove(::amount.name)
            } else {
                putFloat(::amount.name, amount)
            }
        }
    }

}
