/*
 * Declares the giving operations for charities, transactions and fundraisers. Every member except
 * setAccessToken is a suspend function, so it must be called from a coroutine. The two iDEAL
 * operations return a payment URL response rather than a result value.
 */
package app.quanonex.church.api.giving

import androidx.annotation.Keep
import app.quanonex.church.api.LocalPdfFile
import app.quanonex.church.api.LocalVideoFile
import app.quanonex.church.model.Bank
import app.quanonex.church.model.Charity
import app.quanonex.church.model.CharityDonation
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.model.LinkPreview
import java.io.File

@Keep
interface GivingApi {
    fun setAccessToken(accessToken: String?)

    /**
     * Charity
     */

    suspend fun getCharities(): GetCharitiesResponse
    suspend fun createCharity(name: String, description: String): Charity
    suspend fun updateCharity(charityId: Int, description: String, isActive: Boolean): Charity


    /**
     * Transaction
     */

    suspend fun getBanks(): List<Bank>
    suspend fun donateToCharities(charityDonations: List<CharityDonation>)
    /**
     * Returns a payment URL response, not the new balance.
     */
    suspend fun updateBalance(bank: Bank, amount: Float): StartIdealTransactionResponse
    suspend fun getTransactionStatus(transactionId: Int, isFundraiser: Boolean): GetTransactionStatusResponse
    suspend fun getTransactionCosts(): Float


    /**
     * Fundraiser
     */

    suspend fun getBalance(transactionId: Int? = null): Float
    /**
     * Needs a Bank and returns a payment URL, while the direct-debit variant below takes an IBAN
     * and returns nothing.
     */
    suspend fun donateToFundraiserWithIdeal(bank: Bank, fundraiser: Fundraiser, amount: Float): StartIdealTransactionResponse
    suspend fun donateToFundraiserWithDirectDebit(fundraiser: Fundraiser, amount: Float, iban: String)
    suspend fun getFundraisers(): List<Fundraiser>
    suspend fun getFundraiser(fundraiserId: String): Fundraiser
    /**
     * Takes images, videos, PDFs and link previews together, and reports upload progress to the
     * listener as an Int.
     */
    suspend fun createFundraiser(
        name: String,
        description: String,
        localImageFiles: List<File>,
        localVideoFiles: List<LocalVideoFile>,
        localPdfFiles: List<LocalPdfFile>,
        linkPreviews: List<LinkPreview>,
        onUploadProgressUpdatedListener: (Int) -> Unit
    ): Fundraiser

    /**
     * Takes an existing Fundraiser in place of name, description and link previews, plus new local
     * files and the same progress listener.
     */
    suspend fun updateFundraiser(
        fundraiser: Fundraiser,
        localImageFiles: List<File>,
        localVideoFiles: List<LocalVideoFile>,
        localPdfFiles: List<LocalPdfFile>,
        onUploadProgressUpdatedListener: (Int) -> Unit
    ): Fundraiser
    /**
     * Fundraisers use String ids here, while charities use Int ids.
     */
    suspend fun stopFundraiser(fundraiserId: String)
}
