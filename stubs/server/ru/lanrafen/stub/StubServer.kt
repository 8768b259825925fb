/*
 * Backend stand-in for the tests and the start command: a small HTTP server on 127.0.0.1 (okhttp3 mockwebserver)
 * that serves the REST endpoints ApiService calls. It keeps users, sessions (JSESSIONID cookie) and content in memory,
 * loads its seed content from seed.json on the class path (stubs/data), and computes every answer from that state.
 * Each area's endpoints live in their own file as `fun StubServer.xxxRoutes()`; register one with a line in `init`.
 */
package ru.lanrafen.stub

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.net.InetAddress
import java.util.UUID
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** An answer with an HTTP error status and the body {"code": .., "message": ..} the app parses (ErrorResponse). */
class ApiError(val status: Int, val code: String, message: String) : RuntimeException(message)

class User(val id: Int, var email: String, var password: String, var name: String, val secretKey: String, var blackMatter: Int) {
    /** Other Profile fields, as the `me` endpoint returns them. */
    val fields = mutableMapOf<String, Any?>(
        "key" to "user$id", "pictureUrl" to "", "contentLanguage" to "ru", "level" to 0, "sublevel" to 0, "rating" to 0,
        "country" to "", "city" to "", "phone" to "", "statusCode" to "unknown", "statusMessage" to "",
        "premiumStatus" to "FREE", "roleStatus" to "USER"
    )
    /** Keys of the lectures this user has opened. */
    val openedLectures = mutableSetOf<String>()
    /** Notification objects (Notification entity fields) of this user. */
    val notifications = mutableListOf<MutableMap<String, Any?>>()
    /** False from an email change until the new address is confirmed; `me` shows no address meanwhile. */
    var emailConfirmed = true
    /** The study format settings (StudyInfo fields), as seed.json's newUser gives them. */
    val studyFormat = mutableMapOf<String, Any?>()

    fun profile(): Map<String, Any?> = fields + mapOf(
        "id" to id, "displayName" to name, "email" to if (emailConfirmed) email else "", "blackMatter" to blackMatter,
        "isMailSet" to email.isNotEmpty(), "isPasswordSet" to password.isNotEmpty()
    )
}

/** One request as a route handler sees it. */
class Call(val server: StubServer, val request: RecordedRequest, private val params: Map<String, String>) {
    val headers = mutableListOf<Pair<String, String>>()
    /** The HTTP status of a handled answer, e.g. 302 for a redirect with a Location header. */
    var status = 200
    val bytes: ByteArray by lazy { request.body.readByteArray() }
    val text: String get() = String(bytes, Charsets.UTF_8)

    fun path(name: String) = params.getValue(name)
    fun query(name: String) = request.requestUrl!!.queryParameter(name)
    fun json(): Any? = if (text.isEmpty()) null else server.moshi.adapter(Any::class.java).fromJson(text)
    @Suppress("UNCHECKED_CAST")
    fun body() = json() as Map<String, Any?>
    fun form(name: String) = text.split("&").map { it.split("=", limit = 2) }
        .firstOrNull { it[0] == name }?.let { java.net.URLDecoder.decode(it.getOrElse(1) { "" }, "UTF-8") }

    /** Multipart parts as (form name, bytes). */
    fun parts(): List<Pair<String, ByteArray>> {
        val reader = MultipartReader(Buffer().write(bytes), request.getHeader("Content-Type")!!.substringAfter("boundary=").trim('"'))
        return generateSequence { reader.nextPart() }.map { part ->
            part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"') to part.body.readByteArray()
        }.toList()
    }

    /** The JSESSIONID the request's Cookie header carries, or null. */
    val sessionId: String? get() = request.headers.values("Cookie").flatMap { it.split(";") }.map { it.trim() }
        .firstOrNull { it.startsWith("JSESSIONID=") }?.removePrefix("JSESSIONID=")

    /** The session's user, or null. */
    val userOrNull: User? get() = sessionId?.let { server.sessions[it] }

    /** The session's user; with none the call answers 302, which the app takes as a lost session. */
    val user: User get() = userOrNull ?: throw ApiError(302, "", "no session")

    /** Opens a session for [user] and sends its cookie. */
    fun startSession(user: User) {
        val id = UUID.randomUUID().toString().replace("-", "").uppercase()
        server.sessions[id] = user
        headers += "Set-Cookie" to "JSESSIONID=$id; Path=/"
    }

    fun fail(status: Int, code: String, message: String = code): Nothing = throw ApiError(status, code, message)

    /** One page of [list]: `offset` is the page index, `limit` the page size (no `limit`: the whole list). */
    fun <T> page(list: List<T>): List<T> {
        val limit = query("limit")?.toInt() ?: return list
        return list.drop((query("offset")?.toInt() ?: 0) * limit).take(limit)
    }
}

/** The seed files in stubs/data, one per area; their top-level keys are merged. */
private val SEED_FILES = listOf("seed", "tasks", "quizzes", "help", "community", "discussions", "account", "services")

