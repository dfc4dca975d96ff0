// Stand-in for the app's REST backend (the server behind data.RestApi), which is not available
// here: a small working server on loopback (okhttp3 MockWebServer) holding its state in memory.
//
// How to add endpoints (other groups do this without touching this file):
//  - Write a file stubs/backend/XxxEndpoints.kt (package stubs.backend) with one public top-level
//    function `fun registerXxx(backend: Backend)` that calls
//    `backend.handle("endpoint_name") { call -> ... }` for each endpoint of the group.
//    Backend finds every *EndpointsKt class next to it and calls its register* functions.
//  - A handler gets a Call: call.param("name") (query or form field), call.intParam, call.body /
//    call.contentType for other bodies, call.user (the signed-in StoredUser from the `token`
//    query parameter, or null) and call.requireUser() (answers code -1009 when the token is bad).
//  - Its return value becomes the answer {code: 1, desc: "ok", data: value} (Gson); null or Unit
//    become data {}. Throw ApiError(code, desc) for a failure answer, or return a MockResponse to
//    answer something else (e.g. the upload's bare JSON or a stored file).
//  - Shared state lives in backend.store (users, tokens, visits); a group keeps its own state with
//    store.bag("name") { initial value }. Handlers run one at a time (the store is locked).
//  - Data files (JSON) sit in stubs/backend and are read with Backend.readResource("file.json").
//  - Users' answers go through backend.userJson(user, viewer); a group may add per-viewer fields
//    (e.g. is_follow) with backend.userDecorators += { json, user, viewer -> ... }.
package stubs.backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.io.File
import java.lang.reflect.Modifier
import java.net.InetAddress
import java.net.URLDecoder
import java.util.jar.JarFile

/** A failure answer: {code, desc}. */
class ApiError(val code: Int, val desc: String) : RuntimeException(desc)

/** One user as the server keeps it; field names are the API's. */
class StoredUser(val uid: String, var account: String?) {
    var nickname: String? = null
    var header_url: String? = null
    var sex: Int? = null
    var birthday: String? = null
    var constellation: String? = null
    var abode: String? = null
    var height: String? = null
    var weight: String? = null
    var job: String? = null
    var character: String? = null
    var character_id: String? = null
    var hobby_tags: String? = null
    var age: Int? = null
    var im_id: String? = "im_$uid"
    var jpush_appkey: String? = "gayhub"
    var memberDisabled: Boolean = false
    var follow_num: Int = 0
    var comment_num: Int = 0
    /** Membership: never granted by the server (only test code may set it). */
    var is_vip: Int = 0
    var vip_time: Long? = null

    fun isInfoCompleted() = !nickname.isNullOrEmpty() && !birthday.isNullOrEmpty() &&
        !abode.isNullOrEmpty() && !header_url.isNullOrEmpty()

    fun isTagCompleted() = !job.isNullOrEmpty() && !character_id.isNullOrEmpty() && !hobby_tags.isNullOrEmpty()
}

/** A visit of one user's profile by another. */
class Visit(val id: String, val visitorUid: String, val visitedUid: String, val time: Long) {
    var read = false
}

class Store {
    val users = linkedMapOf<String, StoredUser>()
    val tokens = mutableMapOf<String, String>()
    val visits = mutableListOf<Visit>()
    private val bags = mutableMapOf<String, Any>()
    private var lastId = 1000L

    fun nextId(): String = (++lastId).toString()

    fun userByPhone(phone: String): StoredUser? = users.values.firstOrNull { it.account == phone }

    fun userByImId(imId: String): StoredUser? = users.values.firstOrNull { it.im_id == imId }

    fun newUser(phone: String?): StoredUser = StoredUser(nextId(), phone).also { users[it.uid] = it }

    /** Signs the user in with a new token. */
    fun newToken(user: StoredUser): String =
        java.util.UUID.randomUUID().toString().replace("-", "").also { tokens[it] = user.uid }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> bag(name: String, initial: () -> T): T = bags.getOrPut(name, initial) as T
}

