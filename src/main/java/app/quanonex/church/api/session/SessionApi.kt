package app.quanonex.church.api.session

import androidx.annotation.Keep
import java.util.Locale

/**
 * The session endpoints of the backend. The calls that take an accessToken send it only with that
 * one request.
 */
@Keep
interface SessionApi {
    suspend fun signIn(emailAddress: String, password: String, applicationId: String): SignInResponse

    suspend fun confirmSignIn(body: ConfirmSignInBody): ConfirmSignInResponse

    /**
     * The locale is sent as its language tag.
     */
    suspend fun signUp(emailAddress: String, password: String, applicationId: String, locale: Locale)

    suspend fun signOut(accessToken: String)

    suspend fun resendConfirmationCode(emailAddress: String, applicationId: String)

    suspend fun forgotPassword(emailAddress: String, applicationId: String)

    suspend fun checkEmailAddress(emailAddress: String, applicationId: String): CheckEmailAddressResponse

    suspend fun confirmForgotPassword(
        confirmationCode: String,
        applicationId: String,
        emailAddress: String,
        newPassword: String,
    )

    suspend fun refreshAccessToken(refreshToken: String): RefreshAccessTokenResponse

    suspend fun changePassword(accessToken: String, currentPassword: String, newPassword: String)

    suspend fun deleteAccount(accessToken: String)
}
