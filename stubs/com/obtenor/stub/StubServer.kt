/*
 * The runtime server replacement's HTTP core: a JDK com.sun.net.httpserver server on 127.0.0.1
 * that routes "METHOD /path/{param}" to handlers, parses JSON bodies and query strings, writes JSON
 * replies, writes errors as {"ok":false,"error":"<code>"} with their HTTP status, and streams
 * server-sent events. Handlers run one at a time under the state lock; an SSE reply is computed
 * under the lock and written after it is released.
 */
package com.obtenor.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

/** An error reply: `{"ok":false,"error":code}` plus [extra] fields, sent with [status]. */
class ApiError(val status: Int, val code: String, val extra: JSONObject? = null) : RuntimeException(code)

/** What a handler returns. */
sealed class Reply {
    class Json(val status: Int, val body: JSONObject) : Reply()

    /** Server-sent events, written in order with [gapMs] between them. */
    class Events(val events: List<Pair<String, JSONObject>>, val gapMs: Long = 0) : Reply()
}

/** A JSON reply with status 200; `ok:true` is added when the handler did not set `ok`. */
fun ok(body: JSONObject = JSONObject()): Reply {
    if (!body.has("ok")) body.put("ok", true)
    return Reply.Json(200, body)
}

/** One incoming request as handlers see it. */
class StubCall(
    val stub: RuntimeStub,
    val path: String,
    val query: Map<String, String>,
    private val authorization: String?,
    private val rawBody: String,
    val params: Map<String, String>,
) {
    val state: StubState get() = stub.state
    val config: StubConfig get() = stub.config

    /** The JSON body; an empty body reads as `{}`, anything that is not an object is a 400. */
    val body: JSONObject by lazy {
        if (rawBody.isBlank()) JSONObject() else try {
            JSONObject(rawBody)
        } catch (_: JSONException) {
            throw ApiError(400, "invalid_json")
        }
    }

    fun param(name: String): String = params.getValue(name)

    /**
     * The bearer token, or null when the request carries no Authorization header (guests and
     * sign-in calls); a header without a usable bearer token (e.g. "Bearer ") is a 401.
     */
    val bearerToken: String?
        get() {
            val header = authorization?.trim() ?: return null
            if (!header.startsWith("Bearer ", ignoreCase = true)) throw ApiError(401, "invalid_token")
            return header.substring(7).trim().ifBlank { throw ApiError(401, "invalid_token") }
        }

    /** The signed-in user the token names; 401 without a token or with an unknown one. */
    fun requireUser(): StubUser {
        val token = bearerToken ?: throw ApiError(401, "auth_required")
        return state.userForToken(token) ?: throw ApiError(401, "invalid_token")
    }

    /** The owner named by the scoped query (session_id, user_id, memory_scope), checked against the token. */
    fun scopedOwner(): StubUser = checkScope(query["session_id"], query["user_id"], query["memory_scope"])

    /** The same check for a JSON body carrying session_id, user_id and memory_scope. */
    fun bodyOwner(): StubUser = checkScope(
        body.optString("session_id", ""),
        body.optString("user_id", ""),
        body.optString("memory_scope", ""),
    )

    /**
     * With a token, user_id and memory_scope must be the token's user (403 scope_mismatch);
     * session_id names a device or conversation and must only be present. Without a token, only a
     * guest scope (memory_scope "guest", user_id = the guest id) is served; anything else is a 401.
     */
    fun checkScope(sessionId: String?, userId: String?, memoryScope: String?): StubUser {
        if (sessionId.isNullOrBlank() || userId.isNullOrBlank() || memoryScope.isNullOrBlank()) {
            throw ApiError(400, "scope_required")
        }
        val token = bearerToken
        if (token == null) {
            if (memoryScope == GUEST_SCOPE) return state.guest(userId)
            throw ApiError(401, "auth_required")
        }
        val user = state.userForToken(token) ?: throw ApiError(401, "invalid_token")
        if (user.userId != userId || user.memoryScope != memoryScope) throw ApiError(403, "scope_mismatch")
        return user
    }

    /** A body field as trimmed text; absent and JSON null both read as "". */
    fun str(name: String): String = if (body.isNull(name)) "" else body.optString(name, "").trim()

    fun requireStr(name: String, code: String = "${name}_required"): String =
        str(name).ifBlank { throw ApiError(400, code) }

    companion object {
        const val GUEST_SCOPE = "guest"
    }
}

