/*
 * Passes each access token change from the session to the preview API.
 */
package app.quanonex.church.linkpreview

import app.quanonex.church.model.SignedInUser
import app.quanonex.church.repository.SessionRepository

class LinkPreviewRepository(val linkPreviewApi: LinkPreviewApi) : SessionRepository.Observer {

    override fun onAccessTokenUpdated(accessToken: String?) {
        linkPreviewApi.setAccessToken(accessToken)
    }
}
