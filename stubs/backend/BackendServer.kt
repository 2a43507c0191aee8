// A stand-in for the app's backend, for tests and tries on this machine.
// This file: the server (127.0.0.1 only), request dispatch, the client-version check, the dev
// routes outside /api, and main.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's REST backend in memory. API under `/api/`, files at `/<key>` (one encoded segment), dev helpers
 * under `/dev/`, the payment stand-in page under `/pay/`. [state] is public: test code may read
 * and change it (inside `synchronized(state)`).
 */
class BackendServer(private val requestedPort: Int = 0) {
    val state = State()
    private val router = Router()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        router.sessionRoutes(state)
        router.userRoutes(state)
        router.groupRoutes(state)
        router.postRoutes(state)
        router.eventRoutes(state)
        router.givingRoutes(state)
        router.notificationRoutes(state)
        router.linkPreviewRoutes(state)
        router.paymentPages(state)
        router.devRoutes(state)
    }

    fun start(): BackendServer {
        val loopback = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
        val http = HttpServer.create(InetSocketAddress(loopback, requestedPort), 0)
        val pool = Executors.newCachedThreadPool { Thread(it, "backend-stand-in").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        executor = pool
        state.baseUrl = baseUrl
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(ex: HttpExchange) {
        var status = 500
        try {
            val path = ex.requestURI.rawPath
            if (path.lastIndexOf('/') == 0 && path.length > 1 && ex.requestMethod in setOf("GET", "HEAD")) {
                ex.requestBody.readBytes()
                state.serveCdn(ex)
                status = ex.responseCode
                return
            }
            val (route, params) = router.match(ex.requestMethod, path) ?: fail(404, Codes.NOT_FOUND)
            val req = Req(ex, params)
            if (path.startsWith("/api/") && !path.startsWith("/api/v1/appinfo/")) checkClient(req)
            val result = if (route.locked) synchronized(state) { route.handler(req) } else route.handler(req)
            val raw = result as? Raw ?: Raw(200, (if (result == Unit) "{}" else Json.write(result)).toByteArray(), "application/json; charset=utf-8")
            status = raw.status
            sendBytes(ex, raw.status, raw.type, raw.body, raw.headers)
        } catch (e: ApiError) {
            status = e.status
            sendBytes(ex, e.status, "application/json; charset=utf-8", Json.write(mapOf("code" to e.code)).toByteArray())
        } catch (e: Exception) {
            state.log("error on ${ex.requestMethod} ${ex.requestURI}: $e")
            e.printStackTrace()
            runCatching { sendBytes(ex, 500, "application/json; charset=utf-8", """{"code":0}""".toByteArray()) }
        } finally {
            if (state.verbose) state.log("${ex.requestMethod} ${ex.requestURI} -> $status")
            ex.close()
        }
    }

    /** `Donkey-App-Info`: an app or OS older than the minimum gets 400 with 1027 / 1028. */
    private fun checkClient(req: Req) {
        val info = req.header("Donkey-App-Info") ?: return
        val m = try { Json.parse(info).asObject() } catch (e: ApiError) { return }
        if (isOlder(m["osVersion"] as? String, state.minimumOSVersion)) fail(400, Codes.OS_VERSION_NOT_SUPPORTED)
        if (isOlder(m["version"] as? String, state.minimumAppVersion)) fail(400, Codes.APP_VERSION_NOT_SUPPORTED)
    }
}

/** Dotted numeric versions; false when either is not numeric. */
fun isOlder(version: String?, minimum: String): Boolean {
    val a = version?.split('.')?.map { it.toIntOrNull() ?: return false } ?: return false
    val b = minimum.split('.').map { it.toIntOrNull() ?: return false }
    for (i in 0 until maxOf(a.size, b.size)) {
        val x = a.getOrElse(i) { 0 }
        val y = b.getOrElse(i) { 0 }
        if (x != y) return x < y
    }
    return false
}

/** Routes outside /api that stand in for mail, SMS and the feed publisher. */
fun Router.devRoutes(s: State) {
    // The latest codes "mailed" or "texted" to an address: {emailAddress, signUp?, forgotPassword?, mfa?}.
    get("/dev/codes") { r ->
        val email = r.query["emailAddress"]?.trim()?.lowercase() ?: bad()
        linkedMapOf<String, Any?>("emailAddress" to email).apply { putAll(s.sentCodes[email].orEmpty()) }
    }
    // The confirmation link of the sign-up mail.
    get("/dev/confirm") { r ->
        s.confirmSignUp(r.query["emailAddress"], r.query["code"])
        html("<p>Your account is confirmed. You can go back to the app.</p>")
    }
    // Approves a church member (admin=true also makes them a church admin), as an admin would.
    get("/dev/approve") { r ->
        val a = s.accountByEmail(r.query["emailAddress"]) ?: notFound(Codes.USER_NOT_FOUND)
        if (!a.confirmed) bad()
        if (r.bool("admin") == true) a.admin = true
        s.approve(a)
        signedInUserJson(a)
    }
    // Adds an "inspire" feed and its FEED post to the HOME group: {name, description?, message?, imageKey?}.
    post("/dev/feeds") { r -> s.addFeed(r.json()) }
}

/** Starts the stand-in on args[0] (default 8080; 0 = any free port), prints its base URL and blocks. */
fun main(args: Array<String>) {
    val server = BackendServer(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    server.state.verbose = true
    server.start()
    println(server.baseUrl)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