class Call(val request: RecordedRequest, private val store: Store) {
    val url: HttpUrl = request.requestUrl!!
    val name: String = url.pathSegments().lastOrNull().orEmpty()
    val contentType: String? = request.getHeader("Content-Type")
    val body: ByteArray = request.body.readByteArray()
    private val form: Map<String, String> =
        if (contentType?.startsWith("application/x-www-form-urlencoded") == true) {
            String(body).split("&").filter { it.contains("=") }.associate {
                val (k, v) = it.split("=", limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
        } else emptyMap()

    fun param(name: String): String? = url.queryParameter(name) ?: form[name]

    fun intParam(name: String): Int? = param(name)?.toIntOrNull()

    fun header(name: String): String? = request.getHeader(name)

    val user: StoredUser? get() = param("token")?.let { store.tokens[it] }?.let { store.users[it] }

    fun requireUser(): StoredUser = user ?: throw ApiError(-1009, "登录已失效，请重新登录")
}

class Backend {
    val store = Store()
    val gson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create()
    private val handlers = mutableMapOf<String, (Call) -> Any?>()
    val userDecorators = mutableListOf<(json: JsonObject, user: StoredUser, viewer: StoredUser?) -> Unit>()
    private val server = MockWebServer()

    /** Filled by the sign-in group: throws ApiError when the SMS code does not fit the phone. */
    var smsCodeCheck: (phone: String, code: String?) -> Unit = { _, _ -> }

    init {
        registerGroups()
    }

    fun handle(name: String, handler: (Call) -> Any?) {
        handlers[name] = handler
    }

    /** Starts on loopback; answers the base URL, e.g. http://127.0.0.1:PORT/ (for gayhub.api). */
    fun start(): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return server.url("/").toString()
    }

    fun shutdown() = server.shutdown()

    /** The base URL while running. */
    val baseUrl: String get() = server.url("/").toString()

    fun userJson(user: StoredUser, viewer: StoredUser? = null): JsonObject {
        val json = gson.toJsonTree(user).asJsonObject
        userDecorators.forEach { it(json, user, viewer) }
        return json
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val call = Call(request, store)
        val handler = handlers[call.name] ?: return MockResponse().setResponseCode(404)
        val envelope = JsonObject()
        synchronized(store) {
            try {
                val result = handler(call)
                if (result is MockResponse) return result
                envelope.addProperty("code", 1)
                envelope.addProperty("desc", "ok")
                envelope.add("data", if (result == null || result == Unit) JsonObject() else gson.toJsonTree(result))
            } catch (e: ApiError) {
                envelope.addProperty("code", e.code)
                envelope.addProperty("desc", e.desc)
            }
        }
        return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(gson.toJson(envelope))
    }

    /** Calls register*(Backend) of every stubs.backend.*EndpointsKt class beside this one. */
    private fun registerGroups() {
        val self = checkNotNull(Backend::class.java.getResource("Backend.class"))
        val names = if (self.protocol == "file") {
            File(self.toURI()).parentFile.listFiles().orEmpty().map { it.name }
        } else {
            val jarPath = self.path.substringAfter("file:").substringBefore("!")
            JarFile(URLDecoder.decode(jarPath, "UTF-8")).use { jar ->
                jar.entries().toList().map { it.name }.filter { it.startsWith("stubs/backend/") }
                    .map { it.removePrefix("stubs/backend/") }
            }
        }
        names.filter { it.endsWith("EndpointsKt.class") }.sorted().forEach { file ->
            val type = Class.forName("stubs.backend." + file.removeSuffix(".class"))
            type.methods.filter {
                Modifier.isStatic(it.modifiers) && it.name.startsWith("register") &&
                    it.parameterTypes.contentEquals(arrayOf(Backend::class.java))
            }.forEach { it.invoke(null, this) }
        }
    }

    companion object {
        fun readResource(name: String): String =
            checkNotNull(Backend::class.java.getResourceAsStream("/$name")) { "missing $name" }
                .bufferedReader(Charsets.UTF_8).use { it.readText() }
    }
}
