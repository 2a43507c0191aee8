/*
 * Exercises SessionRepository through the shared Repositories wiring. The tests cover sign-up with
 * confirmation, refreshing an access token that has expired or that the backend rejects, sign-out,
 * and a revoked token. A test observer records each session event as a string in heard, so the
 * order of events can be compared. Persistence is checked by building a second Repositories on the
 * same preferences and reading its session.
 */
package app.quanonex.church.repository

import app.quanonex.church.AppTestRunner
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.api.DonkeyApiErrorTypes
import app.quanonex.church.api.DonkeyApiException
import app.quanonex.church.model.SignedInUser
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SessionRepositoryTest {
    private val state = TestSetUp.backend.state
    private lateinit var repositories: Repositories
    private val session get() = repositories.session
    /**
     * Events in arrival order, such as "token true" then "signedIn <id>"; tests clear it first
     * when they need only the events that follow.
     */
    private val heard = mutableListOf<String>()

    @Before
    fun setUp() {
        repositories = Repositories()
        session.addObserver(object : SessionRepository.Observer {
            override fun onAccessTokenUpdated(accessToken: String?) { heard += "token ${accessToken != null}" }
            override fun onSignedIn(signedInUser: SignedInUser) { heard += "signedIn ${signedInUser._id}" }
            override fun onSignedOut() { heard += "signedOut" }
            override fun onSessionInvalidated() { heard += "invalidated" }
        })
    }

    @Test
    fun signUpConfirmationAndSignInStartAStoredSession() = runBlocking {
        val email = TestAccounts.newEmailAddress()
        session.signUp(email, TestAccounts.PASSWORD)
        // Confirms the address on the backend with the code it sent for sign-up.
        TestAccounts.dev("confirm?emailAddress=$email&code=${TestAccounts.sentCode(email, "signUp")}")

        // No address or password is passed, so this depends on the signUp call above having been
        // made on this same session.
        session.signInAfterEmailAddressConfirmation()

        val token = checkNotNull(session.accessToken)
        val userId = synchronized(state) {
            assertTrue(state.accountByEmail(email)!!.confirmed)
            state.accessTokens.getValue(token).userId
        }
        assertEquals(listOf("token true", "signedIn $userId"), heard)
        assertFalse(session.canSignIn)
        assertEquals(token, Repositories(repositories.preferences).session.accessToken)
    }

    @Test
    fun anExpiredAccessTokenIsRefreshedBeforeTheCall() = runBlocking {
        // With 30-second tokens, the signed-in session reports isExpired straight away, as
        // asserted below; the finally puts back 3600 seconds even if sign-in throws.
        synchronized(state) { state.accessTokenSeconds = 30 }
        val userId = try { repositories.signIn() } finally { synchronized(state) { state.accessTokenSeconds = 3600 } }
        val expired = session.accessToken
        assertTrue(session.isExpired)

        // This call has to cause the refresh, because afterwards the token differs and no longer
        // counts as expired.
        repositories.signedInUser.loadChurchMembers()

        val token = checkNotNull(session.accessToken)
        assertNotEquals(expired, token)
        assertFalse(session.isExpired)
        // The refresh token the session keeps must be the one the backend tied to the new access
        // token.
        synchronized(state) { assertEquals(session.refreshToken, state.accessTokens.getValue(token).refreshToken) }
        assertTrue(repositories.signedInUser.churchMembers.any { it._id == userId })
    }

    @Test
    fun anAccessTokenTheBackendRejectsBeforeItsTimeIsRefreshedAndTheCallRepeated() = runBlocking {
        val userId = repositories.signIn()
        val rejected = checkNotNull(session.accessToken)
        // Only the backend now treats the token as expired, while the session's own expiresAt is
        // unchanged, so the refresh can only come from the backend's rejection.
        synchronized(state) { state.accessTokens.getValue(rejected).expiresAt = 0 }

        repositories.signedInUser.loadChurchMembers()

        assertNotEquals(rejected, session.accessToken)
        assertTrue(repositories.signedInUser.churchMembers.any { it._id == userId })
    }

    @Test
    fun signOutEndsTheSessionHereAndOnTheBackend() = runBlocking {
        repositories.signIn()
        val token = session.accessToken
        heard.clear()

        session.signOut()

        assertEquals(listOf("token false", "signedOut"), heard)
        assertNull(session.accessToken)
        assertNull(session.refreshToken)
        assertNull(session.expiresAt)
        assertFalse(Repositories(repositories.preferences).session.isSignedIn)
        // Sign-out also revokes the token on the backend, not just locally.
        synchronized(state) { assertTrue(state.accessTokens.getValue(token!!).revoked) }
    }

    @Test
    fun aRevokedTokenInvalidatesTheSessionAndTheErrorIsRethrown() = runBlocking {
        repositories.signIn()
        // Revoked on the backend only; the session still holds this token.
        synchronized(state) { state.accessTokens.getValue(session.accessToken!!).revoked = true }
        heard.clear()

        val failure = runCatching { repositories.signedInUser.loadChurchMembers() }.exceptionOrNull()

        assertEquals(DonkeyApiErrorTypes.ACCESS_TOKEN_REVOKED, (failure as DonkeyApiException).type)
        // After the token is cleared, invalidation reports "invalidated" where sign-out reports
        // "signedOut".
        assertEquals(listOf("token false", "invalidated"), heard)
        assertNull(session.refreshToken)
        assertFalse(Repositories(repositories.preferences).session.isSignedIn)
    }
}
