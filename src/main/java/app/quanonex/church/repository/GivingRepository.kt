/*
 * Keeps the app's giving state: PIN, chosen bank, balance, charities, fundraisers, banks, saved
 * donation drafts and default amounts. Network work goes through givingApi inside
 * session.withAccessToken, and each successful response is written into the matching property, so
 * callers can read it back later. The PIN, bank, drafts and default amounts are read from
 * encryptedPreferences once, at construction, and are written back from their setters with
 * apply(). As a session observer, it passes new access tokens to the API and wipes giving state on
 * sign-out, invalidation or account deletion.
 */
package app.quanonex.church.repository

import android.content.SharedPreferences
import android.net.Uri
import androidx.annotation.Keep
import app.quanonex.church.api.LocalPdfFile
import app.quanonex.church.api.LocalVideoFile
import app.quanonex.church.api.giving.GivingApi
import app.quanonex.church.common.extension.android.remove
import app.quanonex.church.common.extension.core.replaceElement
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.model.Bank
import app.quanonex.church.model.Charity
import app.quanonex.church.model.CharityDonation
import app.quanonex.church.model.ForgotPinFlow
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.model.LinkPreview
import app.quanonex.church.model.QRCode
import app.quanonex.church.model.RemotePdf
import app.quanonex.church.model.SignedInUser
import com.squareup.moshi.Types
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import java.io.File

