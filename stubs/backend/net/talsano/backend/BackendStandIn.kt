// Stand-in for the app's server (talsaNo API v2): an in-process HTTP server on 127.0.0.1 (JDK HttpServer + Gson)
// keeping its state in memory and answering the TalsaNoApi endpoints in the JSON shapes of core/model.
// Seed accounts (stubs/backend/seed.json): anna@talsano.test / Radweg2024!, ben@talsano.test / Schwarzwald#1
// (2FA on, TOTP secret JBSWY3DPEHPK3PXP: BackendStandIn.totp(secret)), clara@talsano.test / Kaiserstuhl!9 (admin).
package net.talsano.backend

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MultipartReader
import okio.Buffer

/** A member account; the password is kept only as a salted PBKDF2 hash. */
class Member(val id: Long, var name: String, val email: String, var role: String, password: String) {
    private val salt = ByteArray(16).also { random.nextBytes(it) }
    private val hash = pbkdf2(password, salt)
    var verified = true
    var verifyToken: String? = null
    /** The seed entry (hometown, bio, bike) without secrets. */
    var extras = JsonObject()
    /** Set while 2FA is on; pendingSecret between 2fa-setup and 2fa-enable. */
    var totpSecret: String? = null
    var pendingSecret: String? = null
    val backupCodes = CopyOnWriteArrayList<String>()
    val createdAt = now()

    fun checkPassword(password: String) = MessageDigest.isEqual(hash, pbkdf2(password, salt))

    /** A TOTP code of the current or a neighbouring 30 s step, or an unused backup code (which is then used up). */
    fun checkCode(code: String): Boolean {
        val clean = code.replace(" ", "").replace("-", "").uppercase()
        if (totpSecret?.let { totpMatches(it, clean) } == true) return true
        return backupCodes.removeIf { it.replace("-", "") == clean }
    }
}

class Mail(val to: String, val subject: String, val link: String)
class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray) { val text get() = String(bytes, Charsets.UTF_8) }
class Upload(val type: String, val bytes: ByteArray)
class Reply(val status: Int, val body: Any, val type: String = "application/json; charset=utf-8")
class ApiError(val status: Int, message: String, val errors: Map<String, String>? = null, val data: Any? = null) : Exception(message)

