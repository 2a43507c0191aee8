/*
 * Holds the signed-in user, stored as JSON in encrypted preferences, and a cached list of church
 * members, and tells registered observers when either changes. Approve, delete and deny change the
 * list before the API call and undo the change if the call fails, except that a not-found reply on
 * delete or deny is accepted. Changes to the signed-in user run through lockUser, which gets an
 * access token and holds a mutex so these changes run one at a time. Session callbacks set the API
 * token, store the user on sign-in and clear data on sign-out, deletion or invalidation.
 */
package app.quanonex.church.repository

import android.content.SharedPreferences
import androidx.annotation.Keep
import app.quanonex.church.api.NotFoundException
import app.quanonex.church.api.user.ConfirmMFABody
import app.quanonex.church.api.user.UpdateMFASettingsBody
import app.quanonex.church.api.user.UserApi
import app.quanonex.church.common.extension.android.remove
import app.quanonex.church.common.extension.core.alphabet
import app.quanonex.church.common.extension.core.isInAlphabet
import app.quanonex.church.common.extension.core.replaceElement
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.model.ChurchMember
import app.quanonex.church.model.Image
import app.quanonex.church.model.LocalImage
import app.quanonex.church.model.SignedInUser
import app.quanonex.church.model.UpdateUserProperties
import app.quanonex.church.model.User
import app.quanonex.church.model.wordOfLastNameToSortOn
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.sync.Mutex

/**
 * Gives null when the key is absent or the stored JSON cannot be parsed; parse errors are printed,
 * not thrown.
 */
