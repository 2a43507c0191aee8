/*
 * Fetches app info from the backend's Android endpoint and converts the response into the AppInfo
 * model inside the shared exception handler.
 */
package app.quanonex.church.api.appinfo

import androidx.annotation.Keep

import app.quanonex.church.api.BackendClient
import app.quanonex.church.model.AppInfo

import retrofit2.http.GET
import retrofit2.http.Query

@Keep
class AppInfoApiImpl(
    baseUrl: String
) : BackendClient(baseUrl), AppInfoApi {

    private val api = retrofit.create(Api::class.java)

    interface Api {
        @GET("v1/appinfo/android")
        suspend fun getAppInfo(
            @Query("applicationId") applicationId: String
        ) : AppInfoResponse
    }

    override suspend fun getAppInfo(): AppInfo = withExceptionHandler {
        // The application id is a fixed literal, so every call sends the same query value.
        api.getAppInfo("com.example.churchapp").toAppInfo()
    }
}
