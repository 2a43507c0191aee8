package app.quanonex.church.api.devicetoken

import androidx.annotation.Keep

import app.quanonex.church.api.AuthorizationInterceptor
import app.quanonex.church.api.BackendClient

import retrofit2.http.Body
import retrofit2.http.POST

@Keep
class DeviceTokenApiImpl(
    baseUrl: String,
    private val authorizationInterceptor: AuthorizationInterceptor = AuthorizationInterceptor(),
) : BackendClient(baseUrl, authorizationInterceptor), DeviceTokenApi {

    /**
     * Created once per instance from the retrofit that BackendClient provides. The superclass
     * constructor has already run when this initializer executes.
     */
    private val api: Api = retrofit.create(Api::class.java)

    /**
     * Add a device token for push notifications.
     *
     * @param token
     *   The push notification token
     * @param deviceId
     *   An Id identifying the device
     */
    override suspend fun addDeviceToken(
        token: String,
        deviceId: String
    ) = withExceptionHandler {
        api.addDeviceToken(
            AddDeviceTokenBody(
                token,
                deviceId,
            )
        )
    }

    /**
     * Updates the access token to be used in API requests as Authorization header.
     */
    override fun setAccessToken(accessToken: String?) {
        authorizationInterceptor.accessToken = accessToken
    }

    interface Api {

        /**
         * The path has no leading slash, so Retrofit appends it to the base URL's path instead of
         * replacing that path.
         */
        @POST("v1/devicetokens")
        suspend fun addDeviceToken(
            @Body addDeviceTokenBody: AddDeviceTokenBody,
        )
    }
}
