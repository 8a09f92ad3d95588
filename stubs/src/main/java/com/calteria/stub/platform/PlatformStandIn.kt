// Stand-in for the Calteria platform HTTP API (sign-in, whitelabels, items, OAuth, billing, files),
// used by the tests and the README command. Every answer is computed from the request and the data.
package com.calteria.stub.platform

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.*
import java.io.File
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Two loopback HttpServers share one thread pool. The main server dispatches by method and path
 * through route, matching against paths built from each whitelabel's url. The second serves only
 * ticket-based item lists, reached through a 302 from itemsRedirect. Every request is logged as a
 * Recorded before routing; a thrown Fail becomes a JSON error with its status, and any other
 * exception becomes a 500. Access keys yield an HS256 JWT signed with a random per-instance
 * secret, which sdk checks. OAuth codes need an S256 PKCE verifier and are removed once redeemed,
 * and refresh tokens rotate and drop their old access token. Codes, sessions, tickets and payments
 * live only in in-memory maps. start must run before any answer that builds absolute URLs, since
 * baseUrl is lateinit.
 */
data class Recorded(val method: String, val uri: String, val headers: Map<String, String>, val body: String)

private class Fail(val status: Int, val msg: String, val error: String? = null) : Exception(msg)
private class Answer(val status: Int, val json: JsonElement? = null, val location: String? = null, val file: File? = null)
private class Req(val ex: HttpExchange, val body: String) {
    val method: String = ex.requestMethod.uppercase()
    val path: String = ex.requestURI.path
    val query = form(ex.requestURI.rawQuery)
}

