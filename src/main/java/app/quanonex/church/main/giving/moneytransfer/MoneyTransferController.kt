/*
 * Runs the money transfer screen: it picks a flow from the view's transaction and fundraiser ids,
 * the fundraiser and IBAN set through the public setters, and the repository's pending charity
 * donations. It then checks a bank transaction's status, sends a direct-debit fundraiser donation,
 * or donates to charities on IO coroutines. Results go into fields that the view reads through the
 * DataSource getters, and each change to loading calls notifyDataChanged so the view reads them
 * again. Delegate callbacks turn button taps into navigation or a retry of the flow's request.
 * Configuration is saved to a Bundle and restored from it: simple types are stored directly and
 * other types as Moshi JSON.
 */
package app.quanonex.church.main.giving.moneytransfer

import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import app.quanonex.church.authorizewithpin.AuthorizeWithPinController
import app.quanonex.church.common.BetterBundle
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.common.ui.android.IntentFlagType
import app.quanonex.church.common.ui.transition.TransactionType
import app.quanonex.church.deeplink.DeepLinkRepository
import app.quanonex.church.deeplink.Give
import app.quanonex.church.main.MainParameters
import app.quanonex.church.main.MainView
import app.quanonex.church.model.CharityDonation
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.model.Page
import app.quanonex.church.model.PinDescriptionType
import app.quanonex.church.repository.GivingRepository
import app.quanonex.church.repository.SessionRepository
import kotlinx.coroutines.Dispatchers

/**
 * Acts as its own view's data source and delegate, both set in init, and inherits PIN
 * authorization, whose hasAccess decides whether onViewResume may start a donation.
 */
