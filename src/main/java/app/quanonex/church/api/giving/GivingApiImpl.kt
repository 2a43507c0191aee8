/*
 * Implements the giving backend calls by mapping each GivingApi method onto one Retrofit endpoint
 * declared in the nested Api interface. Each public method turns domain models into a request
 * body, calls the generated proxy and runs inside withExceptionHandler, or
 * withExceptionHandlerSupportingNoContent for stopping a fundraiser. The access token lives in the
 * authorization interceptor shared with BackendClient, so setAccessToken affects every later
 * request from this instance. Creating and updating a fundraiser send multipart forms wrapped in
 * ProgressRequestBody, which passes upload progress to the caller's listener.
 */
package app.quanonex.church.api.giving

import androidx.annotation.Keep
import app.quanonex.church.api.AuthorizationInterceptor
import app.quanonex.church.api.BackendClient
import app.quanonex.church.api.LocalPdfFile
import app.quanonex.church.api.LocalVideoFile
import app.quanonex.church.common.extension.okhttp3.addFormDataPartWithOptionalValue
import app.quanonex.church.model.Bank
import app.quanonex.church.model.Charity
import app.quanonex.church.model.CharityDonation
import app.quanonex.church.model.Fundraiser
import app.quanonex.church.model.LinkPreview
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import app.quanonex.church.api.ProgressRequestBody
import java.io.File

/**
 * The interceptor is kept as a field and also handed to BackendClient, so a token set here is the
 * one used by the client's requests. The default argument gives each instance its own interceptor
 * unless one is supplied.
 */
