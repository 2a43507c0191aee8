/*
 * Builds a link preview by downloading the page itself and pulling fields out of its HTML with
 * regular expressions. getLinkPreview fetches the page off the main thread and serializes it.
 * getResponse then reads meta tags through getMetaTags and falls back to the <title> element for
 * the title. When no usable meta image exists, it uses getFavIcon instead. Relative image paths
 * are made absolute against the page URL.
 */
package app.quanonex.church.linkpreview

import android.annotation.SuppressLint

import app.quanonex.church.common.extension.core.find
import app.quanonex.church.common.extension.core.findAll
import app.quanonex.church.common.extension.core.getUrlWithoutParameters
import app.quanonex.church.common.extension.core.matches

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jsoup.Jsoup

internal class AndroidLinkPreviewApi : LinkPreviewApi {

    /**
     * Size is the first run of digits in the icon URL, or 0 when there is none; it is used only to
     * rank candidates.
     */
    data class FavIcon(val url: String, val size: Int)

    /**
     * These are plain substrings searched case-insensitively inside each meta tag's text, so both
     * quote styles have to be listed.
     */
    private val metaUrls = listOf("property=\"og:url\"", "property='og:url'", "name=\"url\"", "name='url'")
    private val metaTitles = listOf("property=\"og:title\"", "property='og:title'", "name=\"title\"", "name='title'")
    private val metaDescriptions = listOf("property=\"og:description\"", "property='og:description'", "name=\"description\"", "name='description'")
    private val metaImages = listOf("property=\"og:image\"", "property='og:image'", "name=\"image\"", "name='image'")
    /**
     * Case-sensitive substrings matched anywhere in a link tag's text, so any tag containing
     * "icon" qualifies.
     */
    private val metaFavIcons = listOf("apple-touch", "shortcut", "icon")

    @SuppressLint("DefaultLocale")
    private fun getMetaTags(htmlCode: String): Map<String, String?> = findAll(htmlCode, "<meta(.*?)>", 1).mapNotNull { item ->
        when {
            metaUrls.any { item.contains(it, ignoreCase = true) } -> "url" to getMetaTagsContent(item)
            metaTitles.any { item.contains(it, ignoreCase = true) } -> "title" to getMetaTagsContent(item)
            metaDescriptions.any { item.contains(it, ignoreCase = true) } -> "description" to getMetaTagsContent(item)
            metaImages.any { item.contains(it, ignoreCase = true) } -> "image" to getMetaTagsContent(item)
            else -> null
        }
    }.toMap()

    private fun htmlDecode(content: String?): String? {
        // Parsing with Jsoup and taking the text turns entities such as &amp; into characters and
        // drops markup.
        return content?.let {
            Jsoup.parse(it).text()
        }
    }

    override suspend fun getLinkPreview(originalUrl: String, urlWithProtocol: String): LinkPreviewResponse? {
        return withContext(Dispatchers.IO) {
            try {
                val document = Jsoup.connect(urlWithProtocol).timeout(10_000).get()

                // The regexes below run on Jsoup's re-serialized HTML, not on the raw response.
                val htmlCode = document.toString()
                getResponse(htmlCode, originalUrl, urlWithProtocol)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }

    private fun getFavIcon(htmlCode: String, url: String): String? {
        val favIcons = findAll(htmlCode, "<link(.*?)>", 1)
            .filter { item -> metaFavIcons.any { item.contains(it) } }
            .mapNotNull { item -> find(item, ".*href=\"(.*?)\".*", 1) }
            .filter { item -> matches(item, "(.+?)(\\.(jpg|png|gif|bmp)$)|(.*)") }
            .map {
                val image = addImagePrefixIfNeeded(it, url)
                // Example: /img/icon-192x192.png ranks as 192. maxByOrNull keeps the first of
                // equal sizes.
                val size = find(image, "[0-9]+")
                FavIcon(image, size?.toIntOrNull() ?: 0)
            }

        val favIcon = favIcons.maxByOrNull { it.size }
        val firstFavIcon = favIcons.firstOrNull()
        return favIcon?.url ?: firstFavIcon?.url
    }

    private fun getImage(metaTags: Map<String, String?>): String? {
        val image = metaTags["image"]
        val imageUrlWithoutParams = image?.getUrlWithoutParameters()
        val isImage = imageUrlWithoutParams?.let { matches(it, "(.+?)(\\.(jpg|png|gif|bmp)$)|(.*)") } ?: false
        return if (isImage) {
            image
        } else null
    }

    private fun getMetaTagsContent(content: String): String? = htmlDecode(find(content, "content=\"(.*?)\"", 1))

    internal fun getResponse(htmlCode: String, originalUrl: String, url: String): LinkPreviewResponse? {
        val metaTags = getMetaTags(htmlCode)
        // A title meta tag whose content is null also falls through to the decoded <title> text.
        val title = metaTags["title"] ?: htmlDecode(find(htmlCode, "<title(.*?)>(.*?)</title>", 2))
        val description = metaTags["description"]
        val image = getImage(metaTags) ?: getFavIcon(htmlCode, url)
        // Without a non-blank title there is no preview, whatever description or image was found.
        return if (!title.isNullOrBlank()) {
            LinkPreviewResponse(originalUrl, url, title, description, image)
        } else {
            null
        }
    }

    fun addImagePrefixIfNeeded(image: String, url: String): String {
        val canonicalLink = LinkPreviewResponse.canonicalPage(url)
        return when {
            url.startsWith("https:") && image.startsWith("//") -> "https:$image"
            url.startsWith("https:") && image.startsWith("/") -> "https://$canonicalLink$image"
            image.startsWith("//") -> "http:$image"
            image.startsWith("/") -> "http://$canonicalLink$image"
            else -> image
        }

    }

    /**
     * The page is fetched directly, so no token is kept.
     */
    override fun setAccessToken(accessToken: String?) {
        // Do nothing
    }

}
