/*
 * Marks notifications read on the server, either one post at a time or for a whole group, and
 * keeps track of requests that failed so those posts still count as read and can be resent. Failed
 * group and notification entries are held in memory and mirrored as JSON in the encrypted
 * preferences. They are loaded once in init and rewritten by each setter. The two mark-as-read
 * entry points tell observers first, then call the API, and queue a failure entry if the call
 * throws. markFailedNotificationsAsRead later resends the queued entries and empties both lists on
 * success, while sign-out, account deletion and session invalidation wipe them.
 */
package app.quanonex.church.repository

import android.content.SharedPreferences

import androidx.annotation.Keep

import app.quanonex.church.api.notification.MarkAsReadBody
import app.quanonex.church.api.notification.MarkGroupAsReadBody
import app.quanonex.church.api.notification.NotificationsApi
import app.quanonex.church.common.extension.core.launchWithSupervisorScope
import app.quanonex.church.common.extension.datetime.getIsoString
import app.quanonex.church.common.extension.datetime.now
import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.model.Group
import app.quanonex.church.model.Post
import app.quanonex.church.model.isRead as isPostRead

import com.squareup.moshi.Types

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import okhttp3.ResponseBody

/**
 * Coroutines launched here inherit MainScope, and the launch helpers pass Dispatchers.IO so the
 * network calls do not run on the main thread.
 */
