/*
 * Checks that failed backend calls surface as typed exceptions that carry the backend's error
 * code. Each test runs a real API client against the shared test backend through failureOf, which
 * blocks on the suspend call and hands back what it threw. The second test changes the backend's
 * minimum app version under the state's lock and puts the saved value back in a finally block, so
 * later tests see the old minimum.
 */
package app.quanonex.church.api

import app.quanonex.church.AppTestRunner
import app.quanonex.church.TestAccounts
import app.quanonex.church.TestSetUp
import app.quanonex.church.api.post.PostApiImpl
import app.quanonex.church.api.session.SessionApiImpl
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class ApiErrorMappingTest {
    private val baseUrl = TestSetUp.backend.baseUrl

    /**
     * Fails the test with an AssertionError if the call returns normally, so every caller gets a
     * non-null Throwable.
     */
    private fun failureOf(call: suspend () -> Unit): Throwable =
        runCatching { runBlocking { call() } }.exceptionOrNull() ?: throw AssertionError("the call succeeded")

    @Test
    fun errorBodiesBecomeTheExceptionOfTheirStatusWithTheirCode() {
        val sessionApi = SessionApiImpl(baseUrl)
        // A freshly generated address has no account, so the sign-in is refused whatever the
        // password.
        val wrongPassword = failureOf { sessionApi.signIn(TestAccounts.newEmailAddress(), "wrong-1", TestAccounts.APPLICATION_ID) }
        assertTrue(wrongPassword is UnauthorizedException)
        // The cast also smart-casts wrongPassword, which lets the next line call
        // isInvalidConfirmationCode without casting again.
        assertTrue((wrongPassword as DonkeyApiException).isInvalidUsernameOrPassword())
        assertFalse(wrongPassword.isInvalidConfirmationCode())

        val postApi = PostApiImpl(baseUrl).apply { setAccessToken(TestAccounts.signedIn().accessToken) }
        val missingPost = failureOf { postApi.getPost("no-such-post") }
        assertTrue(missingPost.toString(), missingPost is NotFoundException)
    }

    @Test
    fun anOutdatedAppGetsTheUnsupportedVersionError() {
        val state = TestSetUp.backend.state
        val minimum = state.minimumAppVersion
        synchronized(state) { state.minimumAppVersion = "99.0.0" }
        try {
            val failure = failureOf { SessionApiImpl(baseUrl).signIn(TestAccounts.newEmailAddress(), "any-1", TestAccounts.APPLICATION_ID) }
            assertTrue(failure is BadRequestException)
            assertTrue((failure as DonkeyApiException).isUnsupportedAppVersion())
            assertFalse(failure.isUnsupportedOSVersion())
        } finally {
            synchronized(state) { state.minimumAppVersion = minimum }
        }
    }
}
