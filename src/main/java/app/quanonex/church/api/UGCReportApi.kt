/*
 * Posts a user-generated-content report to the backend through a client built with an interceptor
 * whose access token setAccessToken updates.
 */
package app.quanonex.church.api

import androidx.annotation.Keep

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

@Keep
class UGCReportApi(
    baseUrl: String,
    private val authorizationInterceptor: AuthorizationInterceptor = AuthorizationInterceptor()
) : BackendClient(baseUrl, authorizationInterceptor) {

    fun setAccessToken(accessToken: String?) {
        authorizationInterceptor.accessToken = accessToken
    }

    private val api = retrofit.create(Api::class.java)

    interface Api {
        @POST("v1/ugcreports")
        suspend fun createUGCReport(@Body body: Any): Response<Unit>
    }

    /**
     * A non-null postId picks the post report even when userId is also set, userId is used only
     * when postId is null, and with both null only the reason is sent; the endpoint takes Any so
     * all three body shapes fit.
     */
    suspend fun createUGCReport(reason: String, postId: String?, userId: String?) = withExceptionHandlerSupportingNoContent {
        val body = when {
            postId != null -> CreateUGCReportPostBody(reason, postId)
            userId != null  -> CreateUGCReportUserBody(reason, userId)
            else -> CreateUGCReportBody(reason)
        }
        api.createUGCReport(body)
    }
}