class NotificationRepository(
    private val notificationsClientApi: NotificationsApi,
    private val encryptedPreferences: SharedPreferences,
    private val session: Session
) : NotificationRepositorySubject, SessionRepository.Observer,
    CoroutineScope by MainScope() {

    /**
     * Every callback has an empty default body, so implementers override only what they need.
     * Callbacks fire before the request, so observers see the change even when the request later
     * fails.
     */
    interface Observer {
        fun onAllPostsInGroupMarkedAsRead(group: Group) {}
        fun onMarkFailedNotificationsAsRead(
            failedGroups: List<FailedGroup>,
            failedNotifications: List<FailedNotification>
        ) {}
        fun onPostMarkedAsRead(post: Post) {}
    }

    /**
     * Serialises access to notificationIdsBeingMarkedAsRead so two coroutines for the same post
     * cannot both pass the contains check and send duplicate requests.
     */
    internal val mutexNotificationIdsBeingMarkedAsRead = Mutex()

    private var failedGroups: List<FailedGroup>
    private var failedNotifications: List<FailedNotification>
    /**
     * Ids are only ever added, so each notification id goes through markPostAsReadIfNeeded at most
     * once per repository instance, even after a failure.
     */
    private var notificationIdsBeingMarkedAsRead: Set<String> = setOf()
    private var observers: Set<Observer> = setOf()

    init {
        // If the key holds a non-String value, getString throws ClassCastException, which is
        // treated the same as a missing entry.
        val failedGroupsJson = try {
            if (encryptedPreferences.contains(FAILED_GROUPS)) encryptedPreferences.getString(
                FAILED_GROUPS, null
            ) else null
        } catch (e: ClassCastException) {
            null
        }
        // Malformed JSON or a null parse result falls back to an empty list, so a corrupt stored
        // value never stops construction.
        failedGroups = failedGroupsJson?.let {
            try {
                moshi.adapter<List<FailedGroup>>(
                    Types.newParameterizedType(
                        MutableList::class.java, FailedGroup::class.java
                    )
                ).fromJson(it)
            } catch (e: Exception) {
                null
            }
        } ?: listOf()
        val failedNotificationsJson = try {
            if (encryptedPreferences.contains(FAILED_NOTIFICATIONS)) encryptedPreferences.getString(
                FAILED_NOTIFICATIONS, null
            ) else null
        } catch (e: ClassCastException) {
            null
        }
        failedNotifications = failedNotificationsJson?.let {
            try {
                moshi.adapter<List<FailedNotification>>(
                    Types.newParameterizedType(
                        MutableList::class.java, FailedNotification::class.java
                    )
                ).fromJson(it)
            } catch (e: Exception) {
                null
            }
        } ?: listOf()
    }

    fun markAllPostsAsReadIfNeeded(group: Group) {
        launchWithSupervisorScope(Dispatchers.IO) {
            // A group with zero unread posts needs no request and produces no observer callback.
            if (group.numberOfUnreadPosts == 0) return@launchWithSupervisorScope
            val markReadBody =
                MarkGroupAsReadBody(group._id, now.getIsoString())
            // Built before the request so that the exact body, timestamp included, can be queued
            // and resent later.
            val failedGroup = FailedGroup(markReadBody, group.numberOfUnreadPosts)
            try {
                observers.forEach { it.onAllPostsInGroupMarkedAsRead(group) }
                markAllNotificationsAsRead(
                    isFromNotificationCenter = false,
                    groupBodies = listOf(markReadBody),
                    notificationIds = listOf()
                )
            } catch (e: Exception) {
                // Locked because several IO coroutines may append at the same time, and the append
                // reads the list and then writes it back.
                synchronized(this@NotificationRepository) { setFailedGroups(failedGroups + failedGroup) }
            }
        }
    }

    /**
     * Example: with failed entries for groups A and B, calling this with [A] sends only A's body,
     * but it sends every failed notification id regardless of group. On success both lists are
     * cleared.
     */
    suspend fun markFailedNotificationsAsRead(groups: List<Group>) {
        val groupIds = groups.map { it._id }
        val failedGroupsToMarkAsRead =
            failedGroups.map { it.body }.filter { groupIds.contains(it.id) }
        val failedNotificationIdsToMarkAsRead = failedNotifications.map { it.notificationId }
        if (failedGroupsToMarkAsRead.isNotEmpty() || failedNotificationIdsToMarkAsRead.isNotEmpty()) {
            try {
                // Observers receive the complete stored lists, not the subset filtered by
                // groupIds.
                observers.forEach { it.onMarkFailedNotificationsAsRead(failedGroups, failedNotifications) }
                markAllNotificationsAsRead(
                    isFromNotificationCenter = true,
                    groupBodies = failedGroupsToMarkAsRead,
                    notificationIds = failedNotificationIdsToMarkAsRead
                )
                synchronized(this@NotificationRepository) {
                    setFailedGroups(listOf())
                    setFailedNotifications(listOf())
                }
            } catch (e: Exception) {
                // On failure both lists stay as they were, so the next call retries the same
                // entries.
                e.printStackTrace()
            }
        }
    }

    fun markPostAsReadIfNeeded(post: Post) {
        launchWithSupervisorScope(Dispatchers.IO) {
            val notificationId = post.postPlacedInGroupNotificationId ?: return@launchWithSupervisorScope
            mutexNotificationIdsBeingMarkedAsRead.withLock {
                // Returning inside withLock still releases the mutex.
                if (notificationIdsBeingMarkedAsRead.contains(notificationId)) return@launchWithSupervisorScope
                notificationIdsBeingMarkedAsRead = notificationIdsBeingMarkedAsRead + notificationId
                try {
                    observers.forEach { it.onPostMarkedAsRead(post) }
                    markNotificationAsRead(notificationId)
                } catch (e: java.lang.Exception) {
                    val failedNotification = FailedNotification(notificationId, post.groupId)
                    // Runs while the mutex is held, so appends from concurrent post calls cannot
                    // overwrite each other.
                    setFailedNotifications(failedNotifications + failedNotification)
                }
            }
        }
    }

    private fun clearData() {
        setFailedGroups(listOf())
        setFailedNotifications(listOf())
    }

    internal fun setFailedGroups(failedGroups: List<FailedGroup>) {
        this.failedGroups = failedGroups
        // Written with a raw List adapter and read back in init with the parameterized FailedGroup
        // type. apply persists asynchronously, so the in-memory list is the immediate source of
        // truth.
        encryptedPreferences.edit()
            .putString(FAILED_GROUPS, moshi.adapter(List::class.java).toJson(failedGroups))
            .apply()
    }

    internal fun setFailedNotifications(failedNotifications: List<FailedNotification>) {
        this.failedNotifications = failedNotifications
        encryptedPreferences.edit()
            .putString(FAILED_NOTIFICATIONS, moshi.adapter(List::class.java).toJson(failedNotifications))
            .apply()
    }

    override fun addObserver(observer: Observer) {
        observers = observers + observer
    }

    /**
     * Example: a post whose server flag is false but whose groupId matches a queued FailedGroup
     * body id returns true, so posts waiting on a retry do not reappear as unread.
     */
    fun isRead(post: Post): Boolean {
        return post.isPostRead ||
                failedNotifications.map { it.notificationId }.contains(post.postPlacedInGroupNotificationId) ||
                failedGroups.map { it.body.id }.contains(post.groupId)
    }

/* REQUESTS */

    suspend fun markAllNotificationsAsRead(
        isFromNotificationCenter: Boolean,
        groupBodies: List<MarkGroupAsReadBody>,
        notificationIds: List<String>
    ): ResponseBody {
        // Exceptions from the request propagate to the caller, which decides whether to queue a
        // failure entry.
        return session.withAccessToken {
            notificationsClientApi.markAsRead(
                MarkAsReadBody(
                    isFromNotificationCenter,
                    groupBodies,
                    notificationIds
                )
            )
        }
    }

    suspend fun markNotificationAsRead(notificationId: String): ResponseBody {
        return session.withAccessToken { notificationsClientApi.markNotificationAsRead(notificationId) }
    }

/* SESSION REPOSITORY CALLBACKS */

    override fun onAccessTokenUpdated(accessToken: String?) {
        // Keeps the API client's token in step with the session; a null value is passed through
        // unchanged.
        notificationsClientApi.setAccessToken(accessToken)
    }

    override fun onAccountDeleted() {
        clearData()
    }

    override fun onSessionInvalidated() {
        clearData()
    }

    override fun onSignedOut() {
        clearData()
    }

    override fun removeObserver(observer: Observer) {
        observers = observers - observer
    }

/* DATA CLASSES */

    data class FailedGroup(
        val body: MarkGroupAsReadBody,
        val numberOfUnreadPosts: Int
    )

    data class FailedNotification(
        val notificationId: String,
        val groupId: String
    )

    @Keep
    companion object {
        /**
         * The keys under which the JSON lists are stored. Renaming either one leaves previously
         * saved failures unread by init.
         */
        private const val FAILED_GROUPS = "failed_groups"

        private const val FAILED_NOTIFICATIONS = "failed_notifications"
    }
}