private val b64 = Base64.getUrlEncoder().withoutPadding()
private fun dec(s: String) = URLDecoder.decode(s, Charsets.UTF_8)
private fun form(s: String?) = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    val i = it.indexOf('=')
    if (i < 0) dec(it) to "" else dec(it.substring(0, i)) to dec(it.substring(i + 1))
}
private fun str(o: JsonObject?, k: String) = (o?.get(k) as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content
private fun addQuery(u: String, q: String) = u + (if ('?' in u) "&" else "?") + q
private fun pathOf(u: String) = URI(u).path.trimEnd('/')

class PlatformStandIn(data: String, private val filesDir: File? = null) {
    private class Code(val clientId: String, val redirectUri: String, val challenge: String, val user: JsonObject)
    private class Session(val user: JsonObject, val expiresAt: Long)
    private class Grant(val clientId: String, val user: JsonObject, val accessToken: String)

    private val root = Json.parseToJsonElement(data).jsonObject
    private val accessKeys = strings("access_keys")
    private val clientIds = strings("client_ids")
    private val user = root["users"]?.jsonArray?.firstOrNull()?.jsonObject
    private val whitelabels = root["whitelabels"]?.jsonArray.orEmpty().map { it.jsonObject }
    var tokenTtlSeconds: Long = root["token_ttl"]?.jsonPrimitive?.longOrNull ?: 3600
    private val log = Collections.synchronizedList(mutableListOf<Recorded>())
    val requests: List<Recorded> get() = synchronized(log) { log.toList() }
    lateinit var baseUrl: String
        private set

    private var servers = listOf<HttpServer>()
    private var pool: ExecutorService? = null
    private val rnd = SecureRandom()
    private val secret = ByteArray(32).also(rnd::nextBytes)
    private val codes = ConcurrentHashMap<String, Code>()
    private val access = ConcurrentHashMap<String, Session>()
    private val refresh = ConcurrentHashMap<String, Grant>()
    private val tickets = ConcurrentHashMap<String, JsonObject>()
    private val payments = ConcurrentHashMap<String, JsonObject>()

    private fun strings(k: String) = root[k]?.jsonArray.orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }.toSet()

    fun start(port: Int = 0): String {
        val exec = Executors.newCachedThreadPool()
        val main = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        val other = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        main.createContext("/") { handle(it, ::route) }
        other.createContext("/") { handle(it, ::ticketItems) }
        servers = listOf(main, other)
        servers.forEach { it.executor = exec; it.start() }
        pool = exec
        baseUrl = "http://127.0.0.1:${main.address.port}"
        return baseUrl
    }

    fun stop() {
        servers.forEach { it.stop(0) }
        pool?.shutdownNow()
    }

    fun setPaid(paymentId: String) {
        payments.compute(paymentId) { _, old -> payment(paymentId, old?.get("amount") ?: JsonNull, "paid") }
    }

    private fun payment(id: String, amount: JsonElement, status: String) =
        buildJsonObject { put("id", id); put("amount", amount); put("status", status) }

    private fun handle(ex: HttpExchange, route: (Req) -> Answer) {
        try {
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(", ") }
            log += Recorded(ex.requestMethod, ex.requestURI.toString(), headers, body)
            val a = try {
                route(Req(ex, body))
            } catch (f: Fail) {
                Answer(f.status, buildJsonObject { f.error?.let { put("error", it) }; put("message", f.msg) })
            } catch (e: Exception) {
                Answer(500, buildJsonObject { put("message", e.toString()) })
            }
            a.location?.let { ex.responseHeaders.add("Location", it) }
            when {
                a.file != null -> {
                    ex.responseHeaders.add("Content-Type", "application/octet-stream")
                    val n = a.file.length()
                    ex.sendResponseHeaders(a.status, if (n == 0L) -1 else n)
                    a.file.inputStream().use { it.copyTo(ex.responseBody) }
                }
                a.json != null -> {
                    val b = a.json.toString().toByteArray()
                    ex.responseHeaders.add("Content-Type", "application/json")
                    ex.sendResponseHeaders(a.status, b.size.toLong())
                    ex.responseBody.write(b)
                }
                else -> ex.sendResponseHeaders(a.status, -1)
            }
        } finally {
            ex.close()
        }
    }

    private fun route(r: Req): Answer {
        val p = r.path
        val get = r.method == "GET"
        val post = r.method == "POST"
        if (post && p == "/api/v1/authenticate") return authenticate(r)
        if (get && p == "/api/v1/whitelabels") {
            sdk(r)
            return ok(buildJsonObject {
                put("min_version", root["min_version"] ?: JsonNull)
                put("whitelabels", JsonArray(whitelabels.map { wl ->
                    JsonObject(wl - setOf("items", "quests", "items_redirect") + wlUrls(wl).mapValues { JsonPrimitive(it.value) })
                }))
            })
        }
        if (get && p.startsWith("/files/")) return file(p.removePrefix("/files/"))
        for (wl in whitelabels) {
            val u = wlUrls(wl).mapValues { pathOf(it.value) }
            val b = u.getValue("url")
            when {
                get && p == u["authorize_url"] -> return authorize(r)
                post && p == u["token_url"] -> return token(r)
                get && p == u["profile_url"] -> return ok(buildJsonObject { put("user", bearer(r)) })
                get && p == "$b/logout" -> return logout(r)
                get && p == "$b/api/v1/items" -> {
                    sdk(r)
                    return if (wl["items_redirect"]?.jsonPrimitive?.booleanOrNull == true) itemsRedirect(r, wl, b) else items(wl)
                }
                post && p == "$b/api/v1/payments" -> { bearer(r); return recordPayment(r) }
                get && p.startsWith("$b/api/v1/payments/") -> {
                    bearer(r)
                    val id = p.removePrefix("$b/api/v1/payments/")
                    return Answer(200, payments[id] ?: throw Fail(404, "no payment $id"))
                }
                get && p == "$b/api/v1/quests/current" -> {
                    bearer(r)
                    val quests = wl["quests"]?.jsonArray.orEmpty().map { it.jsonObject }
                    return ok(quests.firstOrNull { it["completed"]?.jsonPrimitive?.booleanOrNull != true } ?: throw Fail(404, "no current quest"))
                }
            }
        }
        throw Fail(404, "not found: ${r.method} $p")
    }

    private fun wlUrls(wl: JsonObject): Map<String, String> {
        val u = str(wl, "url") ?: "/wl/${str(wl, "slug")}"
        val b = u.trimEnd('/')
        return mapOf(
            "url" to u,
            "token_url" to (str(wl, "token_url") ?: "$b/oauth/token"),
            "authorize_url" to (str(wl, "authorize_url") ?: "$b/oauth/authorize"),
            "profile_url" to (str(wl, "profile_url") ?: "$b/api/v1/profile"),
        )
    }

    // Values of "url" and "*_url" keys that are paths are made absolute; other paths (game_page) stay.
    private fun abs(e: JsonElement, url: Boolean = false): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { abs(it.value, it.key == "url" || it.key.endsWith("_url")) })
        is JsonArray -> JsonArray(e.map { abs(it) })
        is JsonPrimitive -> if (url && e.isString && e.content.startsWith("/") && !e.content.startsWith("//")) JsonPrimitive(baseUrl + e.content) else e
    }

    private fun ok(j: JsonElement) = Answer(200, abs(j))
    private fun random() = b64.encodeToString(ByteArray(24).also(rnd::nextBytes))
    private fun parse(body: String) = try {
        Json.parseToJsonElement(body).jsonObject
    } catch (e: Exception) {
        throw Fail(400, "invalid JSON body")
    }

    private fun sign(s: String) = b64.encodeToString(
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(s.toByteArray())
    )

    private fun authenticate(r: Req): Answer {
        val key = str(parse(r.body), "access_key")
        if (key == null || key !in accessKeys) throw Fail(401, "invalid access key")
        val enc = { o: JsonObject -> b64.encodeToString(o.toString().toByteArray()) }
        val hp = enc(buildJsonObject { put("alg", "HS256"); put("typ", "JWT") }) + "." +
            enc(buildJsonObject { put("access_key", key); put("iat", System.currentTimeMillis() / 1000) })
        return Answer(200, buildJsonObject { put("token", "$hp.${sign(hp)}") })
    }

    private fun auth(r: Req) = r.ex.requestHeaders.getFirst("Authorization")?.trim()?.replace(Regex("^Bearer\\s+", RegexOption.IGNORE_CASE), "")

    private fun sdk(r: Req) {
        val t = auth(r)?.split('.')
        val valid = t?.size == 3 && MessageDigest.isEqual(sign(t[0] + "." + t[1]).toByteArray(), t[2].toByteArray()) &&
            runCatching { str(Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(t[1]))).jsonObject, "access_key") in accessKeys }
                .getOrDefault(false)
        if (!valid) throw Fail(401, "missing or invalid token")
    }

    private fun bearer(r: Req): JsonObject {
        val s = auth(r)?.let { access[it] }
        if (s == null || System.currentTimeMillis() >= s.expiresAt) throw Fail(401, "missing, invalid or expired access token")
        return s.user
    }

    private fun authorize(r: Req): Answer {
        val q = r.query
        val client = q["client_id"]
        val challenge = q["code_challenge"]
        val redirect = q["redirect_uri"]
        if (client == null || client !in clientIds) throw Fail(400, "unknown client_id")
        if (challenge.isNullOrEmpty() || (q["code_challenge_method"] ?: "S256") != "S256") throw Fail(400, "S256 code_challenge required")
        if (redirect.isNullOrEmpty()) throw Fail(400, "redirect_uri required")
        val code = random()
        codes[code] = Code(client, redirect, challenge, user ?: throw Fail(500, "no users in data"))
        val state = q["state"]?.let { "&state=" + URLEncoder.encode(it, Charsets.UTF_8) } ?: ""
        return Answer(302, location = addQuery(redirect, "code=$code$state"))
    }

    private fun token(r: Req): Answer {
        val f = form(r.body)
        fun bad(m: String): Nothing = throw Fail(400, m, "invalid_grant")
        val client = f["client_id"]
        return when (f["grant_type"]) {
            "authorization_code" -> {
                val code = f["code"] ?: bad("code required")
                val c = codes[code] ?: bad("unknown or used code")
                if (c.clientId != client) bad("client_id does not match")
                if (c.redirectUri != f["redirect_uri"]) bad("redirect_uri does not match")
                val v = f["code_verifier"] ?: bad("code_verifier required")
                val hash = b64.encodeToString(MessageDigest.getInstance("SHA-256").digest(v.toByteArray()))
                if (hash != c.challenge) bad("code_verifier does not match code_challenge")
                if (!codes.remove(code, c)) bad("unknown or used code")
                issue(c.clientId, c.user)
            }
            "refresh_token" -> {
                val rt = f["refresh_token"] ?: bad("refresh_token required")
                val g = refresh[rt] ?: bad("unknown refresh_token")
                if (g.clientId != client) bad("client_id does not match")
                if (!refresh.remove(rt, g)) bad("unknown refresh_token")
                access.remove(g.accessToken)
                issue(g.clientId, g.user)
            }
            else -> bad("unsupported grant_type")
        }
    }

    private fun issue(client: String, user: JsonObject): Answer {
        val a = random()
        val rt = random()
        access[a] = Session(user, System.currentTimeMillis() + tokenTtlSeconds * 1000)
        refresh[rt] = Grant(client, user, a)
        return Answer(200, buildJsonObject {
            put("access_token", a); put("refresh_token", rt); put("token_type", "Bearer"); put("expires_in", tokenTtlSeconds)
        })
    }

    private fun logout(r: Req): Answer {
        val redirect = r.query["redirect_uri"] ?: throw Fail(400, "redirect_uri required")
        r.query["token"]?.let(access::remove)
        return Answer(302, location = addQuery(redirect, "logout=1"))
    }

    private fun items(wl: JsonObject) = ok(buildJsonObject { put("items", wl["items"] ?: JsonArray(emptyList())) })

    private fun itemsRedirect(r: Req, wl: JsonObject, b: String): Answer {
        val t = random()
        tickets[t] = wl
        val q = r.ex.requestURI.rawQuery?.let { "&$it" } ?: ""
        return Answer(302, location = "http://127.0.0.1:${servers[1].address.port}$b/api/v1/items?ticket=$t$q")
    }

    private fun ticketItems(r: Req): Answer {
        if (r.method != "GET" || !r.path.endsWith("/api/v1/items")) throw Fail(404, "not found: ${r.method} ${r.path}")
        val wl = r.query["ticket"]?.let(tickets::remove)?.takeIf { pathOf(wlUrls(it).getValue("url")) + "/api/v1/items" == r.path }
        return items(wl ?: throw Fail(401, "invalid ticket"))
    }

    private fun recordPayment(r: Req): Answer {
        val b = parse(r.body)
        val id = str(b, "payment_id") ?: throw Fail(400, "payment_id required")
        val p = payments.compute(id) { _, old -> payment(id, b["amount"] ?: JsonNull, if (str(old, "status") == "paid") "paid" else "unpaid") }!!
        return Answer(200, buildJsonObject { put("status", p.getValue("status")); put("message", "payment $id recorded") })
    }

    private fun file(name: String): Answer {
        val dir = filesDir?.canonicalFile ?: throw Fail(404, "no files")
        val f = File(dir, name).canonicalFile
        if (!f.path.startsWith(dir.path + File.separator) || !f.isFile) throw Fail(404, "no file $name")
        return Answer(200, file = f)
    }
}

fun main(args: Array<String>) {
    require(args.isNotEmpty()) { "usage: <data.json> [filesDir|-] [port]" }
    val dir = args.getOrNull(1)?.takeIf { it.isNotEmpty() && it != "-" }?.let(::File)
    val standIn = PlatformStandIn(File(args[0]).readText(), dir)
    println(standIn.start(args.getOrNull(2)?.toInt() ?: 0))
    Thread.currentThread().join()
}
