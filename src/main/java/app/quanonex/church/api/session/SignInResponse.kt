package app.quanonex.church.api.session

import androidx.annotation.Keep
import app.quanonex.church.model.SignedInUser

/**
 * With MFA enabled, only mfaSession and mfaPhoneNumber are set and the tokens and user are null
 * until the sign-in is confirmed with ConfirmSignInBody; otherwise mfaSession is null.
 */
@Keep
data class SignInResponse(
    val accessToken: String?,
    val refreshToken: String?,
    val expiresIn: Int?,
    val user: SignedInUser?,
    val mfaSession: String?,
    val mfaPhoneNumber: String?
)
