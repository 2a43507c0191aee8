/*
 * Common contract shared by the on-device and backend link preview sources.
 */
package app.quanonex.church.linkpreview

interface LinkPreviewApi {

    suspend fun getLinkPreview(originalUrl: String, urlWithProtocol: String): LinkPreviewResponse?

    fun setAccessToken(accessToken: String?)

}
