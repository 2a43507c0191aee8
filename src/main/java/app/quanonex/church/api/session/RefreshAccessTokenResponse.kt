/*
 * Refreshed access token with its type and expiresIn; unlike the sign-in response, it has no
 * refresh token.
 */
package app.quanonex.church.api.session

import androidx.annotation.Keep

@Keep
data class RefreshAccessTokenResponse(
    val accessToken: String,
    val expiresIn: Int,
    val tokenType: String
)
