/*
 * Checks DeepLinkRepository against the preferences it is built on. Notification payloads written
 * by one instance are read back by a fresh instance on the same preferences. A sign-out, which
 * reaches the repository because it observes the session, resets its deep link, active tab and
 * stored payloads.
 */
package app.quanonex.church.repository

import app.quanonex.church.AppTestRunner
import app.quanonex.church.deeplink.DeepLinkRepository
import app.quanonex.church.deeplink.Give
import app.quanonex.church.main.MainView
import app.quanonex.church.notifications.payloads.UserAccessGrantedToGroupNotificationPayload
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class DeepLinkRepositoryTest {

    @Test
    fun storedPayloadsAreReadBackAfterARestart() {
        val repositories = Repositories()
        val payload = UserAccessGrantedToGroupNotificationPayload("u1", "Anna", "de Vries", "g1", "Choir")
        DeepLinkRepository(repositories.preferences).userAccessGrantedToGroupNotificationPayloads = listOf(payload)

        // A new instance has only the preferences to read from, so an equal list here shows the
        // payloads were persisted rather than kept in memory.
        assertEquals(listOf(payload), DeepLinkRepository(repositories.preferences).userAccessGrantedToGroupNotificationPayloads)
    }

    @Test
    fun signingOutDropsThePendingDeepLinkAndReturnsToTheFirstTab() {
        val repositories = Repositories()
        val deepLinks = DeepLinkRepository(repositories.preferences)
        // Registered so the session's sign-out reaches this repository; every reset checked below
        // depends on it.
        repositories.session.addObserver(deepLinks)
        val tabsHeard = mutableListOf<MainView.Tab>()
        deepLinks.addObserver(object : DeepLinkRepository.Observer {
            override fun onTabChanged(tab: MainView.Tab) { tabsHeard += tab }
        })
        repositories.signIn()
        deepLinks.deepLink = Give("fundraiser-1")
        deepLinks.activeTab = MainView.Tab.GIVING
        deepLinks.userAccessGrantedToGroupNotificationPayloads = listOf(UserAccessGrantedToGroupNotificationPayload("u1", "Anna", "de Vries", "g1", "Choir"))

        runBlocking { repositories.session.signOut() }

        assertNull(deepLinks.deepLink)
        assertEquals(MainView.Tab.MY_CHURCH, deepLinks.activeTab)
        // Both tab changes arrive in order: the one set above, then the reset on sign-out.
        assertEquals(listOf(MainView.Tab.GIVING, MainView.Tab.MY_CHURCH), tabsHeard)
        // Read through a new instance so the cleared list is checked in the preferences
        // themselves.
        assertEquals(emptyList<UserAccessGrantedToGroupNotificationPayload>(), DeepLinkRepository(repositories.preferences).userAccessGrantedToGroupNotificationPayloads)
    }
}
