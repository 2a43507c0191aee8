/*
 * Provides sign-in, sign-up, password and account operations against a backend through Retrofit.
 * Each public method builds a request body from its arguments and wraps the call in
 * withExceptionHandler. It then delegates to the matching suspend method of the nested Api
 * interface, whose proxy is created once from the inherited retrofit instance. Calls that act for
 * a signed-in user put the caller's access token on the shared authorizationInterceptor for that
 * one request and clear it in a finally block. That token field is state shared by every request
 * this instance sends.
 */
package app.quanonex.church.api.session

import androidx.annotation.Keep
import app.quanonex.church.api.AuthorizationInterceptor
import app.quanonex.church.api.BackendClient
import java.util.Locale
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.POST

/**
 * The same interceptor object goes to BackendClient and is kept here, so writing its accessToken
 * changes what requests sent through this client carry.
 */
@Keep
class SessionApiImpl(
    baseUrl: String,
    private val authorizationInterceptor: AuthorizationInterceptor = AuthorizationInterceptor()
) : BackendClient(
    baseUrl = baseUrl,
    authorizationInterceptor = authorizationInterceptor
), SessionApi {
    
    /**
     * Returns the parsed server response as is; any failure goes through withExceptionHandler
     * instead of reaching the caller raw.
     */
    override suspend fun signIn(
        emailAddress: String,
        password: String,
        applicationId: String,
    ): SignInResponse = withExceptionHandler {
        api.signIn(
            signInBody = SignInBody(
                emailAddress = emailAddress,
                password = password,
                applicationId = applicationId,
            ),
        )
    }
    
    /**
     * The caller builds the body, and it is forwarded unchanged.
     */
    override suspend fun confirmSignIn(
        body: ConfirmSignInBody,
    ): ConfirmSignInResponse = withExceptionHandler {
        api.confirmSignIn(
            body = body,
        )
    }
    
    /**
     * The locale is sent as a language tag, so Locale.US becomes "en-US".
     */
    override suspend fun signUp(
        emailAddress: String,
        password: String,
        applicationId: String,
        locale: Locale,
    ) {
        withExceptionHandler {
            api.signUp(
                signUpBody = SignUpBody(
                    emailAddress = emailAddress,
                    password = password,
                    applicationId = applicationId,
                    language = locale.toLanguageTag(),
                ),
            )
        }
    }
    
    /**
     * The server learns which session to end only from the token set on the interceptor, because
     * the request has no body.
     */
    override suspend fun signOut(accessToken: String) {
        withExceptionHandler {
            // The finally block runs inside withExceptionHandler, so the token is cleared before a
            // failure reaches the handler. It is cleared even on cancellation, so later calls such
            // as signIn or refreshAccessToken never carry it.
            try {
                authorizationInterceptor.accessToken = accessToken
                api.signOut()
            } finally {
                authorizationInterceptor.accessToken = null
            }
        }
    }
    
    override suspend fun resendConfirmationCode(
        emailAddress: String,
        applicationId: String,
    ) {
        withExceptionHandler {
            api.resendConfirmationCode(
                resendConfirmationCodeBody = ResendConfirmationCodeBody(
                    emailAddress = emailAddress,
                    applicationId = applicationId,
                ),
            )
        }
    }
    
    override suspend fun forgotPassword(
        emailAddress: String,
        applicationId: String,
    ) {
        withExceptionHandler {
            api.forgotPassword(
                forgotPasswordBody = ForgotPasswordBody(
                    emailAddress = emailAddress,
                    applicationId = applicationId,
                ),
            )
        }
    }
    
    override suspend fun checkEmailAddress(
        emailAddress: String,
        applicationId: String,
    ): CheckEmailAddressResponse = withExceptionHandler {
        api.checkEmailAddress(
            checkEmailAddressBody = CheckEmailAddressBody(
                emailAddress = emailAddress,
                applicationId = applicationId,
            ),
        )
    }
    
    /**
     * The parameter order differs from the body's field order; named arguments put newPassword
     * into the body's password field.
     */
    override suspend fun confirmForgotPassword(
        confirmationCode: String,
        applicationId: String,
        emailAddress: String,
        newPassword: String,
    ) {
        withExceptionHandler {
            api.confirmForgotPassword(
                confirmForgotPasswordBody = ConfirmForgotPasswordBody(
                    confirmationCode = confirmationCode,
                    emailAddress = emailAddress,
                    applicationId = applicationId,
                    password = newPassword,
                ),
            )
        }
    }
    
    /**
     * The refresh token travels in the body rather than through the interceptor, so no access
     * token is needed for this call.
     */
    override suspend fun refreshAccessToken(
        refreshToken: String,
    ): RefreshAccessTokenResponse = withExceptionHandler {
        api.refreshAccessToken(
            refreshAccessTokenBody = RefreshAccessTokenBody(
                refreshToken = refreshToken,
            ),
        )
    }

    /**
     * This uses the same set-then-clear token pattern as signOut, so the server sees the password
     * change as coming from the holder of accessToken.
     */
    override suspend fun changePassword(
        accessToken: String,
        currentPassword: String,
        newPassword: String,
    ) {
        withExceptionHandler {
            try {
                authorizationInterceptor.accessToken = accessToken
                api.changePassword(
                    changePasswordBody = ChangePasswordBody(
                        currentPassword = currentPassword,
                        newPassword = newPassword,
                    ),
                )
            } finally {
                authorizationInterceptor.accessToken = null
            }
        }
    }

    /**
     * The token is set and cleared the same way as in signOut and changePassword. The request is a
     * DELETE with no body.
     */
    override suspend fun deleteAccount(accessToken: String) {
        withExceptionHandler {
            try {
                authorizationInterceptor.accessToken = accessToken
                api.deleteAccount()
            } finally {
                authorizationInterceptor.accessToken = null
            }
        }
    }

    /**
     * Paths are relative and resolve against the baseUrl given to the retrofit instance. Methods
     * declared without a return type give Unit, and their response body is not parsed.
     */
    interface Api {
        @POST("v1/session/signin")
        suspend fun signIn(
            @Body signInBody: SignInBody,
        ): SignInResponse
        
        @POST("v1/session/signin/confirm")
        suspend fun confirmSignIn(
            @Body body: ConfirmSignInBody,
        ): ConfirmSignInResponse
        
        @POST("v1/session/signup")
        suspend fun signUp(
            @Body signUpBody: SignUpBody,
        )
        
        @POST("v1/session/signout")
        suspend fun signOut()
        
        @POST("v1/session/signup/resendconfirmationcode")
        suspend fun resendConfirmationCode(
            @Body resendConfirmationCodeBody: ResendConfirmationCodeBody,
        )
        
        @POST("v1/session/forgotpassword")
        suspend fun forgotPassword(
            @Body forgotPasswordBody: ForgotPasswordBody,
        )

        @POST("v1/session/checkemailaddress")
        suspend fun checkEmailAddress(
            @Body checkEmailAddressBody: CheckEmailAddressBody,
        ): CheckEmailAddressResponse
        
        @POST("v1/session/forgotpassword/confirm")
        suspend fun confirmForgotPassword(
            @Body confirmForgotPasswordBody: ConfirmForgotPasswordBody,
        )
        
        @POST("v1/session/accesstoken")
        suspend fun refreshAccessToken(
            @Body refreshAccessTokenBody: RefreshAccessTokenBody,
        ): RefreshAccessTokenResponse
        
        @POST("v1/session/changepassword")
        suspend fun changePassword(
            @Body changePasswordBody: ChangePasswordBody,
        )

        @DELETE("v1/session/account")
        suspend fun deleteAccount()
    }
    
    /**
     * This initializer runs during construction, after BackendClient has set up retrofit. The
     * proxy is therefore ready before any of the methods above can be called.
     */
    private val api: Api = retrofit.create(Api::class.java)
}
