/*
 * Adds a header to every outgoing request holding a Moshi-encoded JSON object with the app
 * version, build, platform, application id and Android release.
 */
package app.quanonex.church.api

import android.os.Build

import app.quanonex.church.common.extension.json.moshi

import okhttp3.Interceptor
import okhttp3.Response

class AppInfoInterceptor : Interceptor {

    companion object {
        val appInfo = mapOf(
            "version" to "2.6.0",
            "build" to 59,
            "platform" to "Android",
            "applicationId" to "com.example.churchapp",
            "osVersion" to Build.VERSION.RELEASE,
        )
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val requestBuilder = with (chain.request()) { newBuilder() }

        // header() replaces any existing value with that name, and the map is serialized again on
        // each request.
        requestBuilder.header("Donkey-App-Info", moshi.adapter(Map::class.java).toJson(appInfo))

        val request = requestBuilder.build()
        return chain.proceed(request)
    }

}
