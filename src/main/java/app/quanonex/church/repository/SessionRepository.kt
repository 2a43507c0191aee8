package app.quanonex.church.repository

import android.content.SharedPreferences

import androidx.annotation.Keep

import app.quanonex.church.api.DonkeyApiErrorTypes
import app.quanonex.church.api.DonkeyApiException
import app.quanonex.church.api.devicetoken.DeviceTokenApi
import app.quanonex.church.api.session.ConfirmSignInBody
import app.quanonex.church.api.session.ConfirmSignInResponse
import app.quanonex.church.api.session.SessionApi
import app.quanonex.church.api.session.SignInResponse
import app.quanonex.church.common.extension.android.remove
import app.quanonex.church.common.extension.firebase.getTokenAsync
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.deviceid.DeviceIdRepository
import app.quanonex.church.model.SignedInUser

import com.google.firebase.messaging.FirebaseMessaging

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.joda.time.DateTime

import retrofit2.HttpException

import java.net.HttpURLConnection
import java.util.Locale

/**
 * SessionRepository is responsible for everything regarding the current user session.
 */
class SessionRepository(
    private val sessionApi: SessionApi,
    private val deviceTokenApi: DeviceTokenApi,
    private val encryptedPreferences: SharedPreferences,
    private val firebaseMessaging: FirebaseMessaging,
    private val applicationId: String,
    private val locale: Locale,
    private val deviceIdRepository: DeviceIdRepository,
) : Session, SessionRepositorySubject {
    /* ===============
     * Private members
     * =============== */

    @Keep
    companion object {
        private const val ACCESS_TOKEN_KEY = "access_token"
        private const val REFRESH_TOKEN_KEY = "refresh_token"
        private const val EXPIRES_AT_KEY = "expires_at"
    }

    // A stored value of another type is ignored
    var accessToken: String? = try {
        encryptedPreferences.getString(ACCESS_TOKEN_KEY, null)
    } catch (e: ClassCastException) {
        null
    }
        /**
         * This writes preferences before notifying, so observers reading them see the new value.
         * It notifies even when the value is unchanged.
         */
        private set(value) {
            field = value

            if (value == null) {
                encryptedPreferences.remove(ACCESS_TOKEN_KEY)
            } else {
                encryptedPreferences.edit().putString(ACCESS_TOKEN_KEY, value).apply()
            }

            // Notify observers of the new access token
            observers.forEach { it.onAccessTokenUpdated(value) }

            // Update the access token on the device API
            deviceTokenApi.setAccessToken(field)
        }

    var refreshToken: String? = try {
        encryptedPreferences.getString(REFRESH_TOKEN_KEY, null)
    } catch (e: ClassCastException) {
        null
    }
        private set(value) {
            field = value

            if (value == null) {
                encryptedPreferences.remove(REFRESH_TOKEN_KEY)
            } else {
                encryptedPreferences.edit().putString(REFRESH_TOKEN_KEY, value).apply()
            }
        }

    var expiresAt: DateTime? = try {
        encryptedPreferences.getString(EXPIRES_AT_KEY, null)?.let {
            try {
                // Expiry is stored as Moshi JSON. An unreadable value becomes null, which makes
                // isExpired false.
                moshi.adapter(DateTime::class.java).fromJson(it)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    } catch (e: ClassCastException) {
        null
    }
        private set(value) {
            field = value

            if (value == null) {
                encryptedPreferences.remove(EXPIRES_AT_KEY)
            } else {
                encryptedPreferences.edit()
                    .putString(EXPIRES_AT_KEY, moshi.adapter(DateTime::class.java).toJson(value))
                    .apply()
            }
        }

    private val mutexAccessToken = Mutex()
    private val mutexDeviceToken = Mutex()
    var emailAddress: String? = null
        private set
    private var password: String? = null
    private var observers: Set<Observer> = emptySet()
    private var mfaSession: String? = null

    /**
     * The initializer bypasses the setter, so a token restored from preferences must be passed to
     * deviceTokenApi here.
     */
    init {
        deviceTokenApi.setAccessToken(accessToken)
    }

    /* ===============
     * Session members
     * =============== */

    override val isExpired: Boolean
        get() = expiresAt?.let {
            // The token counts as expired one minute before expiresAt, so it is not sent just as
            // it lapses. Example: expiresAt 12:00:00 gives true from 11:59:00. With no expiry
            // stored, the token is never treated as expired.
            DateTime.now().plusMinutes(1).compareTo(it) >= 0
        } ?: false

    override val isSignedIn: Boolean
        get() = accessToken != null

    /**
     * A new observer gets the current token right away, but only when one exists.
     */
    override fun addObserver(observer: Observer) {
        // Add observer
        observers += observer

        // Notify observer of current access token
        accessToken?.let { observer.onAccessTokenUpdated(it) }
    }

    override suspend fun <T> withAccessToken(
        block: suspend () -> T
    ): T = tryWithTokenRefreshHandlers(
        block = block,
        tokenRefreshHandlers = arrayOf(
            this::refreshAccessTokenIfNeeded,
            this::refreshRejectedAccessToken
        )
    )

    override fun removeObserver(observer: Observer) {
        // Remove observer
        observers -= observer
    }

    /* =================
     * Public properties
     * ================= */

    /**
     * Indicates whether we have an email address with which a user may sign in / confirm sign in
     */
    val hasEmailAddress
        get() = emailAddress != null

    /**
     * Gets mfaPhoneNumber
     */
    var mfaPhoneNumber: String? = null
        private set

    /* ========================
     * SessionRepository calls
     * ======================= */

    /**
     * Indicates whether we currently have an email address and password combination
     * which we may use for authentication.
     */
    val canSignIn
        get() = hasEmailAddress && password != null

    /**
     * Indicates whether a user must confirm sign-in with a MFA code
     */
    val mustConfirmSignIn get() = mfaSession != null

    /**
     * Changes a user's password.
     *
     * @param currentPassword The current password
     * @param newPassword     The new password
     */
    suspend fun changePassword(
        currentPassword: String,
        newPassword: String
    ) {
        // This does not go through withAccessToken, so there is no refresh or retry. It throws
        // IllegalStateException when signed out.
        sessionApi.changePassword(
            accessToken = checkNotNull(accessToken),
            currentPassword = currentPassword,
            newPassword = newPassword
        )
    }

    /**
     * Confirms a user's new password.
     *
     * @param confirmationCode The confirmation code the user was sent when requesting a new password
     * @param emailAddress     The user's email address
     * @param newPassword      The new password
     */
    suspend fun confirmNewPassword(
        confirmationCode: String,
        emailAddress: String,
        newPassword: String,
    ) {
        sessionApi.confirmForgotPassword(
            confirmationCode = confirmationCode,
            applicationId = applicationId,
            emailAddress = emailAddress,
            newPassword = newPassword
        )
    }

    /**
     * Confirms sign in.
     *
     * @param emailAddress     The user's email address.
     * @param confirmationCode The confirmation code the user received when attempting to sign in
     *                         with the user's email address.
     */
    suspend fun confirmSignIn(
        emailAddress: String,
        confirmationCode: String
    ) {
        // Without a pending MFA session from signIn, this returns without calling the API.
        val mfaSession = this.mfaSession ?: return
        val response = sessionApi.confirmSignIn(
            ConfirmSignInBody(
                emailAddress = emailAddress,
                applicationId = applicationId,
                session = mfaSession,
                confirmationCode = confirmationCode
            )
        )

        setSession(response)
        this.mfaSession = null

        resetEmailAddressAndPassword()
    }

    /**
     * Deletes the account of the currently signed-in user.
     */
    suspend fun deleteAccount() = withAccessToken {
            // This runs inside withAccessToken, so the delete call may be retried once after a
            // 401.
            sessionApi.deleteAccount(checkNotNull(accessToken))
            // The session is cleared before onAccountDeleted, so observers see it after
            // onAccessTokenUpdated(null).
            clearSessionData()
            observers.forEach { it.onAccountDeleted() }
        }

    /**
     * Resends a confirmation code that must be handled by the user.
     *
     * @param emailAddress The user's email address.
     */
    suspend fun resendConfirmationCode(emailAddress: String) {
        sessionApi.resendConfirmationCode(
            emailAddress = emailAddress,
            applicationId = applicationId
        )
    }

    /**
     * Resends a confirmation code that must be handled by the user and stores the user's email address
     */
    suspend fun resendConfirmationCodeAndStoreEmailAddress(emailAddress: String) {
        resendConfirmationCode(emailAddress = emailAddress)
        // The address is stored only after the request succeeds, because a failed call throws
        // first.
        this.emailAddress = emailAddress
    }

    /**
     * Sends a forgot password email to the specified email address
     *
     * @param emailAddress The email address.
     */
    suspend fun sendForgotPasswordEmail(emailAddress: String) {
        sessionApi.forgotPassword(
            emailAddress = emailAddress,
            applicationId = applicationId
        )
    }

    /**
     * Signs in with the specified email address and password
     *
     * @param emailAddress The email address.
     * @param password     The password.
     */
    suspend fun signIn(
        emailAddress: String,
        password: String
    ) {
        val response = sessionApi.signIn(
            emailAddress = emailAddress,
            password = password,
            applicationId = applicationId
        )

        // This runs even when MFA is pending. Tokens missing from the response replace, and so
        // clear, any stored ones.
        setSession(response)

        mfaSession = response.mfaSession
        mfaPhoneNumber = response.mfaPhoneNumber

        // Credentials are kept while an MFA code is still expected, and dropped once sign-in
        // completes.
        if (mfaSession == null) {
            resetEmailAddressAndPassword()
        }
    }

    /**
     * Signs in again using the email address and password that was stored during the last signup() call
     */
    suspend fun signInAfterEmailAddressConfirmation() {
        // This needs a prior signUp. resendConfirmationCodeAndStoreEmailAddress stores no
        // password, so checkNotNull(password) can throw.
        signIn(
            emailAddress = checkNotNull(emailAddress),
            password = checkNotNull(password)
        )
    }

    /**
     * Signs out.
     */
    suspend fun signOut() {
        // With no access token, checkNotNull throws here and is caught, so local sign-out still
        // happens.
        try {
            // Notify API of signing out
            sessionApi.signOut(checkNotNull(accessToken))
        } catch (e: Exception) {
            // This is best-effort
        } finally {
            // Clear local session
            clearSessionData()

            // Notify local observers
            observers.forEach { it.onSignedOut() }
        }
    }

    /**
     * Signs up, and remembers the email address and password for a next signIn call
     */
    suspend fun signUp(
        emailAddress: String,
        password: String
    ) {
        // Call signup endpoint
        sessionApi.signUp(
            emailAddress = emailAddress,
            password = password,
            applicationId = applicationId,
            locale = locale
        )

        // Store emailAddress and password
        this.emailAddress = emailAddress
        this.password = password
    }

    /**
     * Tries to update the device token
     */
    public suspend fun tryUpdateDeviceToken(token: String? = null) {
        // The lock keeps concurrent calls from registering the device token at the same time. The
        // return inside withLock leaves the lambda, and withLock still releases the lock.
        mutexDeviceToken.withLock {
            // If we're not signed in, skip this
            if (!isSignedIn) {
                return
            }

            try {
                // Without an explicit token, the current Firebase messaging token is fetched. Any
                // failure, including a failed refresh in withAccessToken, is only logged.
                updateDeviceToken(token ?: firebaseMessaging.getTokenAsync())
            } catch (e: Exception) {
                e.printStackTrace() // Log and ignore
            }
        }
    }

    /**
     * Checks whether an email address was already registered.
     */
    suspend fun checkEmailAddress(emailAddress: String) = sessionApi.checkEmailAddress(emailAddress, applicationId)

    /**
     * Resets the email address and password combination stored during the last signup call
     */
    fun resetEmailAddressAndPassword() {
        this.emailAddress = null
        this.password = null
    }

    /* ================
     * Private methods
     * =============== */

    /**
     * Clears all session data.
     */
    private fun clearSessionData() {
        accessToken = null
        refreshToken = null
        expiresAt = null
    }

    /**
     * Invalidates the current session.
     */
    private fun invalidateSession() {
        // Clear session
        clearSessionData()

        // Notify local observers
        observers.forEach { it.onSessionInvalidated() }
    }

    /**
     * Indicates whether the specified HTTP Exception is an error which indicates that the current user session
     * is invalid.
     */
    private fun isInvalidSession(e: HttpException): Boolean {
        return when (e) {
            is DonkeyApiException -> when (e.type) {
                DonkeyApiErrorTypes.ACCESS_TOKEN_REVOKED,
                DonkeyApiErrorTypes.REFRESH_TOKEN_REVOKED,
                DonkeyApiErrorTypes.NOT_AUTHORIZED_EXCEPTION,
                DonkeyApiErrorTypes.INVALID_AUTHORIZATION_HEADER,
                DonkeyApiErrorTypes.INVALID_REFRESH_TOKEN,
                DonkeyApiErrorTypes.SIGNED_IN_USER_NOT_FOUND -> true
                else -> false
            }
            else -> false
        }
    }

    /**
     * Indicates whether the error requires a token refresh or not.
     */
    private fun isUnauthorized(e: HttpException) = e.code() == HttpURLConnection.HTTP_UNAUTHORIZED

    /**
     * Refreshes the access token, but does nothing if the current access token is still valid
     * or if no refresh token is available.
     */
    private suspend fun refreshAccessToken() = mutexAccessToken.withLock {
        // This is re-checked under the lock. A caller that waited while another coroutine
        // refreshed finds the token no longer expired and skips a second refresh call.
        if (accessToken != null && isExpired) {
            refreshToken?.let {
                // Call access token refresh endpoint
                val response = sessionApi.refreshAccessToken(refreshToken = it)

                // Update local tokens
                accessToken = response.accessToken
                // Only the access token and its expiry change; the stored refresh token is reused.
                // Example: expiresIn 3600 gives an expiry one hour from now, and isExpired turns
                // true after 59 minutes.
                expiresAt = DateTime.now().plusSeconds(response.expiresIn)
            }
        }
    }

    /**
     * This check runs without the lock to avoid locking on every call while the token is fresh.
     * refreshAccessToken checks again.
     */
    private suspend fun refreshAccessTokenIfNeeded() {
        if (isExpired) {
            refreshAccessToken()
        }
    }

    /**
     * Marks the current access token as expired after the server rejected it, then refreshes it.
     * A token that another coroutine already replaced is left as it is.
     */
    private suspend fun refreshRejectedAccessToken() {
        val rejectedToken = accessToken
        mutexAccessToken.withLock {
            if (accessToken != null && accessToken == rejectedToken) {
                expiresAt = DateTime.now()
            }
        }
        refreshAccessToken()
    }

    /**
     * Updates the current session data from the specified confirm sign in response.
     */
    private fun setSession(response: ConfirmSignInResponse) {
        setSession(
            accessToken = response.accessToken,
            refreshToken = response.refreshToken,
            expiresIn = response.expiresIn,
            user = response.user
        )
    }

    /**
     * Updates the current session data from the specified sign in response.
     */
    private fun setSession(response: SignInResponse) {
        setSession(
            accessToken = response.accessToken,
            refreshToken = response.refreshToken,
            expiresIn = response.expiresIn,
            user = response.user
        )
    }

    /**
     * Updates the current session data
     *
     * @param accessToken          The access token
     * @param refreshToken         The refresh token
     * @param expiresIn            The duration in seconds of the access token
     * @param user                 The signed-in user
     */
    private fun setSession(
        accessToken: String?,
        refreshToken: String?,
        expiresIn: Int?,
        user: SignedInUser?
    ) {
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        // No expiresIn leaves expiresAt null, so this token is never refreshed ahead of time.
        this.expiresAt = expiresIn?.let { DateTime.now().plusSeconds(it) }

        // Without a user in the response, such as a sign-in still waiting for MFA, onSignedIn is
        // not sent.
        user?.let {
            // Notify observers
            observers.forEach { observer ->
                observer.onSignedIn(it)
            }
        }
    }

    private suspend fun updateDeviceToken(token: String) {
        withAccessToken<Unit> {
            deviceTokenApi.addDeviceToken(token, deviceIdRepository.deviceId)
        }
    }

    /**
     * Runs block with retries. The first handler runs before the first attempt. Each later handler
     * runs only after a 401, followed by one more attempt. A session-invalid error clears the
     * session and rethrows. Any other HttpException, or a 401 with no handlers left, is rethrown.
     * Exceptions that are not HttpException pass through untouched.
     */
    private suspend fun <T> tryWithTokenRefreshHandlers(
        block: suspend () -> T,
        tokenRefreshHandlers: Array<suspend () -> Unit>,
    ): T {
        val iterator = tokenRefreshHandlers.iterator()

        // At least one handler is required, because the first one always runs before block.
        if (!iterator.hasNext()) {
            throw IllegalStateException()
        }

        // The handler runs inside the same try as block, so an HttpException from the refresh call
        // itself is also checked for an invalid session or a 401.
        var currentException: HttpException? = try {
            iterator.next()()
            return block()
        } catch (exception: HttpException) {
            exception
        }

        while (true) {
            // This is never null here, since the loop is only reached or continued after an
            // HttpException was caught.
            val exception = requireNotNull(currentException)

            // If we have an invalid session, all else is futile :(
            if (isInvalidSession(exception)) {
                // Clearing the session first means observers and later callers already see the
                // user as signed out when the exception arrives.
                invalidateSession()
                throw exception
            }

            // If we're unauthorized, try to refresh the access token
            if (isUnauthorized(exception) && iterator.hasNext()) {
                // With two handlers, block runs at most twice: once after the early refresh, once
                // after a refresh caused by a 401.
                currentException = try {
                    iterator.next()()
                    return block()
                } catch (newException: HttpException) {
                    newException
                }
            } else {
                // If we're not unauthorized, or no retries can be performed,
                // bubble up the last seen exception to terminate the retry pipeline.
                throw exception
            }
        }
    }

    /**
     * Every callback has an empty default, so implementers override only the events they need.
     */
    interface Observer {
        fun onAccessTokenUpdated(accessToken: String?) {}

        fun onAccountDeleted() {}

        fun onSessionInvalidated() {}

        fun onSignedIn(signedInUser: SignedInUser) {}

        fun onSignedOut() {}
    }
}

/**
 * Observer registration for SessionRepository. Adding an observer tells it the current access
 * token at once, when there is one.
 */
interface SessionRepositorySubject {
    fun addObserver(observer: SessionRepository.Observer)
    fun removeObserver(observer: SessionRepository.Observer)
}
