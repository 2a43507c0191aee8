/*
 * Checks that the signed-in user is stored in the preferences. A second Repositories on the same
 * preferences reads the same user after sign-in and no user after sign-out.
 */
package app.quanonex.church.repository

import app.quanonex.church.AppTestRunner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class SignedInUserRepositoryTest {

    @Test
    fun theSignedInUserIsKeptAndReadBackAfterARestart() {
        val repositories = Repositories()
        val userId = repositories.signIn()

        val restarted = Repositories(repositories.preferences).signedInUser.signedInUser

        assertEquals(userId, restarted?._id)
        // The whole stored user must equal the one in memory, not just its id.
        assertEquals(repositories.signedInUser.signedInUser, restarted)
    }

    @Test
    fun signOutForgetsTheStoredUser() = runBlocking {
        val repositories = Repositories()
        repositories.signIn()

        repositories.session.signOut()

        assertNull(repositories.signedInUser.signedInUser)
        // Both the live instance and a fresh one on the same preferences must have no user.
        assertNull(Repositories(repositories.preferences).signedInUser.signedInUser)
    }
}
