/*
 * Holds the state of the bank picker and answers for the view, which it registers with as both
 * data source and delegate in init. Each state setter calls notifyDataChanged so the view reads
 * the new values again. On view creation the bank list is refreshed on an IO coroutine from the
 * giving repository. A tap records the bank, and bankSelectedFlow decides the rest. In GO_BACK it
 * is stored in the repository and the screen closes. Otherwise it waits for Continue, which stores
 * it and calls onStartTransactionSelected.
 */
package app.quanonex.church.main.giving.ideal.selectbank

import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.donkey.DonkeyController
import app.quanonex.church.model.Bank
import app.quanonex.church.model.DonkeyError
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepository

import kotlinx.coroutines.Dispatchers

class SelectBankController(
    private val view: SelectBankView,
    private val givingRepository: GivingRepository,
    sessionRepository: SessionRepository
) : DonkeyController(view, sessionRepository), SelectBankView.DataSource, SelectBankView.Delegate {

    /**
     * Decides what a bank tap does; GO_BACK unless a caller changes it.
     */
    var bankSelectedFlow: SelectBankView.BankSelectedFlow =
        SelectBankView.BankSelectedFlow.GO_BACK

    private var isLoading: Boolean = false
    private var isStartingTransaction =
        false

    private var selectedBank: Bank? = null

    private fun loadBanks() {
        launchWithSupervisorScope(Dispatchers.IO) {
            // The spinner shows only when nothing is cached yet; if the repository already holds
            // banks, the refresh runs without it.
            setLoading(getBanks().isEmpty())
            try {
                givingRepository.loadBanks()
            } catch (error: Exception) {
                // The catch does not rethrow, so the loading flag below is cleared on failure too.
                onErrorOccurred(DonkeyError(error))
            }
            setLoading(false)
        }
    }

    private fun onContinue() {
        // Ignores repeated taps while a transaction is already starting.
        if (isStartingTransaction) {
            return
        }
        setStartingTransaction(true)
        // The choice is written to the repository before the coroutine is launched.
        givingRepository.selectedBank = selectedBank
        launchWithSupervisorScope(Dispatchers.IO) {
            try {
                delegate?.onStartTransactionSelected()
            } catch (error: Exception) {
                onErrorOccurred(DonkeyError(error))
                // The flag is cleared only on failure; after success it stays set until
                // onViewResume clears it.
                setStartingTransaction(false)
            }
        }
    }

    private fun bankSelected(bank: Bank) {
        setSelectedBank(bank)
        when (this.bankSelectedFlow) {
            SelectBankView.BankSelectedFlow.GO_BACK -> {
                this.givingRepository.selectedBank = this.selectedBank
                this.delegate?.onBankSelected(bank)
                this.view.navigateBack()
            }
            // In this flow the bank is kept only here until Continue writes it to the repository.
            SelectBankView.BankSelectedFlow.CONTINUE_WITH_TRANSACTION -> Unit
        }
    }

    var delegate: Delegate? = null

    var presentModally: Boolean = false

    override fun isModal(): Boolean = this.presentModally

    override fun isContinueWithTransactionFlow(): Boolean =
        this.bankSelectedFlow == SelectBankView.BankSelectedFlow.CONTINUE_WITH_TRANSACTION

    private fun getBanks(): List<Bank> = this.givingRepository.banks

    /**
     * Continue is allowed once a bank is known, whether tapped here or restored from the
     * repository in init.
     */
    private fun getCanContinue(): Boolean = this.selectedBank != null

    override fun banks(): List<Bank> = getBanks()

    override fun canContinue(): Boolean = getCanContinue()

    override fun selectedBank(): Bank? = this.selectedBank

    override fun isLoading(): Boolean = this.isLoading

    override fun isStartingTransaction(): Boolean = this.isStartingTransaction

    override fun onBankSelected(bank: Bank) = bankSelected(bank)

    override fun onContinueButtonClicked() = onContinue()


    override fun onBackButtonClicked() {
        navigateBackIfPossible()
    }

    override fun onViewCreate() {
        super.onViewCreate()
        loadBanks()
    }

    override fun onViewResume() {
        super.onViewResume()
        // Coming back to this screen makes Continue and back usable again.
        setStartingTransaction(false)
    }

    private fun navigateBackIfPossible() {
        // Back is ignored while a transaction is starting.
        if (isStartingTransaction) {
            return
        }
        view.navigateBack()
    }

    private fun setLoading(value: Boolean) {
        this.isLoading = value
        this.view.notifyDataChanged()
    }

    private fun setSelectedBank(value: Bank) {
        this.selectedBank = value
        this.view.notifyDataChanged()
    }

    private fun setStartingTransaction(value: Boolean) {
        this.isStartingTransaction = value
        this.view.notifyDataChanged()
    }

    init {
        // Seeded here so the view's first read matches what loadBanks will later set.
        this.isLoading = this.getBanks().isEmpty()
        this.selectedBank = this.givingRepository.selectedBank
        this.view.dataSource = this
        this.view.delegate = this
    }

    interface Delegate {
        fun onBankSelected(bank: Bank)

        /**
         * The empty default body means implementers need to override it only when they use the
         * continue flow.
         */
        suspend fun onStartTransactionSelected() {

        }
    }
}
