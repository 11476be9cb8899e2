// Stand-in for the Field API server, which commands the devices and is not rebuilt here: a plain
// HTTP server on 127.0.0.1 (port chosen at start) that links web sessions, checks tokens and the
// app's version, keeps the points, events and heartbeats it receives, and answers duty and config
// from settings that the example and tests set.
package fieldapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class FieldApiServer : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    // -- settings --
    private val webSessions = HashMap<String, Long>()
    private val expiredSessions = HashSet<String>()
    private val tokens = HashMap<String, Long>()
    private val revoked = HashSet<String>()

    /** What heartbeats answer as tracking_should_run (null: no instruction). */
    @Volatile var shouldRun: Boolean? = true
    @Volatile var config: JSONObject = JSONObject()
    @Volatile var configVersion: String = "1"
    @Volatile var minVersionCode: Long = 0L
    /** Points less accurate than this are refused (422). */
    @Volatile var maxAccuracyM: Double = 1000.0
    /** Batches larger than this are refused (413). */
    @Volatile var maxBatch: Int = 500
    /** The next this many /api calls fail with 503. */
    @Volatile var failNext: Int = 0

    // -- what it received --
    val points = LinkedHashMap<String, JSONObject>()
    val events = LinkedHashMap<String, JSONObject>()
    val heartbeats = ArrayList<JSONObject>()
    /** Requests as "METHOD path" in arrival order. */
    val requests = ArrayList<String>()

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                reply(exchange, 500, JSONObject().put("message", e.toString()))
            }
        }
        server.start()
    }

    /** The web session cookie value that the WebView holds once the worker logs in. */
    @Synchronized
    fun addWebSession(cookie: String, userId: Long) {
        webSessions[cookie] = userId
    }

    @Synchronized
    fun expireWebSession(cookie: String) {
        expiredSessions.add(cookie)
    }

    @Synchronized
    fun revoke(token: String) {
        revoked.add(token)
    }

    @Synchronized
    fun issuedTokens(): List<String> = tokens.keys.toList()

    override fun close() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add("${exchange.requestMethod} $path")
        if (path == "/bde/app/link") return link(exchange)
        if (!path.startsWith(API)) return reply(exchange, 404, JSONObject().put("message", "not found"))

        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || token !in tokens || token in revoked) {
            return reply(exchange, 401, JSONObject().put("code", "unauthenticated"))
        }
        val version = exchange.requestHeaders.getFirst("X-App-Version")?.toLongOrNull() ?: 0L
        if (version < minVersionCode) return reply(exchange, 426, JSONObject().put("code", "update_required"))
        if (failNext > 0) {
            failNext--
            return reply(exchange, 503, JSONObject().put("message", "unavailable"))
        }
        val body = exchange.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let { JSONObject(it) }
        when ("${exchange.requestMethod} ${path.removePrefix(API)}") {
            "POST /tracking/points" -> points(exchange, body!!.getJSONArray("points"))
            "POST /tracking/events" -> {
                val batch = body!!.getJSONArray("events")
                for (i in 0 until batch.length()) {
                    val e = batch.getJSONObject(i)
                    if (e.optString("type").isBlank()) return reply(exchange, 422, JSONObject().put("message", "event $i has no type"))
                    events.putIfAbsent(e.getString("client_id"), e)
                }
                reply(exchange, 200, data(JSONObject().put("accepted", batch.length())))
            }
            "POST /heartbeat" -> {
                heartbeats.add(body!!)
                reply(exchange, 200, data(JSONObject()
                    .put("tracking_should_run", shouldRun ?: JSONObject.NULL)
                    .put("config_version", configVersion)
                    .put("min_version_code", minVersionCode)))
            }
            "GET /config" -> reply(exchange, 200, data(currentConfig()))
            else -> reply(exchange, 404, JSONObject().put("message", "not found"))
        }
    }

    private fun link(exchange: HttpExchange) {
        val cookies = exchange.requestHeaders.getFirst("Cookie").orEmpty().split(';')
            .mapNotNull { it.trim().split('=', limit = 2).takeIf { kv -> kv.size == 2 } }
            .associate { (k, v) -> k to v }
        val session = cookies[COOKIE]
        if (session != null && session in expiredSessions) {
            exchange.responseHeaders.add("Location", "/login")
            return reply(exchange, 302, null)
        }
        val userId = webSessions[session] ?: return reply(exchange, 401, JSONObject().put("message", "not signed in"))
        val token = UUID.randomUUID().toString()
        tokens[token] = userId
        reply(exchange, 200, data(JSONObject()
            .put("token", token)
            .put("user", JSONObject().put("id", userId))
            .put("config", JSONObject().put("tracking", currentConfig()))))
    }

    private fun points(exchange: HttpExchange, batch: JSONArray) {
        if (batch.length() > maxBatch) return reply(exchange, 413, JSONObject().put("message", "too many points"))
        for (i in 0 until batch.length()) {
            val p = batch.getJSONObject(i)
            val problem = when {
                p.optString("client_id").isBlank() -> "no client_id"
                p.optDouble("lat").let { !(it in -90.0..90.0) } -> "bad lat"
                p.optDouble("lng").let { !(it in -180.0..180.0) } -> "bad lng"
                runCatching { Instant.parse(p.getString("recorded_at")) }.isFailure -> "bad recorded_at"
                !p.isNull("accuracy_m") && p.getDouble("accuracy_m") > maxAccuracyM -> "too inaccurate"
                else -> null
            }
            if (problem != null) return reply(exchange, 422, JSONObject().put("code", "invalid_point").put("message", "point $i: $problem"))
        }
        for (i in 0 until batch.length()) batch.getJSONObject(i).let { points.putIfAbsent(it.getString("client_id"), it) }
        reply(exchange, 200, data(JSONObject().put("accepted", batch.length())))
    }

    private fun currentConfig() = JSONObject(config.toString()).put("config_version", configVersion)

    private fun data(obj: JSONObject) = JSONObject().put("data", obj)

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject?) {
        val bytes = body?.toString()?.toByteArray() ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    companion object {
        const val COOKIE = "bde_session"
        private const val API = "/api/field/v1"
    }
}
