/*
 * Implements the user calls by wrapping a Retrofit interface. Each public method forwards its
 * arguments to the matching Api endpoint inside withExceptionHandler from BackendClient. Some
 * inputs are converted first: update properties become a request body, and image files become
 * multipart parts. The authorization interceptor given to the constructor is the same instance
 * handed to BackendClient, and setAccessToken changes its token in place.
 */
package app.quanonex.church.api.user

import androidx.annotation.Keep
import app.quanonex.church.api.AuthorizationInterceptor
import app.quanonex.church.api.BackendClient
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.Image
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.model.UpdateUserProperties
import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.POST
import retrofit2.http.Path
import java.io.File

/**
 * Keep stops code shrinking from removing or renaming this class. The default interceptor is
 * created anew for each instance, so two clients built without one do not share a token.
 */
@Keep
class UserApiImpl(
    baseUrl: String,
    private val authorizationInterceptor: AuthorizationInterceptor = AuthorizationInterceptor()
) : BackendClient(baseUrl, authorizationInterceptor), UserApi {

    /**
     * Retrofit builds the implementation from the annotations on Api, using the retrofit instance
     * inherited from BackendClient.
     */
    private val api = retrofit.create(Api::class.java)

    /**
     * Update a user
     */
    override suspend fun updateUser(
        userId: String,
        updateUserProperties: UpdateUserProperties,
    ): SignedInUser {
        // The properties are mapped to UpdateUserBody before sending, and the returned
        // SignedInUser is the decoded response body.
        return withExceptionHandler {
            api.updateUser(userId, updateUserProperties.toUpdateUserBody())
        }
    }

    /**
     * Update the profile image of a user
     */
    override suspend fun updateImage(
        userId: String,
        localImage: LocalImage,
        fullSizeImage: File,
        thumbnailImage: File,
    ): Image {
        return withExceptionHandler {
            // Both bodies are built from the same localImage, and only the file differs. Both
            // parts also reuse localImage.name as their file name.
            val fullSizeBody = createRequestBody(localImage, fullSizeImage)
            val fullSizePart = createPartBody("fullSizeImage", localImage.name, fullSizeBody)
            val thumbnailBody = createRequestBody(localImage, thumbnailImage)
            val thumbnailPart = createPartBody("thumbnailImage", localImage.name, thumbnailBody)
            // The full-size part is passed before the thumbnail, matching the order of the Api
            // parameters.
            api.updateImage(userId, fullSizePart, thumbnailPart)
        }
    }

    /**
     * Approve a user
     */
    override suspend fun approveUser(userId: String) {
        // The Api method returns nothing, so this call has no result to pass back.
        withExceptionHandler {
            api.approveUser(userId)
        }
    }

    /**
     * Deny a user
     */
    override suspend fun denyUser(userId: String) {
        withExceptionHandler {
            api.denyUser(userId)
        }
    }

    /**
     * Delete a user
     */
    override suspend fun deleteUser(userId: String) {
        withExceptionHandler {
            api.deleteUser(userId)
        }
    }

    /**
     * Get the signed in user
     */
    override suspend fun getSignedInUser(userId: String): SignedInUser {
        return withExceptionHandler {
            api.getUser(userId)
        }
    }

    /**
     * Get the users of the church
     */
    override suspend fun getChurchMembers(): List<ChurchMember> {
        return withExceptionHandler {
            api.getChurchMembers()
        }
    }

    /**
     * Get a church member by the id of the member
     */
    override suspend fun getChurchMember(userId: String): ChurchMember {
        return withExceptionHandler {
            api.getChurchMember(userId)
        }
    }

    /**
     * Update MFA settings
     */
    override suspend fun updateMFASettings(
        userId: String,
        body: UpdateMFASettingsBody
    ): SignedInUser {
        return withExceptionHandler {
            api.updateMFASettings(userId, body)
        }
    }

    /**
     * Resend the MFA confirmation code to confirm MFA settings
     */
    override suspend fun resendMFAConfirmationCode() {
        withExceptionHandler {
            api.resendMFAConfirmationCode()
        }
    }

    /**
     * Confirm MFA settings
     */
    override suspend fun confirmMFA(body: ConfirmMFABody): SignedInUser {
        return withExceptionHandler {
            api.confirmMFA(body)
        }
    }

    /**
     * Set the access token
     */
    override fun setAccessToken(accessToken: String?) {
        // The token is written straight into the interceptor shared with BackendClient. A null
        // value is stored as is.
        authorizationInterceptor.accessToken = accessToken
    }

    /**
     * The paths are relative, so Retrofit resolves them against the base URL of the retrofit
     * instance.
     */
    interface Api {
        @PUT("v1/users/{userId}")
        suspend fun updateUser(
            @Path("userId") userId: String,
            @Body updateUserBody: UpdateUserBody,
        ): SignedInUser

        /**
         * Multipart sends both parts in one request body, with part names coming from
         * createPartBody.
         */
        @Multipart
        @PUT("v1/users/{userId}/image")
        suspend fun updateImage(
            @Path("userId") userId: String,
            @Part fullSizeImage: MultipartBody.Part,
            @Part thumbnailImage: MultipartBody.Part,
        ): Image

        @PUT("v1/users/{userId}/approve")
        suspend fun approveUser(
            @Path("userId") userId: String,
        )

        @PUT("v1/users/{userId}/deny")
        suspend fun denyUser(
            @Path("userId") userId: String,
        )

        @DELETE("v1/users/{userId}")
        suspend fun deleteUser(
            @Path("userId") userId: String,
        )

        /**
         * getUser and getChurchMember use the same GET path, and only the type the response is
         * decoded into differs.
         */
        @GET("v1/users/{userId}")
        suspend fun getUser(
            @Path("userId") userId: String,
        ): SignedInUser

        @GET("v1/users")
        suspend fun getChurchMembers(): List<ChurchMember>

        @GET("v1/users/{userId}")
        suspend fun getChurchMember(
            @Path("userId") userId: String
        ): ChurchMember

        @PUT("v1/users/{userId}/mfasettings")
        suspend fun updateMFASettings(
            @Path("userId") userId: String,
            @Body updateMFASettingsBody: UpdateMFASettingsBody
        ): SignedInUser

        /**
         * Unlike updateMFASettings, these two MFA calls carry no userId in the path.
         */
        @POST("v1/users/mfasettings/resendconfirmationcode")
        suspend fun resendMFAConfirmationCode()

        @POST("v1/users/mfasettings/confirm")
        suspend fun confirmMFA(@Body body: ConfirmMFABody): SignedInUser
    }
}
