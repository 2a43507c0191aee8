/*
 * Declares each user call as a suspend function, so callers run it in a coroutine; setAccessToken
 * alone is a plain call, and its nullable parameter accepts null.
 */
package app.quanonex.church.api.user

import androidx.annotation.Keep
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.Image
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.model.UpdateUserProperties
import java.io.File

/**
 * The user endpoints of the backend: the signed-in user's profile and MFA settings, and the
 * church members.
 */
@Keep
interface UserApi {
    suspend fun updateUser(userId: String, updateUserProperties: UpdateUserProperties): SignedInUser

    /**
     * Takes a full-size and a thumbnail file next to the LocalImage and returns a single Image.
     */
    suspend fun updateImage(
        userId: String,
        localImage: LocalImage,
        fullSizeImage: File,
        thumbnailImage: File,
    ): Image

    suspend fun approveUser(userId: String)

    suspend fun denyUser(userId: String)

    suspend fun deleteUser(userId: String)

    suspend fun getSignedInUser(userId: String): SignedInUser

    suspend fun getChurchMembers(): List<ChurchMember>

    suspend fun getChurchMember(userId: String): ChurchMember

    suspend fun updateMFASettings(userId: String, body: UpdateMFASettingsBody): SignedInUser

    suspend fun resendMFAConfirmationCode()

    /**
     * Takes no user id, unlike updateMFASettings, and returns the SignedInUser.
     */
    suspend fun confirmMFA(body: ConfirmMFABody): SignedInUser

    fun setAccessToken(accessToken: String?)
}
