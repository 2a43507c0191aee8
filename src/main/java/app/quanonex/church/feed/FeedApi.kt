/*
 * Fetches one feed by id from the backend through a Retrofit interface, wrapping the call in the
 * base client's exception handler. setAccessToken writes into the same interceptor instance that
 * is handed to the base client, so later requests see the last token set.
 */
package app.quanonex.church.feed

import androidx.annotation.Keep
import app.quanonex.church.api.AuthorizationInterceptor
import app.quanonex.church.api.BackendClient
import retrofit2.http.GET
import retrofit2.http.Path

@Keep
class FeedApi(
    baseUrl: String,
    private val authorizationInterceptor: AuthorizationInterceptor = AuthorizationInterceptor()
) : BackendClient(baseUrl, authorizationInterceptor) {

    private val api: Api = retrofit.create(Api::class.java)

    suspend fun getFeed(id: String): Feed {
        return withExceptionHandler {
            api.getFeed(id)
        }
    }

    interface Api {

        @GET("v1/inspire/feeds/{feedId}")
        suspend fun getFeed(
            @Path("feedId") feedId: String,
        ): Feed

    }

    fun setAccessToken(accessToken: String?) {
        authorizationInterceptor.accessToken = accessToken
    }
}