val SharedPreferences.signedInUser: SignedInUser?
    get() {
        if (!contains(SignedInUserRepository.USER_KEY)) {
            return null
        }

        // A value of another type stored under the key counts as no user
        val json = try {
            getString(SignedInUserRepository.USER_KEY, null)
        } catch (e: ClassCastException) {
            null
        }

        return json?.let {
            try {
                moshi.adapter(SignedInUser::class.java).fromJson(it)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

class SignedInUserRepository(private val userApi: UserApi,
                                      private val encryptedPreferences: SharedPreferences,
                                      private val session: Session) : SignedInUserRepositorySubject, SessionRepository.Observer {

    @Keep
    companion object {
        /**
         * Preferences key for the signed-in user's JSON, read by the signedInUser extension above.
         */
        const val USER_KEY = "user"
    }

    /**
     * Both callbacks have empty default bodies, so an observer implements only the one it needs.
     */
    interface Observer {
        fun onSignedInUserUpdated(user: SignedInUser) {}

        fun onUsersUpdated(users: List<User>) {}
    }

    /**
     * Each add or remove makes a new set instead of changing this one, so a forEach already
     * running over the old set is not disturbed.
     */
    private var observers = setOf<Observer>()
    private val mutexUser = Mutex()

    /**
     * Loaded from storage so that a user stored in an earlier run is available right away.
     */
    private var _signedInUser: SignedInUser? = encryptedPreferences.signedInUser
    var signedInUser: SignedInUser?
        get() = _signedInUser
        private set(value) {
            // Every assignment writes through to storage, and null removes the key. Observers are
            // told only when the value changed and is not null, so clearing the user notifies no
            // one.
            val userHasChanged = _signedInUser != value
            _signedInUser = value
            if (value == null) {
                encryptedPreferences.remove(USER_KEY)
            } else {
                val jsonAdapter = moshi.adapter(SignedInUser::class.java)
                encryptedPreferences.edit().putString(USER_KEY, jsonAdapter.toJson(value)).apply()
            }
            if (userHasChanged && value != null) {
                observers.forEach { it.onSignedInUserUpdated(value) }
            }
        }

    var churchMembers = listOf<ChurchMember>()
        private set

    private fun updateChurchMembersAndNotifyObservers(churchMembers: List<ChurchMember>) {
        this.churchMembers = churchMembers
        observers.forEach { it.onUsersUpdated(churchMembers) }
    }

    suspend fun approveChurchMember(churchMember: ChurchMember) = session.withAccessToken {
        // The member is shown as approved before the server answers. On failure, the catch hands
        // the approved copy and the original to replaceElement to undo the change, then rethrows.
        updateChurchMembersAndNotifyObservers(churchMembers.replaceElement(churchMember, churchMember.copy(isApproved = true)))
        try {
            userApi.approveUser(churchMember._id)
        } catch (e: Exception) {
            updateChurchMembersAndNotifyObservers(churchMembers.replaceElement(churchMember.copy(isApproved = true), churchMember))
            throw e
        }
    }

    suspend fun confirmMFA(confirmationCode: String) {
        val body = ConfirmMFABody(confirmationCode)
        signedInUser = userApi.confirmMFA(body)
    }

    suspend fun deleteChurchMember(churchMember: ChurchMember) = session.withAccessToken {
        updateChurchMembersAndNotifyObservers(churchMembers.minus(churchMember))
        try {
            userApi.deleteUser(churchMember._id)
        } catch (e: Exception) {
            if (e is NotFoundException) {
                // 404 Not Found errors are ignored
            } else {
                // The member is added back, at the end of the list, only if the list is not empty
                // at that moment.
                if (churchMembers.isNotEmpty()) updateChurchMembersAndNotifyObservers(churchMembers.plus(churchMember))
                throw e
            }
        }
    }

    suspend fun denyChurchMember(churchMember: ChurchMember) = session.withAccessToken {
        // The index is taken before removal so a failed deny can put the member back in place.
        // coerceAtMost(size) keeps the insert in range if the list has shrunk: index 5 with a list
        // now of 3 inserts at 3.
        val index = churchMembers.indexOf(churchMember)
        updateChurchMembersAndNotifyObservers(churchMembers.minus(churchMember))
        try {
            userApi.denyUser(churchMember._id)
        } catch (e: Exception) {
            if (e is NotFoundException) {
                // 404 Not Found errors are ignored
            } else {
                if (churchMembers.isNotEmpty()) updateChurchMembersAndNotifyObservers(churchMembers.toMutableList().apply {
                    add(index.coerceAtMost(size), churchMember)
                })
                throw e
            }
        }
    }

    suspend fun loadChurchMembers() = session.withAccessToken {
        updateChurchMembersAndNotifyObservers(userApi.getChurchMembers())
    }

    suspend fun loadChurchMembersIfNeeded() {
        // Only an empty list triggers a fetch, so a list that is still empty after loading is
        // fetched again on each call.
        if (churchMembers.isEmpty()) loadChurchMembers()
    }

    /**
     * Each character of alphabet becomes a key for the users whose sort word starts with that
     * character, compared in lowercase. Each group is sorted by sort word, then by first name, and
     * empty groups are dropped. All the work runs before resume, so suspendCoroutine adds no
     * thread switch.
     */
    suspend fun <T: User> mapUsersByAlphabeticKey(users: List<T>): Map<String, List<T>> = suspendCoroutine { continuation ->
        val mapUsersByAlphabeticKey = alphabet.mapNotNull { character ->
            character.toString() to users.filter {
                it.wordOfLastNameToSortOn?.firstOrNull()?.lowercaseChar() == character
            }.sortedWith(compareBy<T> { it.wordOfLastNameToSortOn }.thenBy { it.firstName })
        }.toMap().filter { it.value.isNotEmpty() }

        // Users whose last name does not start with a letter of the alphabet are grouped under "&"
        val usersWithUnalphabeticLastName = users.filter { it.wordOfLastNameToSortOn?.firstOrNull()?.isInAlphabet() == false }
        // Users with a null sort word match neither filter and are left out. The "&" group keeps
        // the order of the input.
        continuation.resume(
            if (usersWithUnalphabeticLastName.isEmpty()) mapUsersByAlphabeticKey
            else mapUsersByAlphabeticKey.plus("&" to usersWithUnalphabeticLastName)
        )
    }

    /**
     * The !! throws when no user is signed in. That error and any API failure are caught and
     * dropped, so the stored user stays as it was.
     */
    suspend fun refreshSignedInUser() {
        try {
            lockUser {
                signedInUser = userApi.getSignedInUser(signedInUser!!._id)
            }
        } catch (_: Exception) {
        }
    }

    suspend fun resendMFAConfirmationCode() {
        userApi.resendMFAConfirmationCode()
    }

    suspend fun updateMFASettings(isEnabled: Boolean, phoneNumber: String? = null) = lockUser {
        // With no user signed in, nothing is sent and the call returns Unit.
        if (signedInUser == null) { return@lockUser }
        val body = UpdateMFASettingsBody(isEnabled, phoneNumber)
        signedInUser = userApi.updateMFASettings(signedInUser!!._id, body)
    }

    /**
     * The server update and observer notice come first. The stored user is replaced only after
     * updateUserAndNotifyObservers returns, so a failed call leaves it unchanged.
     */
    suspend fun updateUser(updateUserProperties: UpdateUserProperties) = lockUser {
        updateUserAndNotifyObservers(signedInUser!!, updateUserProperties)
        signedInUser = signedInUser?.copyProperties(updateUserProperties)
    }

    /**
     * The image the server returns is stored only after the upload succeeds; with no user signed
     * in, nothing is uploaded.
     */
    suspend fun updateUserImage(localImage: LocalImage, fullSizeImage: File, thumbnailImage: File) = lockUser {
        val user = signedInUser ?: return@lockUser
        val image = updateUserImageAndNotifyObservers(user, localImage, fullSizeImage, thumbnailImage)
        signedInUser = user.copy(image = image)
    }

    /**
     * On invalidation the stored user is kept, but the member list is always cleared. This
     * assignment goes around updateChurchMembersAndNotifyObservers, so observers are not told.
     */
    private fun clearUserData(isBecauseOfError: Boolean) {
        if (!isBecauseOfError) signedInUser = null
        churchMembers = listOf()
    }

    /**
     * The mutex is taken inside withAccessToken, and finally releases it even when block throws.
     */
    private suspend fun <T> lockUser(block: suspend () -> T) = session.withAccessToken {
        mutexUser.lock()
        try {
            block()
        } finally {
            mutexUser.unlock()
        }
    }

    /**
     * Observers get the merged copy only after the API call returns, so a failed update notifies
     * no one.
     */
    private suspend fun updateUserAndNotifyObservers(user: SignedInUser, updateUserProperties: UpdateUserProperties) = session.withAccessToken {
        userApi.updateUser(user._id, updateUserProperties)
        observers.forEach { it.onSignedInUserUpdated(user.copyProperties(updateUserProperties)) }
    }

    private suspend fun updateUserImageAndNotifyObservers(user: SignedInUser, localImage: LocalImage, fullSizeImage: File, thumbnailImage: File): Image = session.withAccessToken {
        userApi.updateImage(user._id, localImage, fullSizeImage, thumbnailImage).also { image ->
            observers.forEach { it.onSignedInUserUpdated(user.copyImage(image)) }
        }
    }


    // region SignedInUserRepositorySubject
    override fun addObserver(observer: Observer) {
        observers = observers.plus(observer)
    }

    override fun removeObserver(observer: Observer) {
        observers = observers.minus(observer)
    }
    // endregion

    val churchMembersWithoutSignedInAndUnapprovedUsers: List<ChurchMember>
            get() = churchMembers.filter { it._id != signedInUser?._id && it.isApproved }

    val churchMembersWithoutUnapprovedUsers: List<ChurchMember>
        get() = churchMembers.filter { it.isApproved }

    suspend fun getUser(userId: String): User = session.withAccessToken {
        // The signed-in user's own id is fetched from the signed-in-user endpoint, and any other
        // id from the church-member endpoint.
        if (userId == signedInUser?._id) {
            userApi.getSignedInUser(userId)
        } else {
            userApi.getChurchMember(userId)
        }
    }


    // region SessionRepositoryObserver
    override fun onAccessTokenUpdated(accessToken: String?) {
        userApi.setAccessToken(accessToken)
    }

    override fun onSessionInvalidated() {
        clearUserData(true)
    }

    override fun onSignedIn(signedInUser: SignedInUser) {
        // Goes through the setter, so the user is saved to storage and observers are told if the
        // user changed.
        this.signedInUser = signedInUser
    }

    override fun onSignedOut() {
        clearUserData(false)
    }

    override fun onAccountDeleted() {
        clearUserData(false)
    }
    // endregion
}