class MoneyTransferController(
    private val view: MoneyTransferView,
    private val givingRepository: GivingRepository,
    private val deepLinkRepository: DeepLinkRepository,
    sessionRepository: SessionRepository
) : AuthorizeWithPinController(
    view,
    givingRepository,
    sessionRepository
), MoneyTransferView.DataSource, MoneyTransferView.Delegate {

    /**
     * Starts false, is written to saved state in onViewSave and is read back in onViewRestore,
     * defaulting to false when absent.
     */
    override var mustAuthorize: Boolean = false

    // Configuration. Access through amount()
    private var amount: Float = 0f
    // Configuration. Access through fundraiser()
    private var fundraiser: Fundraiser? = null
    // Configuration.
    private var iban: String? = null
    // Configuration. Access through isTransactionSucceeded()
    private var isTransactionSucceeded: Boolean = false
    // Configuration. Access through moneyTransferFlow()
    private var moneyTransferFlow: MoneyTransferView.MoneyTransferFlow
    // State. Access through isLoading()
    private var isLoading: Boolean = true
    // State. Access through error()
    private var error: Exception? = null
    // State. Access through newBalance()
    private var newBalance: Float? = null
    // State. True while a donation request runs.
    @Volatile
    private var isDonationInFlight: Boolean = false

    // Configuration. Access through charityDonations()
    private val charityDonations: List<CharityDonation>
    // Configuration. Access through indirectly through amount()
    private val charityDonationsAmount: Float
    // Configuration.
    private val transactionId: Int?
    // Configuration.
    private val fundraiserId: String?

    init {
        // Stays UNKNOWN until onViewCreate or onViewRestore sets the real flow.
        moneyTransferFlow = MoneyTransferView.MoneyTransferFlow.UNKNOWN

        // Keeps the list read at construction, so assigning a new list to
        // givingRepository.charityDonations later, as the PIN callbacks do, does not change it.
        charityDonations = givingRepository.charityDonations
        // Sums all donation amounts, for example 5f and 2.5f give 7.5f, and an empty list gives
        // 0f.
        charityDonationsAmount = charityDonations.fold(0f) { sum, charityDonation ->
            sum + charityDonation.amount
        }

        // Both ids are read from the view once and never change; whether they are null drives the
        // flow choice in onViewCreate.
        transactionId = view.transactionId
        fundraiserId = view.fundraiserId

        // Registering here lets the view query this controller as soon as construction ends.
        view.dataSource = this
        view.delegate = this
    }

    // PRIVATE METHODS

    private suspend fun donateToCharitiesAfterIdealTransactionIfNeeded() {
        // Runs only after a succeeded transaction, in a flow that also donates to charities, and
        // with donations pending. A failure is not caught here, so it reaches the catch in
        // loadTransactionStatusIfPossible.
        if (!isTransactionSucceeded) return
        if (!moneyTransferFlow.isUpdateBalanceAndDonateToCharities) return
        if (charityDonations.isEmpty()) return

        givingRepository.donateToCharities(charityDonations)
    }

    /**
     * Loading and the in-flight flag stay set for the whole request, so onViewResume does not
     * start a second one. A failure is kept in error so that getNextStep offers TRY_AGAIN.
     */
    private fun donateToCharitiesIfPossible() = launchWithSupervisorScope(Dispatchers.IO) {
        if (charityDonations.isEmpty()) return@launchWithSupervisorScope

        isDonationInFlight = true
        setLoading(true)

        try {
            givingRepository.donateToCharities(charityDonations)
            // Once success is recorded, a later resume only clears loading and does not donate
            // again.
            isTransactionSucceeded = true
            setError(null)
        } catch (exception: Exception) {
            exception.printStackTrace()
            setError(exception)
        }

        setLoading(false)
        isDonationInFlight = false
    }

    private fun donateToFundraiserWithDirectDebitIfPossible() =
        launchWithSupervisorScope(Dispatchers.IO) {
            // Without both a fundraiser and an IBAN nothing is sent, and the loading state is left
            // unchanged.
            val fundraiser = fundraiser ?: return@launchWithSupervisorScope
            val iban = iban ?: return@launchWithSupervisorScope
            isDonationInFlight = true
            setLoading(true)

            try {
                // For this flow, amount is the value that onViewCreate kept as given through
                // setAmount or restored from saved state.
                givingRepository.donateToFundraiserWithDirectDebit(fundraiser, amount, iban)
                isTransactionSucceeded = true
                setError(null)
            } catch (exception: Exception) {
                exception.printStackTrace()
                setError(exception)
            }

            setLoading(false)
            isDonationInFlight = false
        }

    private fun loadTransactionStatusIfPossible() =
        launchWithSupervisorScope(Dispatchers.IO) {
            // Without a transaction id there is no status to check, so the coroutine ends at once.
            val transactionId = transactionId ?: return@launchWithSupervisorScope
            val fundraiserId = fundraiserId

            setLoading(true)

            try {
                // The second argument tells the repository whether the transaction belongs to a
                // fundraiser.
                val transactionStatus = givingRepository.loadTransactionStatus(
                    transactionId, fundraiserId != null
                )

                // The fundraiser is fetched again by id and replaces the current one. With no
                // fundraiser id it is replaced by null.
                val newFundraiser = fundraiserId?.let {
                    givingRepository.getFundraiser(it)
                }

                setFundraiser(newFundraiser)
                isTransactionSucceeded = transactionStatus.isSucceeded
                newBalance = transactionStatus.newBalance
                setError(null)

                // This call runs inside the try, so a failed charity donation sets error even
                // though success and the new balance were already stored.
                donateToCharitiesAfterIdealTransactionIfNeeded()
            } catch (exception: Exception) {
                exception.printStackTrace()
                setError(exception)
            }

            setLoading(false)
        }

    /**
     * The order of cases matters. A succeeded balance top-up with no PIN gives PROTECT_BALANCE
     * even when error is set, as happens after the charity donation fails in
     * loadTransactionStatusIfPossible.
     */
    private fun getNextStep(): MoneyTransferView.MoneyTransferNextStep {
        return when {
            moneyTransferFlow.isUpdateBalance &&
                isTransactionSucceeded &&
                !givingRepository.hasPin ->
                MoneyTransferView.MoneyTransferNextStep.PROTECT_BALANCE

            error != null ->
                MoneyTransferView.MoneyTransferNextStep.TRY_AGAIN

            else ->
                MoneyTransferView.MoneyTransferNextStep.CLOSE
        }
    }

    /**
     * Returns to the main screen with the giving tab active, using a modal pop transition.
     */
    private fun navigateToMainPage() {
        view.navigateToMainPage(
            MainParameters(activeTab = MainView.Tab.GIVING),
            TransactionType.MODAL_POP,
            IntentFlagType.CLEAR_TASK_CREATE_NEW_TASK
        )
    }

    private fun performNextStep() {
        // Taps are ignored while a request runs, so repeated taps cannot start parallel requests
        // or navigate away mid-request.
        if (isLoading) return

        when (getNextStep()) {
            MoneyTransferView.MoneyTransferNextStep.CLOSE ->
                navigateToMainPage()

            MoneyTransferView.MoneyTransferNextStep.PROTECT_BALANCE ->
                navigateToPinPage(false, true, true)

            MoneyTransferView.MoneyTransferNextStep.TRY_AGAIN -> {
                when {
                    // A retry repeats the request this flow uses: the status check for bank
                    // callbacks, the direct debit for fundraisers, and otherwise the charity
                    // donation.
                    moneyTransferFlow.isCallbackFromBank ->
                        loadTransactionStatusIfPossible()

                    moneyTransferFlow.isDonateToFundraiserWithDirectDebit ->
                        donateToFundraiserWithDirectDebitIfPossible()

                    else ->
                        donateToCharitiesIfPossible()
                }
            }

            else ->
                Unit
        }
    }

    /**
     * Passing null only clears the field; the view is told only about a non-null error.
     */
    private fun setError(value: Exception?) {
        this.error = value

        if (value != null) {
            view.notifyErrorOccurred(null, value)
        }
    }

    /**
     * Each loading change makes the view read every data source value again, and this is how
     * results stored just before reach the screen.
     */
    private fun setLoading(value: Boolean) {
        this.isLoading = value

        view.notifyDataChanged()
    }

    // MoneyTransferView.DataSource

    override fun amount(): Float {
        return amount
    }

    override fun charityDonations(): List<CharityDonation> {
        return charityDonations
    }

    override fun error(): Exception? {
        return error
    }

    override fun fundraiser(): Fundraiser? {
        return fundraiser
    }

    override fun isLoading(): Boolean {
        return isLoading
    }

    override fun isTransactionSucceeded(): Boolean {
        return isTransactionSucceeded
    }

    override fun moneyTransferFlow(): MoneyTransferView.MoneyTransferFlow {
        return moneyTransferFlow
    }

    override fun newBalance(): Float? {
        return newBalance
    }

    /**
     * Worked out from the current state on every call rather than stored.
     */
    override fun nextStep(): MoneyTransferView.MoneyTransferNextStep {
        return getNextStep()
    }

    // AuthorizeWithPinController

    override val page: Page
        get() = if (moneyTransferFlow.isCallbackFromBank) {
            // After a bank callback, the page given to the PIN controller is MAIN; otherwise it is
            // MONEY_TRANSFER.
            Page.MAIN
        } else {
            Page.MONEY_TRANSFER
        }

    override val pinDescriptionType: PinDescriptionType
        get() = if (moneyTransferFlow.isDonateToFundraiserWithDirectDebit) {
            // The direct-debit flow shows the recurring description and every other flow shows the
            // balance-protection one.
            PinDescriptionType.RECURRING
        } else {
            PinDescriptionType.PROTECT_BALANCE
        }

    override fun onPinCreateOrChangeCanceled() {
        // Clears the repository's pending donations when PIN setup is cancelled; this controller's
        // own list is unchanged.
        givingRepository.charityDonations = listOf()

        super.onPinCreateOrChangeCanceled()
    }

    override fun onAuthorizationFailed() {
        // Clears the pending donations in the repository in the same way when authorization fails.
        givingRepository.charityDonations = listOf()

        super.onAuthorizationFailed()
    }

    // MoneyTransferView.Delegate

    override fun onBackButtonClicked() {
        navigateToMainPage()
    }

    override fun onNextStepButtonClicked() {
        performNextStep()
    }

    override fun onViewCreate() {
        super.onViewCreate()

        // The deep link uses the loaded fundraiser's id, or else the view's fundraiserId; when
        // both are null it becomes Give(null).
        deepLinkRepository.deepLink = Give(fundraiser?._id ?: fundraiserId)

        // The first matching case wins. For example, a fundraiser and an IBAN with donations
        // pending still give direct debit, and a transaction id with no donations and no
        // fundraiser id gives UPDATE_BALANCE.
        moneyTransferFlow = if (fundraiser != null && iban != null) {
            MoneyTransferView.MoneyTransferFlow.DONATE_TO_FUNDRAISER_WITH_DIRECT_DEBIT
        } else if (fundraiserId != null) {
            MoneyTransferView.MoneyTransferFlow.DONATE_TO_FUNDRAISER_WITH_IDEAL
        } else if (transactionId != null && charityDonations.isNotEmpty()) {
            MoneyTransferView.MoneyTransferFlow.UPDATE_BALANCE_AND_DONATE_TO_CHARITIES
        } else if (charityDonations.isNotEmpty()) {
            MoneyTransferView.MoneyTransferFlow.DONATE_TO_CHARITIES
        } else {
            MoneyTransferView.MoneyTransferFlow.UPDATE_BALANCE
        }

        // Flows where isDonateToCharities holds use the summed donations, direct debit keeps the
        // amount set from outside, and the rest take the bank's amount, or 0f when it is absent.
        amount = if (moneyTransferFlow.isDonateToCharities && charityDonations.isNotEmpty()) {
            charityDonationsAmount
        } else if (moneyTransferFlow.isDonateToFundraiserWithDirectDebit) {
            amount
        } else {
            view.amountFromBank ?: 0f
        }

        // With nothing to transfer, for example a missing bank amount that becomes 0f, the screen
        // closes before any request starts.
        if (amount <= 0f) {
            navigateToMainPage()

            return
        }

        // Does work only when a transaction id is present; donations for the other flows start in
        // onViewResume.
        loadTransactionStatusIfPossible()
    }

    override fun onViewRestore(savedState: BetterBundle) {
        super.onViewRestore(savedState)

        // Missing keys fall back to defaults. The ids and donations are not restored here because
        // init reads them again.
        mustAuthorize = savedState.bundle.getIfPossible<Boolean>("mustAuthorize") ?: false
        // Types that are not simple come back through the JSON branch of getIfPossible, which
        // rethrows parse errors.
        moneyTransferFlow = savedState.bundle.getIfPossible<MoneyTransferView.MoneyTransferFlow>("moneyTransferFlow")
            ?: MoneyTransferView.MoneyTransferFlow.UNKNOWN
        fundraiser = savedState.bundle.getIfPossible<Fundraiser>("fundraiser")
        amount = savedState.bundle.getIfPossible<Float>("amount") ?: 0f
        iban = savedState.bundle.getIfPossible<String>("iban")
        isTransactionSucceeded = savedState.bundle.getIfPossible<Boolean>("isTransactionSucceeded") ?: false
    }

    override fun onViewResume() {
        super.onViewResume()

        // Once the transaction has succeeded, a resume only clears loading, so the result shows
        // without the request being sent again.
        if (isTransactionSucceeded) {
            setLoading(false)

            return
        }

        // A donation that is still running is not sent again.
        if (isDonationInFlight) return

        // No donation starts unless the inherited hasAccess is true.
        if (!hasAccess) return

        // Every resume before success retries the flow's donation, which is why the in-flight
        // check above is needed.
        if (moneyTransferFlow.isDonateToCharities) {
            donateToCharitiesIfPossible()
        } else if (moneyTransferFlow.isDonateToFundraiserWithDirectDebit) {
            donateToFundraiserWithDirectDebitIfPossible()
        }
    }

    override fun onViewSave(state: BetterBundle) {
        super.onViewSave(state)

        state.bundle.putBoolean("mustAuthorize", mustAuthorize)
        state.bundle.putIfPossible("moneyTransferFlow", moneyTransferFlow)
        state.bundle.putIfPossible("fundraiser", fundraiser)
        state.bundle.putFloat("amount", amount)
        // A null IBAN removes any stored one, so a restore reads it as absent instead of an old
        // value.
        iban?.let {
            state.bundle.putCharSequence("iban", it)
        } ?: let {
            state.bundle.remove("iban")
        }
        state.bundle.putBoolean("isTransactionSucceeded", isTransactionSucceeded)
    }

    // PUBLIC GETTERS AND SETTERS

    fun getAmount(): Float {
        return amount
    }

    /**
     * The value is stored without checks; the direct-debit flow keeps it through onViewCreate and
     * sends it.
     */
    fun setAmount(value: Float) {
        this.amount = value
    }

    fun getFundraiser(): Fundraiser? {
        return fundraiser
    }

    fun setFundraiser(value: Fundraiser?) {
        this.fundraiser = value
    }

    fun getIban(): String? {
        return iban
    }

    fun setIban(value: String?) {
        this.iban = value
    }
}