typealias Handler = (StubCall) -> Reply

/** Routes and serves requests for one [RuntimeStub]. */
class StubServer(private val stub: RuntimeStub) {
    private class Route(val method: String, val segments: List<String>, val handler: Handler)

    private val routes = mutableListOf<Route>()
    private lateinit var server: HttpServer
    private lateinit var executor: ExecutorService

    fun route(method: String, pattern: String, handler: Handler) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    fun start(): Int {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        val count = AtomicInteger()
        executor = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "runtime-stub-${count.incrementAndGet()}").apply { isDaemon = true }
        }
        server.executor = executor
        server.createContext("/") { exchange -> serve(exchange) }
        server.start()
        return server.address.port
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun match(route: Route, segments: List<String>): Map<String, String>? {
        if (route.segments.size != segments.size) return null
        val params = HashMap<String, String>()
        route.segments.forEachIndexed { index, part ->
            val actual = segments[index]
            if (part.startsWith("{") && part.endsWith("}")) {
                if (actual.isEmpty()) return null
                params[part.substring(1, part.length - 1)] = actual
            } else if (part != actual) {
                return null
            }
        }
        return params
    }

    private fun serve(exchange: HttpExchange) {
        try {
            val reply = try {
                dispatch(exchange)
            } catch (error: ApiError) {
                errorReply(error)
            } catch (error: Exception) {
                errorReply(ApiError(500, "stub_internal_error", JSONObject().put("detail", error.toString())))
            }
            write(exchange, reply)
        } catch (_: Exception) {
            // The client went away; nothing left to answer.
        } finally {
            exchange.close()
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod.uppercase()
        val rawPath = exchange.requestURI.rawPath ?: "/"
        val segments = rawPath.trim('/').split('/').map { decode(it) }
        val candidates = routes.mapNotNull { route -> match(route, segments)?.let { route to it } }
        if (candidates.isEmpty()) throw ApiError(404, "not_found")
        val (route, params) = candidates.firstOrNull { it.first.method == method }
            ?: throw ApiError(405, "method_not_allowed")
        val call = StubCall(
            stub = stub,
            path = segments.joinToString("/", prefix = "/"),
            query = parseQuery(exchange.requestURI.rawQuery),
            authorization = exchange.requestHeaders.getFirst("Authorization"),
            rawBody = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) },
            params = params,
        )
        stub.requestLog.add("$method ${call.path}")
        return synchronized(stub.state) { route.handler(call) }
    }

    private fun errorReply(error: ApiError): Reply {
        val body = JSONObject().put("ok", false).put("error", error.code)
        error.extra?.let { extra -> extra.keys().forEach { key -> body.put(key, extra.get(key)) } }
        return Reply.Json(error.status, body)
    }

    private fun write(exchange: HttpExchange, reply: Reply) {
        when (reply) {
            is Reply.Json -> {
                val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
                exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            is Reply.Events -> {
                exchange.responseHeaders.set("Content-Type", "text/event-stream; charset=utf-8")
                exchange.responseHeaders.set("Cache-Control", "no-cache")
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.use { out ->
                    reply.events.forEachIndexed { index, (event, data) ->
                        if (index > 0 && reply.gapMs > 0) Thread.sleep(reply.gapMs)
                        out.write("event: $event\ndata: $data\n\n".toByteArray(Charsets.UTF_8))
                        out.flush()
                    }
                }
            }
        }
    }

    companion object {
        fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)

        fun parseQuery(rawQuery: String?): Map<String, String> {
            if (rawQuery.isNullOrEmpty()) return emptyMap()
            return rawQuery.split('&').filter { it.isNotEmpty() }.associate { pair ->
                val index = pair.indexOf('=')
                if (index < 0) decode(pair) to "" else decode(pair.substring(0, index)) to decode(pair.substring(index + 1))
            }
        }
    }
}
