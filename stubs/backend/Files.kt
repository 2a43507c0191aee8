// A stand-in for the app's backend, for tests and tries on this machine.
// This file: uploaded files (multipart parts stored by key), the CDN (/<key>, with Range),
// media lists of posts/fundraisers/events, and link previews (the one outbound fetch).
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import javax.imageio.ImageIO

class MediaSet(val images: List<Media>, val videos: List<Media>, val pdfs: List<Media>)

private val TYPES = mapOf(
    "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp",
    "heic" to "image/heic", "mp4" to "video/mp4", "mov" to "video/quicktime", "3gp" to "video/3gpp", "webm" to "video/webm",
    "pdf" to "application/pdf",
)

fun contentTypeOf(name: String, given: String?): String =
    given?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() && it != "application/octet-stream" }
        ?: TYPES[name.substringAfterLast('.', "").lowercase()] ?: "application/octet-stream"

/** Width and height of a JPEG/PNG/GIF (0, 0 when unreadable). */
fun imageSize(bytes: ByteArray): Pair<Int, Int> = try {
    ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { input ->
        val reader = ImageIO.getImageReaders(input).asSequence().firstOrNull() ?: return 0 to 0
        try {
            reader.input = input
            reader.getWidth(0) to reader.getHeight(0)
        } finally {
            reader.dispose()
        }
    }
} catch (e: Exception) {
    0 to 0
}

/** A grey 64×64 PNG with a dark frame: the stand-in's QR-code image. */
fun placeholderPng(): StoredFile {
    val img = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until 64) for (y in 0 until 64) {
        val edge = x < 6 || y < 6 || x > 57 || y > 57 || (x in 24..39 && y in 24..39)
        img.setRGB(x, y, if (edge) 0x202020 else 0xE0E0E0)
    }
    val out = ByteArrayOutputStream()
    ImageIO.write(img, "png", out)
    return StoredFile(out.toByteArray(), "image/png", "qr.png", 64, 64)
}

/** Stores an uploaded part; the key is one path segment (no '/'), ending in the file's name. */
fun State.storeFile(part: Part): String {
    val name = part.filename?.takeIf { it.isNotBlank() } ?: "file"
    val type = contentTypeOf(name, part.contentType)
    val (w, h) = if (type.startsWith("image/")) imageSize(part.data) else 0 to 0
    val key = newId().take(12) + "_" + name.replace(Regex("[^A-Za-z0-9._ -]"), "_")
    files[key] = StoredFile(part.data, type, name, w, h)
    return key
}

private fun State.file(key: String?): StoredFile = files[key] ?: notFound(Codes.FILE_NOT_FOUND)

fun State.imageOfKey(key: String, thumbnailKey: String = key): Media {
    val f = file(key)
    file(thumbnailKey)
    return linkedMapOf("key" to key, "thumbnailKey" to thumbnailKey, "imageWidth" to f.width, "imageHeight" to f.height)
}

/** A user's or group's picture: parts fullSizeImage and thumbnailImage. */
fun State.imageFromParts(mp: Multipart): Media {
    val full = mp.files("fullSizeImage").firstOrNull() ?: bad()
    val key = storeFile(full)
    return imageOfKey(key, mp.files("thumbnailImage").firstOrNull()?.let { storeFile(it) } ?: key)
}

private fun State.videoOf(key: String, imageKey: String): Media {
    file(key)
    val poster = file(imageKey)
    return linkedMapOf("key" to key, "imageKey" to imageKey, "imageWidth" to poster.width, "imageHeight" to poster.height)
}

private fun State.pdfOf(key: String, imageKey: String, name: String? = null): Media {
    val f = file(key)
    file(imageKey)
    return linkedMapOf("name" to (name ?: f.name), "key" to key, "imageKey" to imageKey, "size" to f.bytes.size.toLong())
}

/**
 * The media list after a create or update: the kept items (`images[]{}` ... parts, looked up by key)
 * in their order, then the new files (`imageFiles`, `videoFiles`+`videoImageFiles`, `pdfFiles`+`pdfImageFiles`).
 */
fun State.media(mp: Multipart, old: MediaSet?): MediaSet {
    fun kept(kind: String, current: List<Media>?, build: (JsonObject) -> Media): List<Media> =
        mp.texts("$kind[]{}").map { Json.parse(it).asObject() }.map { item ->
            val key = item.reqStr("key")
            current?.firstOrNull { it["key"] == key } ?: build(item)
        }
    fun pairs(files: String, images: String): List<Pair<Part, Part>> {
        val a = mp.files(files)
        val b = mp.files(images)
        if (a.size != b.size) bad()
        return a.zip(b)
    }
    val images = kept("images", old?.images) { imageOfKey(it.reqStr("key"), it.str("thumbnailKey") ?: it.reqStr("key")) } +
        mp.files("imageFiles").map { imageOfKey(storeFile(it)) }
    val videos = kept("videos", old?.videos) { videoOf(it.reqStr("key"), it.reqStr("imageKey")) } +
        pairs("videoFiles", "videoImageFiles").map { (v, i) -> videoOf(storeFile(v), storeFile(i)) }
    val pdfs = kept("pdfs", old?.pdfs) { pdfOf(it.reqStr("key"), it.reqStr("imageKey"), it.str("name")) } +
        pairs("pdfFiles", "pdfImageFiles").map { (p, i) -> pdfOf(storeFile(p), storeFile(i)) }
    return MediaSet(images, videos, pdfs)
}