// Simple types are read as stored; any other type is parsed from its JSON string
private inline fun <reified T : Any> Bundle.getIfPossible(key: String): T? {
    // An absent key gives null rather than a type default, so callers can apply their own fallback
    // with ?:.
    if (!containsKey(key)) return null

    // Matches the exact requested class. Float, for example, casts the stored value, while a class
    // such as Fundraiser, or any Parcelable subtype, goes to the JSON branch.
    return when (T::class) {
        Boolean::class, Byte::class, Char::class, Short::class, Int::class, Long::class,
        Float::class, Double::class, CharSequence::class, String::class, Parcelable::class, Uri::class ->
            get(key) as T

        else -> {
            // A value under the key that is not a string gives null here, and a malformed string
            // throws after its stack trace is printed.
            val json = getString(key, null) ?: return null
            try {
                moshi.adapter(T::class.java).fromJson(json)
            } catch (exception: Exception) {
                exception.printStackTrace()
                throw exception
            }
        }
    }
}

// Simple types are stored as they are; any other type is stored as its JSON string
private inline fun <reified T : Any> Bundle.putIfPossible(key: String, value: T?) {
    // The runtime value is checked against the cases in order. Anything not listed, such as an
    // enum that is not Parcelable, is written as JSON with a Moshi adapter for T's class.
    when (value) {
        null -> remove(key)
        is Boolean -> putBoolean(key, value)
        is Byte -> putByte(key, value)
        is Char -> putChar(key, value)
        is Short -> putShort(key, value)
        is Int -> putInt(key, value)
        is Long -> putLong(key, value)
        is Float -> putFloat(key, value)
        is Double -> putDouble(key, value)
        is CharSequence -> putCharSequence(key, value)
        is String -> putString(key, value)
        is Parcelable -> putParcelable(key, value)
        else -> putString(key, moshi.adapter(T::class.java).toJson(value))
    }
}
