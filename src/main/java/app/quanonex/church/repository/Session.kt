/*
 * Contract for session state and for running calls that need an access token.
 */
package app.quanonex.church.repository

interface Session {
    val isExpired: Boolean
    val isSignedIn: Boolean
    
    suspend fun <T> withAccessToken(block: suspend () -> T): T
}