/** Link previews are stored as the app sent them and echoed back. */
fun linkPreviews(mp: Multipart): List<Any?> = mp.texts("linkPreviews[]{}").map { Json.parse(it).asObject() }

/** GET (or HEAD) /<url-encoded key>: the bytes, with Content-Length, Content-Type and single Range support. */
fun State.serveCdn(ex: HttpExchange) {
    val raw = ex.requestURI.rawPath.removePrefix("/")
    val f = synchronized(this) { if ('/' in raw) null else files[decode(raw)] }
    if (f == null) return sendBytes(ex, 404, "application/json", Json.write(mapOf("code" to Codes.FILE_NOT_FOUND)).toByteArray())
    val headers = mutableMapOf("Accept-Ranges" to "bytes")
    val range = ex.requestHeaders.getFirst("Range")?.trim()
    val size = f.bytes.size
    if (range == null || !range.startsWith("bytes=") || ',' in range) return sendBytes(ex, 200, f.contentType, f.bytes, headers)
    val (a, b) = range.removePrefix("bytes=").split('-', limit = 2).map { it.trim() }.let { it[0] to it.getOrElse(1) { "" } }
    val (start, end) = when {
        a.isEmpty() -> (size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0) to size - 1
        else -> (a.toIntOrNull() ?: -1) to (b.toIntOrNull()?.coerceAtMost(size - 1) ?: (size - 1))
    }
    if (start < 0 || start >= size || end < start) {
        headers["Content-Range"] = "bytes */$size"
        return sendBytes(ex, 416, f.contentType, ByteArray(0), headers)
    }
    headers["Content-Range"] = "bytes $start-$end/$size"
    sendBytes(ex, 206, f.contentType, f.bytes.copyOfRange(start, end + 1), headers)
}

fun sendBytes(ex: HttpExchange, status: Int, type: String, body: ByteArray, headers: Map<String, String> = emptyMap()) {
    ex.responseHeaders.set("Content-Type", type)
    headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
    val head = ex.requestMethod == "HEAD"
    if (head || body.isEmpty()) {
        if (head && body.isNotEmpty()) ex.responseHeaders.set("Content-Length", body.size.toString())
        ex.sendResponseHeaders(status, -1)
    } else {
        ex.sendResponseHeaders(status, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }
}

// ---- link previews ----

private val client: HttpClient = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(3)).followRedirects(HttpClient.Redirect.NORMAL).build()
private val META = Regex("""<meta\s[^>]*>""", RegexOption.IGNORE_CASE)
private val ATTR = Regex("""([\w:-]+)\s*=\s*(?:"([^"]*)"|'([^']*)')""")
private val TITLE = Regex("""<title[^>]*>([^<]*)</title>""", RegexOption.IGNORE_CASE)

private fun unescape(s: String) = s.replace("&quot;", "\"").replace("&#39;", "'").replace("&#x27;", "'")
    .replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&").trim()

/** Fetches [url] and reads og:/twitter:/title tags; null when the page can't be had or has no title. */
fun fetchLinkPreview(url: String): Map<String, Any?>? {
    val uri = try { URI(url) } catch (e: Exception) { return null }
    if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host == null) return null
    val response = try {
        fetch(uri)
    } catch (e: Exception) {
        // The app turns http:// into https://; a page served plainly on this machine gets a second try.
        if (uri.scheme == "https" && uri.host in setOf("127.0.0.1", "localhost")) {
            try { fetch(URI("http" + url.substring(5))) } catch (e2: Exception) { return null }
        } else return null
    }
    if (response.statusCode() !in 200..299) return null.also { response.body().close() }
    val html = response.body().use { String(it.readNBytes(1_000_000), Charsets.UTF_8) }
    val meta = META.findAll(html).mapNotNull { tag ->
        val attrs = ATTR.findAll(tag.value).associate { it.groupValues[1].lowercase() to (it.groupValues[2].ifEmpty { it.groupValues[3] }) }
        val key = (attrs["property"] ?: attrs["name"])?.lowercase() ?: return@mapNotNull null
        attrs["content"]?.let { key to unescape(it) }
    }.toMap()
    val title = meta["og:title"] ?: meta["twitter:title"] ?: TITLE.find(html)?.groupValues?.get(1)?.let(::unescape)
    if (title.isNullOrBlank()) return null
    val base = response.uri()
    val image = (meta["og:image"] ?: meta["twitter:image"])?.let { try { base.resolve(it).toString() } catch (e: Exception) { null } }
    return linkedMapOf(
        "url" to (meta["og:url"]?.let { try { base.resolve(it).toString() } catch (e: Exception) { null } } ?: base.toString()),
        "title" to title, "description" to (meta["og:description"] ?: meta["description"]), "thumbnailUrl" to image,
    )
}

private fun fetch(uri: URI): HttpResponse<java.io.InputStream> = client.send(
    HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(5)).header("Accept", "text/html")
        .header("User-Agent", "Mozilla/5.0 (link preview stand-in)").GET().build(),
    HttpResponse.BodyHandlers.ofInputStream(),
)

fun Router.linkPreviewRoutes(s: State) {
    add("GET", "/api/v1/linkpreviews", locked = false) { r ->
        synchronized(s) { s.auth(r) }
        val url = r.query["url"]?.takeIf { it.isNotBlank() } ?: bad()
        fetchLinkPreview(url) ?: notFound(Codes.NOT_FOUND)
    }
}