class GivingRepository(
    internal val givingApi: GivingApi,
    private val encryptedPreferences: SharedPreferences,
    private val session: Session
) : GivingRepositorySubject, SessionRepository.Observer {
    //region Subject
    private var observers: Set<Observer> = setOf()

    override fun addObserver(observer: Observer) {
        observers += observer
    }

    override fun removeObserver(observer: Observer) {
        observers -= observer
    }
    //endregion

    interface Observer

    /**
     * These are the keys of the entries in encryptedPreferences, and renaming one leaves values
     * saved under the old key unread.
     */
    @Keep
    companion object {
        private const val PIN_KEY = "pin_for_giving"
        private const val CHARITY_DONATIONS_KEY = "charity_donations"
        private const val DEFAULT_CHARITY_AMOUNTS_KEY = "default_charity_amounts"
        private const val SELECTED_BANK_KEY = "selected_bank"
    }

    /**
     * Read once at construction. A stored value that is not a String throws ClassCastException
     * from getString and is treated as no PIN.
     */
    private var pin: String? = if (encryptedPreferences.contains(PIN_KEY)) {
        try {
            encryptedPreferences.getString(PIN_KEY, null)
        } catch (e: ClassCastException) {
            null
        }
    } else {
        null
    }
        set(value) {
            field = value
            // A null value goes through the remove extension for the key. Any other value is
            // written asynchronously with apply(), so the in-memory field changes first.
            if (value == null) {
                encryptedPreferences.remove(PIN_KEY)
            } else {
                encryptedPreferences.edit().putString(PIN_KEY, value).apply()
            }
        }

    /**
     * Stored as Moshi JSON, with two fallbacks: a non-String entry gives null, and JSON that fails
     * to parse logs a stack trace and also gives null.
     */
    var selectedBank: Bank? = if (encryptedPreferences.contains(SELECTED_BANK_KEY)) {
        try {
            val json = encryptedPreferences.getString(SELECTED_BANK_KEY, null)
            if (json == null) {
                null
            } else {
                try {
                    moshi.adapter(Bank::class.java).fromJson(json)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }
        } catch (e: ClassCastException) {
            null
        }
    } else {
        null
    }
        set(value) {
            field = value
            if (value == null) {
                encryptedPreferences.remove(SELECTED_BANK_KEY)
            } else {
                encryptedPreferences.edit().putString(
                    SELECTED_BANK_KEY, moshi.adapter(Bank::class.java).toJson(value)
                ).apply()
            }
        }

    /**
     * Stays null until loadGivingInfo or a non-fundraiser loadTransactionStatus sets it.
     * clearGiving sets it to 0f, not null.
     */
    var balance: Float? = null
        private set

    /**
     * Decoded with a parameterized List<CharityDonation> type. A missing, mistyped or unparsable
     * entry falls back to an empty list, never null.
     */
    var charityDonations: List<CharityDonation> = run {
        val json = if (encryptedPreferences.contains(CHARITY_DONATIONS_KEY)) {
            try {
                encryptedPreferences.getString(CHARITY_DONATIONS_KEY, null)
            } catch (e: ClassCastException) {
                null
            }
        } else {
            null
        }
        json?.let {
            try {
                val type = Types.newParameterizedType(List::class.java, CharityDonation::class.java)
                moshi.adapter<List<CharityDonation>>(type).fromJson(it)
            } catch (e: Exception) {
                null
            }
        } ?: emptyList()
    }
        set(value) {
            field = value
            encryptedPreferences.edit().putString(
                CHARITY_DONATIONS_KEY,
                moshi.adapter(List::class.java).toJson(value)
            ).apply()
        }
    val hasPin: Boolean
        get() = pin != null

    var hasAccess: Boolean = false
        private set
    /**
     * This is the starting value until loadGivingInfo replaces it with the server's figure, and
     * clearGiving does not reset it.
     */
    var transactionCosts: Float = 0.29f
        private set
    var charities: List<Charity> = emptyList()
        private set
    var fundraisers: List<Fundraiser> = emptyList()
        private set
    /**
     * The setter is public, and clearGiving leaves this value as it is.
     */
    var forgotPinFlow: ForgotPinFlow? = null
    var hasLoadedGivingInfoAtLeastOnce = false
        private set
    var givingQRCode: QRCode? = null
        private set
    var banks: List<Bank> = emptyList()
        private set
    /**
     * This holds one amount per position. Float::class.javaObjectType gives the boxed Float type
     * that Moshi needs as a list element.
     */
    private var defaultCharityAmounts: List<Float> = run {
        val json = if (encryptedPreferences.contains(DEFAULT_CHARITY_AMOUNTS_KEY)) {
            try {
                encryptedPreferences.getString(DEFAULT_CHARITY_AMOUNTS_KEY, null)
            } catch (e: ClassCastException) {
                null
            }
        } else {
            null
        }
        json?.let {
            try {
                val type = Types.newParameterizedType(List::class.java, Float::class.javaObjectType)
                moshi.adapter<List<Float>>(type).fromJson(it)
            } catch (e: Exception) {
                null
            }
        } ?: emptyList()
    }
        private set(value) {
            field = value
            encryptedPreferences.edit().putString(
                DEFAULT_CHARITY_AMOUNTS_KEY,
                moshi.adapter(List::class.java).toJson(value)
            ).apply()
        }

    /**
     * A position outside the stored list, including a negative one, yields 2.5f. For example, with
     * [5f] stored, getAmount(3) returns 2.5f.
     */
    fun getAmount(id: Int) = defaultCharityAmounts.getOrNull(id) ?: 2.5f
    /**
     * For example, with [5f] stored, setAmount(2, 10f) builds a list of size max(1, 3) = 3 from
     * getAmount, giving [5f, 2.5f, 2.5f], before replaceElement gets 2 and 10f. The private setter
     * then persists the result.
     */
    fun setAmount(id: Int, value: Float) {
        // Positions not stored yet are filled with their default first, so the list can grow.
        defaultCharityAmounts = List(maxOf(defaultCharityAmounts.size, id + 1), ::getAmount).replaceElement(id, value)
    }

    /**
     * The result is returned as it is and does not update the cached fundraisers list.
     */
    suspend fun getFundraiser(fundraiserId: String): Fundraiser {
        return session.withAccessToken {
            givingApi.getFundraiser(fundraiserId)
        }
    }

    /**
     * Returns the payment url for the balance update
     */
    suspend fun updateBalance(amount: Float): String {
        // Requires selectedBank to be set, otherwise the !! throws before any request. The balance
        // property is not changed here; loadTransactionStatus refreshes it later.
        return session.withAccessToken {
            selectedBank!!.let { selectedBank ->
                givingApi
                    .updateBalance(selectedBank, amount)
                    .paymentUrl
            }
        }
    }

    /**
     * Like updateBalance, this throws if no bank has been selected.
     */
    suspend fun donateToFundraiserWithIdeal(fundraiser: Fundraiser, amount: Float): String {
        return session.withAccessToken {
            val selectedBank = selectedBank!!
            givingApi
                .donateToFundraiserWithIdeal(selectedBank, fundraiser, amount)
                .paymentUrl
        }
    }

    /**
     * This path needs no selected bank, because the IBAN is passed straight to the API.
     */
    suspend fun donateToFundraiserWithDirectDebit(fundraiser: Fundraiser, amount: Float, iban: String) {
        return session.withAccessToken {
            givingApi
                .donateToFundraiserWithDirectDebit(fundraiser, amount, iban)
        }
    }

    /**
     * The parameter shadows the property, hence this.charityDonations. Saved drafts are cleared
     * only after the API call returns, so a failed donation keeps them.
     */
    suspend fun donateToCharities(charityDonations: List<CharityDonation>) {
        session.withAccessToken {
            givingApi.donateToCharities(charityDonations)
            this.charityDonations = listOf()
        }
    }

    suspend fun createCharity(name: String, description: String): Charity {
        return session.withAccessToken {
            givingApi
                .createCharity(name, description)
                .also {
                    // The charity returned by the server is appended only after the request
                    // succeeds.
                    charities += it
                }
        }
    }

    suspend fun updateCharity(charity: Charity, description: String): Charity {
        return session.withAccessToken {
            // The third argument is true here and false in stopCharity, and the current list entry
            // is swapped for the server's copy.
            givingApi
                .updateCharity(charity.id, description, true)
                .also { it ->
                    charities = charities.replaceElement(charity, it)
                }
        }
    }

    suspend fun stopCharity(charity: Charity) {
        session.withAccessToken {
            // The charity's existing description is sent unchanged, and the charity is removed
            // from the local list by equality once the call returns.
            givingApi.updateCharity(charity.id, charity.description, false)
                .also {
                    charities -= charity
                }
        }
    }

    suspend fun createFundraiser(
        name: String,
        description: String,
        localImageFiles: List<File>,
        localVideoFiles: List<LocalVideoFile>,
        localPdfFiles: List<LocalPdfFile>,
        linkPreviews: List<LinkPreview>,
        onUploadProgressUpdatedListener: (Int) -> Unit
    ): Fundraiser {
        // The progress callback is handed straight to the API, and the created fundraiser is
        // appended only on success.
        return session.withAccessToken {
            givingApi
                .createFundraiser(
                    name, description, localImageFiles, localVideoFiles, localPdfFiles, linkPreviews,
                    onUploadProgressUpdatedListener
                ).also {
                    fundraisers = fundraisers + it
                }
        }
    }

    suspend fun stopFundraiser(fundraiser: Fundraiser) {
        session.withAccessToken {
            // The fundraiser is removed from the local list by equality after the API call
            // returns.
            givingApi.stopFundraiser(fundraiser._id).also {
                fundraisers = fundraisers - fundraiser
            }
        }
    }

    suspend fun updateFundraiser(
        fundraiser: Fundraiser,
        localImageFiles: List<File>,
        localVideoFiles: List<LocalVideoFile>,
        localPdfFiles: List<LocalPdfFile>,
        onUploadProgressUpdatedListener: (Int) -> Unit
    ) {
        session.withAccessToken {
            // The server copy carries no local URIs, so each PDF takes the uri of the old
            // fundraiser's PDF with the same key. PDFs that are new get null.
            givingApi.updateFundraiser(
                fundraiser, localImageFiles, localVideoFiles, localPdfFiles, onUploadProgressUpdatedListener
            ).let { updatedFundraiser ->
                updatedFundraiser.pdfs.forEach { pdf ->
                    pdf.uri = fundraiser.pdfs.find { it.key == pdf.key }?.uri
                }
                // The index is taken after the upload and is -1 when the fundraiser is not in the
                // current list.
                val fundraiserIndex = fundraisers.indexOfFirst { it._id == fundraiser._id }
                if (fundraiserIndex >= 0) {
                    fundraisers = fundraisers.replaceElement(fundraiserIndex, updatedFundraiser)
                }
            }
        }
    }

    /*
     * Returns a status and balance for a given transaction
     */
    suspend fun loadTransactionStatus(transactionId: Int, isFundraiser: Boolean): TransactionStatus {
        // The balance is fetched only for non-fundraiser transactions, so fundraiser results
        // always carry a null balance. The cached balance changes only when a non-null value comes
        // back.
        return session.withAccessToken {
            givingApi
                .getTransactionStatus(transactionId, isFundraiser)
                .isSucceeded
                .let { status ->
                    var updatedBalance: Float? = null
                    if (!isFundraiser) {
                        updatedBalance = givingApi
                            .getBalance(transactionId)
                    }
                    if (!isFundraiser && updatedBalance != null) {
                        balance = updatedBalance
                    }

                    TransactionStatus(status, updatedBalance)
                }
        }
    }

    /*
     * Load Charities, Transaction costs, Balance
     */
    suspend fun loadGivingInfo(
        coroutineScope: CoroutineScope, pdfUri: (RemotePdf) -> Uri?
    ): GivingInfo {
        // All four requests start in the caller's scope, so the scope's lifetime governs them. The
        // results are written one by one as they are awaited, so if the transaction-costs request
        // throws, balance is already updated while fundraisers and charities keep their old
        // values. hasLoadedGivingInfoAtLeastOnce and the PDF URIs are set only after every await
        // succeeds.
        return session.withAccessToken {
            // Start all requests in parallel
            val transactionCosts = coroutineScope.async { givingApi.getTransactionCosts() }
            val balance = coroutineScope.async { givingApi.getBalance() }
            val charitiesResponse = coroutineScope.async { givingApi.getCharities() }
            val fundraisers = coroutineScope.async { loadFundraisersSafely() }

            // Wait for all requests to return
            charitiesResponse.await().let { charities ->
                this.balance = balance.await()
                this.transactionCosts = transactionCosts.await()
                this.fundraisers = fundraisers.await()
                this.charities = charities.charities
                this.givingQRCode = charities.qrCode

                this.hasLoadedGivingInfoAtLeastOnce = true

                // pdfUri is applied to every PDF of every held fundraiser, including the fallback
                // list from loadFundraisersSafely.
                this.fundraisers.flatMap { it.pdfs }
                    .forEach { pdf ->
                        pdf.uri = pdfUri(pdf)
                    }
            }

            GivingInfo(
                this.balance,
                this.charities,
                this.fundraisers
            )
        }
    }

    /**
     * Any exception returns the list already held, so a fundraiser failure does not fail the whole
     * loadGivingInfo call.
     */
    private suspend fun loadFundraisersSafely() = try {
        givingApi.getFundraisers()
    } catch (e: Exception) {
        fundraisers
    }

    /*
     * Load Banks
     */
    suspend fun loadBanks(): List<Bank> {
        // The fetched banks are also cached in banks for later reads.
        return session.withAccessToken {
            givingApi
                .getBanks()
                .also { banks = it }
        }
    }

    fun isValidPin(enteredPin: String?): Boolean {
        // The comparison also sets hasAccess, so a wrong entry revokes access that was granted
        // earlier.
        hasAccess = enteredPin == this.pin
        return hasAccess
    }

    fun updatePin(pin: String) {
        // The PIN is persisted through the setter and access is granted at once, with no check of
        // the previous PIN.
        this.pin = pin
        hasAccess = true
    }

    fun revokeAccess() {
        hasAccess = false
    }

    override fun onAccessTokenUpdated(newAccessToken: String?) {
        givingApi.setAccessToken(newAccessToken)
    }

    override fun onSignedOut() {
        clearGiving()
    }

    override fun onSessionInvalidated() {
        clearGiving()
    }

    override fun onAccountDeleted() {
        clearGiving()
    }

    /**
     * The PIN and bank entries go through the remove extension, while the default amounts and
     * drafts are rewritten as empty JSON lists. banks, transactionCosts and forgotPinFlow are left
     * as they are.
     */
    private fun clearGiving() {
        selectedBank = null
        pin = null
        // Access granted with the old PIN does not outlive it.
        hasAccess = false
        balance = 0f
        charities = emptyList()
        fundraisers = emptyList()
        defaultCharityAmounts = emptyList()
        charityDonations = emptyList()
        givingQRCode = null
        hasLoadedGivingInfoAtLeastOnce = false
    }
}

/**
 * Observer registration for GivingRepository, kept apart as its own interface.
 */
interface GivingRepositorySubject {
    /**
     * GivingRepository implements these by replacing its observer set, so registering the same
     * observer twice keeps only one entry.
     */
    fun addObserver(observer: GivingRepository.Observer)
    fun removeObserver(observer: GivingRepository.Observer)
}
