/*
 * Adds a bearer Authorization header only when accessToken is set; the token is read per request,
 * so changing it affects later calls.
 */
package app.quanonex.church.api

import okhttp3.Interceptor
import okhttp3.Response

class AuthorizationInterceptor : Interceptor {

    var accessToken: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        if (accessToken == null) {
            return chain.proceed(chain.request())
        }

        val requestBuilder = with (chain.request()) { newBuilder() }

        requestBuilder.header("Authorization", "Bearer $accessToken")

        val request = requestBuilder.build()
        return chain.proceed(request)
    }
}
