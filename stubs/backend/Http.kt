// A stand-in for the app's backend, for tests and tries on this machine.
// This file: the HTTP plumbing (router, JSON through Moshi, multipart parsing, errors, dates).
package stubs.backend

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** The error codes the app knows (api/DonkeyApiErrorTypes), plus two of the stand-in's own; a 500 answers code 0. */
object Codes {
    const val AUTHORIZATION_HEADER_REQUIRED = 1000
    const val INVALID_REQUEST = 1001           // stand-in's own: bad input; the app shows its generic text
    const val INVALID_CONFIRMATION_CODE = 1009
    const val EXPIRED_CONFIRMATION_CODE = 1010
    const val ATTEMPT_LIMIT_EXCEEDED = 1014
    const val APP_VERSION_NOT_SUPPORTED = 1027
    const val OS_VERSION_NOT_SUPPORTED = 1028
    const val PHONE_NUMBER_ALREADY_VERIFIED = 1029
    const val INVALID_USERNAME_OR_PASSWORD = 2001
    const val ACCESS_TOKEN_EXPIRED = 2002
    const val ACCESS_TOKEN_REVOKED = 2003
    const val REFRESH_TOKEN_REVOKED = 2004
    const val NOT_AUTHORIZED = 2005
    const val INVALID_REFRESH_TOKEN = 2006
    const val INVALID_AUTHORIZATION_HEADER = 2008
    const val INVALID_MFA_SESSION = 2010
    const val PERMISSION_DENIED = 3000
    const val SIGNED_IN_USER_NOT_FOUND = 4000
    const val NOT_FOUND = 4001                 // stand-in's own: no such route, feed or link preview
    const val GROUP_NOT_FOUND = 4005
    const val GROUP_MEMBER_NOT_FOUND = 4006
    const val POST_NOT_FOUND = 4007
    const val COMMENT_NOT_FOUND = 4008
    const val CHARITY_NOT_FOUND = 4009
    const val FUNDRAISER_NOT_FOUND = 4010
    const val FILE_NOT_FOUND = 4012
    const val EVENT_NOT_FOUND = 4013
    const val USER_NOT_FOUND = 4014
}

/** Thrown by handlers; answered as `{"code": code}` with the given status. */
class ApiError(val status: Int, val code: Int) : RuntimeException("HTTP $status code $code")

fun fail(status: Int, code: Int): Nothing = throw ApiError(status, code)
fun bad(): Nothing = fail(400, Codes.INVALID_REQUEST)
fun denied(): Nothing = fail(403, Codes.PERMISSION_DENIED)
fun notFound(code: Int): Nothing = fail(404, code)

/** A non-JSON answer (pages, redirects, file bytes). */
class Raw(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

fun html(body: String, status: Int = 200) =
    Raw(status, "<!doctype html><html><body>$body</body></html>".toByteArray(), "text/html; charset=utf-8")

fun text(body: String, status: Int = 200) = Raw(status, body.toByteArray(), "text/plain; charset=utf-8")

fun escapeHtml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

object Json {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java)

    /** Plain Maps, Lists, Strings, Doubles and Booleans; null map values are left out. */
    fun write(value: Any?): String = adapter.toJson(value)

    fun parse(text: String): Any? = try {
        if (text.isBlank()) null else adapter.fromJson(text)
    } catch (e: Exception) {
        bad()
    }
}

typealias JsonObject = Map<String, Any?>

@Suppress("UNCHECKED_CAST")
fun Any?.asObject(): JsonObject = this as? Map<String, Any?> ?: bad()
fun Any?.asList(): List<Any?> = this as? List<Any?> ?: bad()
fun JsonObject.str(key: String): String? = this[key]?.let { it as? String ?: bad() }
fun JsonObject.reqStr(key: String): String = str(key)?.takeIf { it.isNotBlank() } ?: bad()
fun JsonObject.bool(key: String): Boolean? = this[key]?.let { it as? Boolean ?: bad() }
fun JsonObject.num(key: String): Double? = this[key]?.let { (it as? Number)?.toDouble() ?: bad() }
fun JsonObject.strList(key: String): List<String>? = this[key]?.asList()?.map { it as? String ?: bad() }

/** One request: method, path parameters, query (decoded), body bytes (read before any lock is taken). */
class Req(val exchange: HttpExchange, val params: Map<String, String>) {
    val method: String = exchange.requestMethod
    val body: ByteArray = exchange.requestBody.readBytes()
    val query: Map<String, String> = parseQuery(exchange.requestURI.rawQuery)

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun param(name: String): String = params.getValue(name)
    fun json(): JsonObject = Json.parse(String(body, Charsets.UTF_8)).asObject()
    fun jsonList(): List<Any?> = Json.parse(String(body, Charsets.UTF_8)).asList()
    fun multipart(): Multipart = parseMultipart(header("Content-Type"), body)
    fun bool(name: String): Boolean? = query[name]?.let { it.equals("true", true) }
}

fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)

fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val i = it.indexOf('=')
        if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
    }