class StubServer {
    private class Route(val method: String, val regex: Regex, val names: List<String>, val literal: Int, val handler: Call.() -> Any?)

    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    @Suppress("UNCHECKED_CAST")
    val seed = SEED_FILES.mapNotNull { javaClass.getResourceAsStream("/$it.json") }
        .map { moshi.adapter(Any::class.java).fromJson(it.reader().readText()) as Map<String, Any?> }
        .fold(mapOf<String, Any?>()) { all, one -> all + one }
    val users = mutableListOf<User>()
    val sessions = mutableMapOf<String, User>()
    /** Emails for which a password reset was asked. */
    val passwordResets = mutableListOf<String>()
    private val routes = mutableListOf<Route>()
    private val web = MockWebServer()
    private val areas = mutableMapOf<String, Any>()

    /** What an area keeps on this server under [name]; [make] makes it the first time it is asked for. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> area(name: String, make: () -> T = { error("no $name on this server") }): T =
        synchronized(areas) { areas.getOrPut(name, make) as T }

    init {
        authRoutes()
        courseRoutes()
        taskRoutes()
        quizRoutes()
        helpRoutes()
        communityRoutes()
        discussionRoutes()
        accountRoutes()
        serviceRoutes()
    }

    /** Seed items under [key] of seed.json, read as [T]. */
    inline fun <reified T> seedList(key: String): List<T> =
        moshi.adapter<List<T>>(Types.newParameterizedType(List::class.java, T::class.java)).fromJsonValue(seed[key] ?: listOf<Any>())!!

    /** Registers a handler; [pattern] is the path after `/api/1.0/rest/`, e.g. "quests/quest{key}/levels/{levelId}". */
    fun route(method: String, pattern: String, handler: Call.() -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = pattern.split(Regex("\\{\\w+}")).joinToString("([^/]+)") { Regex.escape(it) }
        routes += Route(method, Regex(regex), names, pattern.replace(Regex("\\{\\w+}"), "").length, handler)
    }
    fun get(pattern: String, handler: Call.() -> Any?) = route("GET", pattern, handler)
    fun post(pattern: String, handler: Call.() -> Any?) = route("POST", pattern, handler)
    fun delete(pattern: String, handler: Call.() -> Any?) = route("DELETE", pattern, handler)

    @Suppress("UNCHECKED_CAST")
    fun addUser(email: String, password: String, name: String): User = (seed["newUser"] as Map<String, Any?>).let { seeded ->
        User((users.lastOrNull()?.id ?: 0) + 1, email, password, name, UUID.randomUUID().toString(), (seeded["blackMatter"] as Double).toInt())
            .also { it.studyFormat += seeded["studyFormat"] as Map<String, Any?>; users += it }
    }

    fun start(port: Int = 0): StubServer = apply {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(this@StubServer) { answer(request) }
        }
        web.start(InetAddress.getByName("127.0.0.1"), port)
    }

    /** The base URL the app is given, e.g. "http://127.0.0.1:PORT/". */
    val url: String get() = "http://127.0.0.1:${web.port}/"

    fun shutdown() {
        stomp.close()
        web.shutdown()
    }

    /** What a GET of [path] answers the caller of [call], or null: for one area's answers that show another's entities. */
    fun answerOf(call: Call, path: String): Any? =
        routed("GET", path, call.request)?.let { (route, routedCall) -> runCatching { route.handler(routedCall) }.getOrNull() }

    /** The route for [method] and [path] (the most literal of those that match), with the call its handler gets. */
    private fun routed(method: String, path: String, request: RecordedRequest): Pair<Route, Call>? =
        routes.filter { it.method == method }.mapNotNull { r -> r.regex.matchEntire(path)?.let { r to it } }.maxByOrNull { it.first.literal }
            ?.let { (route, match) -> route to Call(this, request, route.names.zip(match.groupValues.drop(1)).toMap()) }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.pathSegments.joinToString("/").removePrefix("api/1.0/rest/")
        val (route, call) = routed(request.method!!, path, request)
            ?: return error(ApiError(404, "UNKNOWN", "no route ${request.method} $path")).also { System.err.println("stub: no route ${request.method} $path") }
        return try {
            val result = route.handler(call)
            if (result is MockResponse) return result
            MockResponse().setResponseCode(call.status).setHeader("Content-Type", "application/json;charset=UTF-8")
                .setBody(if (result == Unit) "{}" else moshi.adapter(Any::class.java).toJson(result))
                .also { r -> call.headers.forEach { r.addHeader(it.first, it.second) } }
        } catch (e: ApiError) {
            error(e)
        } catch (e: Exception) {
            e.printStackTrace()
            error(ApiError(500, "UNKNOWN_ERROR", e.toString()))
        }
    }

    private fun error(e: ApiError) = if (e.status == 302) MockResponse().setResponseCode(302) else
        MockResponse().setResponseCode(e.status).setHeader("Content-Type", "application/json;charset=UTF-8")
            .setBody(moshi.adapter(Any::class.java).toJson(mapOf("code" to e.code, "message" to e.message)))
}
