/*
 * Gets previews from the backend instead of fetching pages, calling GET v1/linkpreviews with the
 * target URL as the url query. The Retrofit service is created once from BackendClient's retrofit
 * instance. The access token set here is stored on the same interceptor that was handed to that
 * client.
 */
package app.quanonex.church.linkpreview

import androidx.annotation.Keep

import app.quanonex.church.api.AuthorizationInterceptor
import app.quanonex.church.api.BackendClient

import retrofit2.http.GET
import retrofit2.http.Query

@Keep
internal class HttpLinkPreviewApi(
    baseUrl: String,
    private val authorizationInterceptor: AuthorizationInterceptor = AuthorizationInterceptor(),
) : BackendClient(baseUrl, authorizationInterceptor), LinkPreviewApi {

    interface Api {

        @GET("v1/linkpreviews")
        suspend fun getLinkPreview(@Query("url") url: String): PreviewResponse

    }

    data class PreviewResponse(
        val url: String,
        val title: String,
        val description: String?,
        val thumbnailUrl: String?
    )

    private val api: Api = retrofit.create(Api::class.java)

    override suspend fun getLinkPreview(originalUrl: String, urlWithProtocol: String): LinkPreviewResponse? =
        withExceptionHandler {
            val response = api.getLinkPreview(urlWithProtocol)
            /**
             * The preview's URL is the one the backend returns, while originalUrl passes through
             * unchanged; thumbnailUrl becomes the image.
             */
            LinkPreviewResponse(originalUrl, response.url, response.title, response.description, response.thumbnailUrl)
        }

    override fun setAccessToken(accessToken: String?) {
        authorizationInterceptor.accessToken = accessToken
    }

}
