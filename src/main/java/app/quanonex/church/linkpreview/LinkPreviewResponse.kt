/*
 * Holds one fetched preview and derives canonicalUrl, the lower-cased host part of url.
 */
package app.quanonex.church.linkpreview

import android.annotation.SuppressLint

data class LinkPreviewResponse(
    val originalUrl: String,
    val url: String,
    val title: String,
    val description: String?,
    val imageUrl: String?
) {

    companion object {
        private const val HTTPS_PROTOCOL = "https://"
        private const val HTTP_PROTOCOL = "http://"

        @SuppressLint("DefaultLocale")
        fun canonicalPage(url: String): String {
            var hostName = ""
            val modifiedUrl = when {
                url.startsWith(HTTP_PROTOCOL) -> {
                    url.substring(7)
                }
                url.startsWith(HTTPS_PROTOCOL) -> {
                    url.substring(8)
                }
                else -> {
                    url
                }
            }

            for (character in modifiedUrl) {
                if (character == '/') {
                    // break at the first slash
                    break
                }
                hostName += character
            }

            return hostName.lowercase()
        }
    }

    /**
     * Computed once at construction, from url rather than originalUrl.
     */
    val canonicalUrl = canonicalPage(url)
}