class BackendStandIn private constructor(seedFile: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val executor = Executors.newFixedThreadPool(4) { Thread(it, "backend-stand-in").apply { isDaemon = true } }
    val baseUrl = "http://127.0.0.1:${server.address.port}/"
    val seed: JsonObject = JsonParser.parseString(seedFile.readText()).asJsonObject

    // State, readable by tests; content entities are JSON objects with the model's snake_case fields.
    val users = CopyOnWriteArrayList<Member>()
    val mails = CopyOnWriteArrayList<Mail>()
    val pois = CopyOnWriteArrayList<JsonObject>()
    val reviews = CopyOnWriteArrayList<JsonObject>()
    val reports = CopyOnWriteArrayList<JsonObject>()
    val photos = CopyOnWriteArrayList<JsonObject>()
    val routes = CopyOnWriteArrayList<JsonObject>()
    val bookmarks = CopyOnWriteArrayList<JsonObject>()
    val recordings = CopyOnWriteArrayList<JsonObject>()
    val posts = CopyOnWriteArrayList<JsonObject>()
    val comments = CopyOnWriteArrayList<JsonObject>()
    /** from, to, status (pending/accepted), accepted_at. */
    val friendships = CopyOnWriteArrayList<JsonObject>()
    val liveLocations = CopyOnWriteArrayList<JsonObject>()
    /** Personal notifications carry user_id; public ones have none. */
    val notifications = CopyOnWriteArrayList<JsonObject>()
    val betaIssues = CopyOnWriteArrayList<JsonObject>()
    /** Uploaded files (photos, screenshots) by path below baseUrl. */
    val files = ConcurrentHashMap<String, Upload>()

    internal val accessTokens = ConcurrentHashMap<String, Pair<Long, Instant>>()
    internal val refreshTokens = ConcurrentHashMap<String, Long>()
    internal val tempTokens = ConcurrentHashMap<String, Pair<Long, Instant>>()
    private var lastId = 1000L
    private val table = mutableListOf<Triple<String, Regex, (Call) -> Reply>>()

    init {
        authRoutes(); poiRoutes(); tourRoutes(); communityRoutes(); newsRoutes(); plannerRoutes()
        seed.list("members").forEach { s ->
            addMember(s.id!!, s.s("name")!!, s.s("email")!!, s.s("password")!!, s.s("role") ?: "user").apply {
                totpSecret = s.s("twofa_secret")
                s.getAsJsonArray("backup_codes")?.forEach { backupCodes += it.asString }
                extras = s.deepCopy().apply { listOf("password", "twofa_secret", "backup_codes").forEach { remove(it) } }
            }
        }
        seed.list("pois").forEach { pois += it.deepCopy().apply { addProperty("status", "active"); addProperty("created_at", now()) } }
        seed.list("public_notifications").forEach { notifications += it.deepCopy().apply { addProperty("created_at", now()) } }
        server.createContext("/") { handle(it) }
        server.executor = executor
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    /** Lets every access token run out, so the app's next call gets a 401 and takes its refresh path. */
    fun expireAccessTokens() = accessTokens.replaceAll { _, v -> v.first to Instant.now().minusSeconds(1) }

    internal fun nextId() = synchronized(this) { ++lastId }

    internal fun on(method: String, path: String, handler: (Call) -> Reply) {
        table += Triple(method, Regex(path.replace("{*}", "(.+)").replace(Regex("\\{\\w+\\}"), "([^/]+)")), handler)
    }

    internal fun addMember(id: Long, name: String, email: String, password: String, role: String) =
        Member(id, name, email.lowercase(), role, password).also {
            users += it
            notify(it.id, "system", "Willkommen bei talsaNo, ${it.name}!", "Plane Touren, teile Orte und fahre mit der Community.")
        }

    internal fun member(id: Long?) = users.firstOrNull { it.id == id }

    /** Resolves a bearer token; an unknown or expired one is a 401, so the client refreshes. */
    internal fun memberFor(header: String?): Member? {
        val token = header?.removePrefix("Bearer ")?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val (id, expires) = accessTokens[token] ?: throw ApiError(401, "Sitzung ungültig. Bitte melde dich erneut an.")
        if (expires.isBefore(Instant.now())) throw ApiError(401, "Sitzung abgelaufen.")
        return member(id) ?: throw ApiError(401, "Konto nicht gefunden.")
    }

    internal fun notify(userId: Long?, type: String, title: String, body: String, actor: Member? = null) {
        notifications += obj("id" to nextId(), "user_id" to userId, "type" to type, "title" to title, "body" to body, "created_at" to now(),
            "actor_user_id" to actor?.id, "actor_name" to actor?.name, "actor_role" to actor?.role)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.trimStart('/')
        val reply = try {
            val (handler, params) = table.firstNotNullOfOrNull { (method, regex, h) ->
                if (method != ex.requestMethod) null else regex.matchEntire(path)?.let { h to it.groupValues.drop(1).map(::decode) }
            } ?: throw ApiError(404, "Unbekannter Endpunkt: ${ex.requestMethod} /$path")
            synchronized(this) { handler(Call(this, ex, params)) }
        } catch (e: ApiError) {
            Reply(e.status, obj("success" to false, "message" to e.message, "errors" to e.errors?.mapValues { listOf(it.value) }, "data" to e.data))
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(400, obj("success" to false, "message" to "Ungültige Anfrage: ${e.message}"))
        }
        val bytes = reply.body as? ByteArray ?: gson.toJson(reply.body).toByteArray()
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        fun start(seed: File = File("stubs/backend/seed.json")) = BackendStandIn(seed).also { it.server.start() }

        /** RFC 6238 code (HmacSHA1, 30 s step, 6 digits) for a base32 secret. */
        fun totp(secret: String, atMillis: Long = System.currentTimeMillis()): String {
            var buffer = 0
            var bits = 0
            val key = java.io.ByteArrayOutputStream()
            secret.uppercase().filter { it in B32 }.forEach { c ->
                buffer = (buffer shl 5) or B32.indexOf(c); bits += 5
                if (bits >= 8) { key.write((buffer shr (bits - 8)) and 0xff); bits -= 8 }
            }
            val h = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
                .doFinal(ByteBuffer.allocate(8).putLong(atMillis / 30_000L).array())
            val o = h.last().toInt() and 0xf
            return "%06d".format((ByteBuffer.wrap(h, o, 4).int and 0x7fffffff) % 1_000_000)
        }
    }
}

/** One request: path parameters, query, JSON or multipart body and the signed-in member. */
class Call(val api: BackendStandIn, private val ex: HttpExchange, val params: List<String>) {
    val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }
    val bytes: ByteArray by lazy { ex.requestBody.readBytes() }
    val json: JsonObject by lazy { if (bytes.isEmpty()) JsonObject() else JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject }
    val viewer: Member? by lazy { api.memberFor(ex.requestHeaders.getFirst("Authorization")) }
    val id: Long get() = params[0].toLongOrNull() ?: throw ApiError(404, "Nicht gefunden.")

    fun member() = viewer ?: throw ApiError(401, "Bitte melde dich an.")
    fun str(key: String) = json.s(key)?.trim()
    fun flag(key: String) = query[key] == "1" || query[key] == "true"

    fun parts(): List<Part> {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) throw ApiError(400, "multipart/form-data erwartet.")
        return MultipartReader(Buffer().write(bytes), boundary).use { reader ->
            generateSequence { reader.nextPart() }.map { part ->
                val disposition = part.headers["Content-Disposition"].orEmpty()
                Part(Regex("(?<!file)name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty(),
                    Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1), part.headers["Content-Type"], part.body.readByteArray())
            }.toList()
        }
    }
}

