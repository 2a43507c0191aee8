/*
 * Keeps the app's pending deep link and its active main tab in memory, and tells registered
 * observers of every tab change. It also stores two lists of group access notification payloads as
 * JSON in the encrypted preferences. Both lists are read once when the object is built, and a
 * missing key or bad data gives an empty list. Each assignment to a list updates the field and
 * then writes it back with apply. Account deletion, session invalidation and sign out all reset
 * every value to its default.
 */
package app.quanonex.church.deeplink

import android.content.SharedPreferences

import androidx.annotation.Keep

import app.quanonex.church.common.extension.json.moshi
import app.quanonex.church.main.MainView
import app.quanonex.church.notifications.payloads.UserAccessDeniedToGroupNotificationPayload
import app.quanonex.church.notifications.payloads.UserAccessGrantedToGroupNotificationPayload
import app.quanonex.church.repository.SessionRepository

import com.squareup.moshi.Types

class DeepLinkRepository(private val encryptedPreferences: SharedPreferences) : DeepLinkRepositorySubject, SessionRepository.Observer {
    @Keep
    companion object {
        private const val ACCESS_GRANTED_TO_GROUP_PAYLOADS = "access_granted_to_groups_payloads"

        private const val ACCESS_DENIED_TO_GROUPS_PAYLOADS = "access_denied_to_groups_payloads"
    }

    interface Observer {
        fun onTabChanged(tab: MainView.Tab) {}
    }

    /**
     * A read-only set that add and remove replace with a new one, so the notify loop keeps walking
     * the set it started with even if an observer registers or unregisters during a callback.
     * Adding an observer twice has no extra effect.
     */
    private var observers: Set<Observer> = emptySet()
    var deepLink: DeepLink? = null

    /**
     * The setter notifies every observer on each assignment, even when the new tab equals the
     * current one.
     */
    var activeTab: MainView.Tab = MainView.Tab.MY_CHURCH
        set(newValue) {
            field = newValue

            for (observer in observers) {
                observer.onTabChanged(newValue)
            }
        }

    /**
     * Read at construction: a missing key, a stored value that is not a string
     * (ClassCastException), or JSON that fails to parse each give an empty list, never an
     * exception.
     */
    var userAccessGrantedToGroupNotificationPayloads: List<UserAccessGrantedToGroupNotificationPayload> =
        if (encryptedPreferences.contains(ACCESS_GRANTED_TO_GROUP_PAYLOADS)) {
            val json = try {
                encryptedPreferences.getString(ACCESS_GRANTED_TO_GROUP_PAYLOADS, null)
            } catch (e: ClassCastException) {
                null
            }

            if (json != null) {
                try {
                    val jsonAdapter =
                        moshi.adapter<List<UserAccessGrantedToGroupNotificationPayload>>(
                            Types.newParameterizedType(
                                List::class.java,
                                UserAccessGrantedToGroupNotificationPayload::class.java
                            )
                        )
                    jsonAdapter.fromJson(json)
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
        } else {
            null
        } ?: listOf()
        set(newValue) {
            // The field changes at once; the preference write from apply is asynchronous.
            field = newValue

            encryptedPreferences
                .edit()
                .putString(
                    ACCESS_GRANTED_TO_GROUP_PAYLOADS,
                    moshi.adapter(List::class.java).toJson(newValue)
                )
                .apply()
        }

    /**
     * Loaded and saved the same way as the granted list, under its own key.
     */
    var userAccessDeniedToGroupNotificationPayloads: List<UserAccessDeniedToGroupNotificationPayload> =
        if (encryptedPreferences.contains(ACCESS_DENIED_TO_GROUPS_PAYLOADS)) {
            val json = try {
                encryptedPreferences.getString(ACCESS_DENIED_TO_GROUPS_PAYLOADS, null)
            } catch (e: ClassCastException) {
                null
            }

            if (json != null) {
                try {
                    val jsonAdapter =
                        moshi.adapter<List<UserAccessDeniedToGroupNotificationPayload>>(
                            Types.newParameterizedType(
                                List::class.java,
                                UserAccessDeniedToGroupNotificationPayload::class.java
                            )
                        )
                    jsonAdapter.fromJson(json)
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
        } else {
            null
        } ?: listOf()
        set(newValue) {
            field = newValue

            encryptedPreferences
                .edit()
                .putString(
                    ACCESS_DENIED_TO_GROUPS_PAYLOADS,
                    moshi.adapter(List::class.java).toJson(newValue)
                )
                .apply()
        }

    override fun addObserver(observer: Observer) {
        observers += observer
    }

    private fun clearData() {
        // The deep link, tab and stored payload lists all reset here.
        deepLink = null
        // These assignments go through the setters, so empty JSON arrays are written to the
        // preferences rather than the keys being removed.
        userAccessGrantedToGroupNotificationPayloads = listOf()
        userAccessDeniedToGroupNotificationPayloads = listOf()
        // The tab is reset last, so observers hear of the change only after the deep link and both
        // lists are already cleared.
        activeTab = MainView.Tab.MY_CHURCH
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
        observers -= observer
    }
}

/**
 * Observer registration for DeepLinkRepository, kept apart as its own interface.
 */
interface DeepLinkRepositorySubject {
    fun addObserver(observer: DeepLinkRepository.Observer)
    fun removeObserver(observer: DeepLinkRepository.Observer)
}