/** Method + path patterns with `{param}` segments; the route with the most literal segments wins. */
class Router {
    class Route(val method: String, val segments: List<String>, val locked: Boolean, val handler: (Req) -> Any?)

    private val routes = mutableListOf<Route>()

    fun add(method: String, path: String, locked: Boolean = true, handler: (Req) -> Any?) {
        routes += Route(method, path.trim('/').split('/'), locked, handler)
    }

    fun get(path: String, h: (Req) -> Any?) = add("GET", path, handler = h)
    fun post(path: String, h: (Req) -> Any?) = add("POST", path, handler = h)
    fun put(path: String, h: (Req) -> Any?) = add("PUT", path, handler = h)
    fun patch(path: String, h: (Req) -> Any?) = add("PATCH", path, handler = h)
    fun delete(path: String, h: (Req) -> Any?) = add("DELETE", path, handler = h)

    fun match(method: String, rawPath: String): Pair<Route, Map<String, String>>? {
        val parts = rawPath.trim('/').split('/').map(::decode)
        return routes.filter { it.method == method && it.segments.size == parts.size }
            .mapNotNull { route ->
                val params = mutableMapOf<String, String>()
                val ok = route.segments.indices.all { i ->
                    val seg = route.segments[i]
                    if (seg.startsWith("{")) { params[seg.trim('{', '}')] = parts[i]; parts[i].isNotEmpty() } else seg == parts[i]
                }
                if (ok) route to params else null
            }
            .maxByOrNull { (route, _) -> route.segments.count { !it.startsWith("{") } }
    }
}

// ---- multipart/form-data ----

class Part(val name: String, val filename: String?, val contentType: String?, val data: ByteArray) {
    val text: String get() = String(data, Charsets.UTF_8)
}

class Multipart(val parts: List<Part>) {
    fun text(name: String): String? = parts.firstOrNull { it.name == name && it.filename == null }?.text
    fun texts(name: String): List<String> = parts.filter { it.name == name && it.filename == null }.map { it.text }
    fun files(name: String): List<Part> = parts.filter { it.name == name && it.filename != null }
    fun has(name: String): Boolean = parts.any { it.name == name }
}

private val NAME = Regex("""(?i)(?:^|;)\s*name="([^"]*)"""")
private val FILENAME = Regex("""(?i)(?:^|;)\s*filename="([^"]*)"""")

fun parseMultipart(contentType: String?, body: ByteArray): Multipart {
    val boundary = contentType?.takeIf { it.startsWith("multipart/", true) }
        ?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("boundary=", true) }
        ?.substringAfter('=')?.trim('"') ?: bad()
    val delimiter = "--$boundary".toByteArray()
    val next = "\r\n--$boundary".toByteArray()
    val parts = mutableListOf<Part>()
    var pos = indexOf(body, delimiter, 0).takeIf { it >= 0 }?.plus(delimiter.size) ?: bad()
    while (true) {
        if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
        pos = indexOf(body, "\r\n".toByteArray(), pos).takeIf { it >= 0 }?.plus(2) ?: bad()
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), pos).takeIf { it >= 0 } ?: bad()
        val headers = String(body, pos, headerEnd - pos, Charsets.UTF_8).split("\r\n").associate {
            it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim()
        }
        val dataStart = headerEnd + 4
        val dataEnd = indexOf(body, next, dataStart).takeIf { it >= 0 } ?: bad()
        val disposition = headers["content-disposition"] ?: bad()
        val name = NAME.find(disposition)?.groupValues?.get(1) ?: bad()
        parts += Part(name, FILENAME.find(disposition)?.groupValues?.get(1), headers["content-type"],
            body.copyOfRange(dataStart, dataEnd))
        pos = dataEnd + next.size
    }
    return Multipart(parts)
}

private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
    val first = pattern[0]
    var i = from
    val last = data.size - pattern.size
    while (i <= last) {
        if (data[i] == first) {
            var j = 1
            while (j < pattern.size && data[i + j] == pattern[j]) j++
            if (j == pattern.size) return i
        }
        i++
    }
    return -1
}

// ---- dates: ISO-8601 with millis and the church's offset (Europe/Amsterdam) ----

val ZONE: ZoneId = ZoneId.of("Europe/Amsterdam")
private val ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")

fun iso(millis: Long): String = ISO.format(Instant.ofEpochMilli(millis).atZone(ZONE))

fun parseIso(value: String?): Long? {
    val s = value?.trim()?.replace(' ', '+')?.takeIf { it.isNotEmpty() } ?: return null
    val tries = listOf<(String) -> Long>(
        { OffsetDateTime.parse(it).toInstant().toEpochMilli() },
        { ZonedDateTime.parse(it).toInstant().toEpochMilli() },
        { LocalDateTime.parse(it).atZone(ZONE).toInstant().toEpochMilli() },
        { LocalDate.parse(it).atStartOfDay(ZONE).toInstant().toEpochMilli() },
    )
    for (t in tries) try { return t(s) } catch (_: Exception) {}
    return null
}

fun reqIso(value: String?): Long = parseIso(value) ?: bad()