@Keep
class GivingApiImpl(
    baseUrl: String,
    private val authorizationInterceptor: AuthorizationInterceptor = AuthorizationInterceptor()
) : BackendClient(baseUrl, authorizationInterceptor), GivingApi {

    /**
     * Paths are relative to baseUrl and carry their own version prefix, so endpoints mix v1, v2
     * and v3. Methods declared without a return type discard the response body.
     */
    interface Api {

        @POST("v1/giving/charities/donate")
        suspend fun donateToCharities(
            @Body donateToCharitiesBody: List<DonateToCharityBody>,
        )

        /**
         * Shares its URL with donateToFundraiserWithIdeal. Only the body differs: this one sends
         * an IBAN, the other a bank BIC.
         */
        @POST("v1/giving/fundraisers/{fundraiserId}/donate")
        suspend fun donateToFundraiserWithDirectDebit(
            @Path("fundraiserId") fundraiserId: String,
            @Body body: DonateToFundraiserBodyWithDirectDebit
        )

        /**
         * Returns Response<Unit> rather than a parsed model. It is the only call handled by
         * withExceptionHandlerSupportingNoContent.
         */
        @PATCH("v1/admin/giving/fundraisers/{fundraiserId}/stop")
        suspend fun stopFundraiser(
            @Path("fundraiserId") fundraiserId: String,
        ): Response<Unit>

        @POST("v1/giving/charities")
        suspend fun createCharity(@Body createCharityBody: CreateCharityBody): Charity

        @POST("v1/giving/fundraisers")
        suspend fun createFundraiser(
            @Body body: RequestBody
        ): Fundraiser

        @POST("v1/giving/fundraisers/{fundraiserId}/donate")
        suspend fun donateToFundraiserWithIdeal(
            @Path("fundraiserId") fundraiserId: String,
            @Body requestBody: DonateToFundraiserBodyWithIdeal
        ): StartIdealTransactionResponse

        @GET("v1/giving/balance")
        suspend fun getBalance(
            @Query("transactionId") transactionId: Int?,
        ): GetBalanceResponse

        @GET("v1/giving/banks")
        suspend fun getBanks(): List<Bank>

        @GET("v2/giving/charities")
        suspend fun getCharities(): GetCharitiesResponse

        @GET("v2/giving/fundraisers/{fundraiserId}")
        suspend fun getFundraiser(
            @Path("fundraiserId") fundraiserId: String,
        ): Fundraiser

        @GET("v3/giving/fundraisers")
        suspend fun getFundraisers(): GetFundraisersResponse

        @GET("v1/giving/transactioncosts")
        suspend fun getTransactionCosts(): TransactionCostsResponse

        @GET("v1/giving/transactions/{transactionId}/status")
        suspend fun getTransactionStatus(
            @Path("transactionId") transactionId: Int,
            @Query("isFundraiser") isFundraiser: Boolean
        ): GetTransactionStatusResponse

        @POST("v1/giving/balance")
        suspend fun updateBalance(@Body requestBody: StartIdealTransactionBody): StartIdealTransactionResponse

        @PATCH("v1/giving/charities/{charityId}")
        suspend fun updateCharity(
            @Path("charityId") charityId: Int,
            @Body updateCharityBody: UpdateCharityBody
        ): Charity

        @PATCH("v1/giving/fundraisers/{fundraiserId}")
        suspend fun updateFundraiser(
            @Path("fundraiserId") fundraiserId: String,
            @Body body: RequestBody
        ): Fundraiser
    }

    /**
     * Built once from the retrofit instance inherited from BackendClient. The superclass
     * constructor has already run when this initializer executes.
     */
    private val api = retrofit.create(Api::class.java)

    /**
     * Copies only charityId and amount from each donation and sends the whole list in one request.
     * An empty list is still sent as an empty array.
     */
    override suspend fun donateToCharities(charityDonations: List<CharityDonation>) =
        withExceptionHandler {
            api.donateToCharities(
                charityDonations.map {
                    DonateToCharityBody(
                        charityId = it.charityId,
                        amount = it.amount
                    )
                }
            )
        }

    /**
     * The fundraiser is used only for its _id, which goes into the URL path.
     */
    override suspend fun donateToFundraiserWithDirectDebit(
        fundraiser: Fundraiser,
        amount: Float,
        iban: String
    ) = withExceptionHandler {
        api.donateToFundraiserWithDirectDebit(
            fundraiserId = fundraiser._id,
            body = DonateToFundraiserBodyWithDirectDebit(
                amount = amount,
                iban = iban
            )
        )
    }

    override suspend fun stopFundraiser(fundraiserId: String) =
        withExceptionHandlerSupportingNoContent {
            api.stopFundraiser(fundraiserId)
        }

    override suspend fun createCharity(name: String, description: String) =
        withExceptionHandler {
            api.createCharity(
                createCharityBody = CreateCharityBody(
                    name = name,
                    description = description
                )
            )
        }

    /**
     * Form parts are added in a fixed order: name, then description through the optional-value
     * helper, then image, video and PDF files, then link previews. The listener receives the Int
     * values reported by ProgressRequestBody.
     */
    override suspend fun createFundraiser(
        name: String,
        description: String,
        localImageFiles: List<File>,
        localVideoFiles: List<LocalVideoFile>,
        localPdfFiles: List<LocalPdfFile>,
        linkPreviews: List<LinkPreview>,
        onUploadProgressUpdatedListener: (Int) -> Unit
    ) = withExceptionHandler {
        val multipartBodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("name", name)
            .addFormDataPartWithOptionalValue("description", description)
            .addFormDataImageFiles(localImageFiles)
            .addFormDataVideoFiles(localVideoFiles)
            .addFormDataPdfFiles(localPdfFiles)
            .addFormDataLinkPreviews(linkPreviews)

        // The built multipart body is wrapped, so the wrapper rather than the builder is the body
        // Retrofit writes.
        api.createFundraiser(
            ProgressRequestBody(
                multipartBodyBuilder.build(),
                onUploadProgressUpdatedListener
            )
        )
    }

    /**
     * Sends the amount together with the selected bank's BIC and returns the response that starts
     * the iDEAL transaction.
     */
    override suspend fun donateToFundraiserWithIdeal(
        bank: Bank,
        fundraiser: Fundraiser,
        amount: Float
    ) = withExceptionHandler {
        api.donateToFundraiserWithIdeal(
            fundraiserId = fundraiser._id,
            requestBody = DonateToFundraiserBodyWithIdeal(
                amount = amount,
                bic = bank.bic
            )
        )
    }

    /**
     * Unwraps the response and returns only its amount.
     */
    override suspend fun getBalance(transactionId: Int?) =
        withExceptionHandler {
            api.getBalance(transactionId = transactionId).amount
        }

    override suspend fun getBanks() =
        withExceptionHandler {
            api.getBanks()
        }

    override suspend fun getCharities() =
        withExceptionHandler {
            api.getCharities()
        }

    override suspend fun getFundraiser(fundraiserId: String) =
        withExceptionHandler {
            api.getFundraiser(
                fundraiserId = fundraiserId
            )
        }

    /**
     * Returns the fundraisers list from the wrapper response, not the wrapper itself.
     */
    override suspend fun getFundraisers() =
        withExceptionHandler {
            api.getFundraisers().fundraisers
        }

    override suspend fun getTransactionCosts() =
        withExceptionHandler {
            api.getTransactionCosts().transactionCosts
        }

    /**
     * isFundraiser is always sent as a query parameter, alongside the transaction id in the path.
     */
    override suspend fun getTransactionStatus(transactionId: Int, isFundraiser: Boolean) =
        withExceptionHandler {
            api.getTransactionStatus(
                transactionId = transactionId,
                isFundraiser = isFundraiser
            )
        }

    /**
     * Makes no network call. It only updates the interceptor's token, so it takes effect on the
     * next request.
     */
    override fun setAccessToken(accessToken: String?) {
        authorizationInterceptor.accessToken = accessToken
    }

    /**
     * Uses the same request and response types as an iDEAL start. The BIC comes first in the
     * constructor here, while the donation body passes it by name.
     */
    override suspend fun updateBalance(bank: Bank, amount: Float) =
        withExceptionHandler {
            api.updateBalance(StartIdealTransactionBody(bank.bic, amount))
        }

    /**
     * Only the description and active flag can be changed. The charity name is not part of the
     * update body.
     */
    override suspend fun updateCharity(charityId: Int, description: String, isActive: Boolean) =
        withExceptionHandler {
            api.updateCharity(
                charityId = charityId,
                updateCharityBody = UpdateCharityBody(description, isActive)
            )
        }

    /**
     * Sends the fundraiser's full current state rather than a diff. The existing images, videos
     * and PDFs come from the model, followed by the new local files. Link previews come only from
     * the model, because this method takes no new ones.
     */
    override suspend fun updateFundraiser(
        fundraiser: Fundraiser,
        localImageFiles: List<File>,
        localVideoFiles: List<LocalVideoFile>,
        localPdfFiles: List<LocalPdfFile>,
        onUploadProgressUpdatedListener: (Int) -> Unit
    ) = withExceptionHandler {
        val multipartBodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("name", fundraiser.name)
            .addFormDataPartWithOptionalValue("description", fundraiser.description)
            .addFormDataImages(fundraiser.images)
            .addFormDataVideos(fundraiser.videos)
            .addFormDataPdfs(fundraiser.pdfs)
            .addFormDataImageFiles(localImageFiles)
            .addFormDataVideoFiles(localVideoFiles)
            .addFormDataPdfFiles(localPdfFiles)
            .addFormDataLinkPreviews(fundraiser.linkPreviews)

        // The fundraiser id comes from the model, so the same object supplies both the target URL
        // and the form contents.
        api.updateFundraiser(
            fundraiserId = fundraiser._id,
            body = ProgressRequestBody(
                multipartBodyBuilder.build(),
                onUploadProgressUpdatedListener
            )
        )
    }
}
