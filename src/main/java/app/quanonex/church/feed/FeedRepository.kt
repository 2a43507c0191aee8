/*
 * Loads feeds through the API inside the session's access-token handling, and passes each updated
 * session token on to the API client.
 */
package app.quanonex.church.feed

import app.quanonex.church.repository.Session
import app.quanonex.church.repository.SessionRepository

class FeedRepository(private val api: FeedApi, private val session: Session) : SessionRepository.Observer {

    suspend fun getFeed(id: String) = session.withAccessToken { api.getFeed(id) }

    override fun onAccessTokenUpdated(accessToken: String?) {
        api.setAccessToken(accessToken)
    }

}