internal const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
internal val gson = Gson()
internal val random = SecureRandom()
internal fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
internal fun decode(s: String): String = URLDecoder.decode(s, Charsets.UTF_8)
internal fun token(length: Int = 43, alphabet: String = B32 + "abcdefghijklmnopqrstuvwxyz01") = (1..length).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
internal fun totpMatches(secret: String, code: String) = (-1..1).any { BackendStandIn.totp(secret, System.currentTimeMillis() + it * 30_000L) == code }
internal fun pbkdf2(password: String, salt: ByteArray): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256)).encoded

// JSON helpers
internal fun tree(v: Any?): JsonElement = when (v) { null -> JsonNull.INSTANCE; is JsonElement -> v; else -> gson.toJsonTree(v) }
internal fun obj(vararg kv: Pair<String, Any?>) = JsonObject().apply { kv.forEach { (k, v) -> add(k, tree(v)) } }
internal fun JsonObject.s(k: String): String? = get(k)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
internal fun JsonObject.d(k: String): Double? = s(k)?.toDoubleOrNull()
internal fun JsonObject.l(k: String): Long? = d(k)?.toLong()
internal fun JsonObject.b(k: String): Boolean? = s(k)?.let { it == "true" || it == "1" }
internal fun JsonObject.o(k: String): JsonObject? = get(k)?.takeIf { it.isJsonObject }?.asJsonObject
internal fun JsonObject.list(k: String): List<JsonObject> = get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.filter { it.isJsonObject }?.map { it.asJsonObject }.orEmpty()
internal fun JsonObject.copyKeys(from: JsonObject, keys: List<String>) = keys.forEach { k -> from.get(k)?.takeUnless { it.isJsonNull }?.let { add(k, it) } }
internal val JsonObject.id get() = l("id")
internal val JsonObject.uid get() = l("user_id")
internal fun List<JsonObject>.byId(id: Long?) = firstOrNull { it.id == id }

// Replies
internal fun ok(data: Any?, message: String? = null, status: Int = 200, pagination: Any? = null) =
    Reply(status, obj("success" to true, "message" to message, "data" to data, "pagination" to pagination))
internal fun raw(body: JsonElement) = Reply(200, body)
internal fun err(bad: Boolean, field: String, message: String) = if (bad) field to message else null
internal fun invalid(vararg errors: Pair<String, String>?) {
    val found = errors.filterNotNull().toMap()
    if (found.isNotEmpty()) throw ApiError(422, found.values.first(), found)
}
internal fun notFound(what: String): Nothing = throw ApiError(404, "$what nicht gefunden.")
internal fun forbidden(): Nothing = throw ApiError(403, "Dazu fehlt dir die Berechtigung.")

/** page/limit from the query, with the pagination block. */
internal fun paged(c: Call, items: List<Any>, defaultLimit: Int, wrap: (List<Any>, Int) -> Any? = { list, _ -> list }): Reply {
    val limit = (c.query["limit"]?.toIntOrNull() ?: defaultLimit).coerceAtLeast(1)
    val page = (c.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
    return ok(wrap(items.drop((page - 1) * limit).take(limit), page),
        pagination = obj("total" to items.size, "per_page" to limit, "current_page" to page, "last_page" to maxOf(1, (items.size + limit - 1) / limit)))
}
