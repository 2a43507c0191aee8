/*
 * Sends reports on user-generated content using the session's access token, and passes each token
 * update from the session to the report API. postId and userId may each be null and are passed
 * through as given.
 */
package app.quanonex.church.repository

import app.quanonex.church.api.UGCReportApi

class UGCReportRepository(
    private val ugcReportApi: UGCReportApi,
    private val session: Session
) : SessionRepository.Observer {

    suspend fun createUGCReport(reason: String, postId: String?, userId: String?) {
        return session.withAccessToken {
            ugcReportApi.createUGCReport(
                reason = reason,
                postId = postId,
                userId = userId
            )
        }
    }

    // region SessionRepository.Observer
    override fun onAccessTokenUpdated(accessToken: String?) {
        ugcReportApi.setAccessToken(accessToken)
    }
    // endregion
}
