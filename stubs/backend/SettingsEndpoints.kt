// Stand-in for the app's REST backend, settings group: the blacklist page (my_black; blocking
// itself is `black`, kept with the profile group in the same "blocks" bag), feedback (feed_back,
// also used for account deletion requests) and sign-out (login_out). See Backend.kt for how
// groups are added.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** One feed_back message as the server keeps it; imgs is the comma-joined URL list as sent. */
class Feedback(val id: String, val uid: String, val content: String, val imgs: String?)

val Store.feedbacks: MutableList<Feedback>
    get() = bag("feedbacks") { mutableListOf<Feedback>() }

fun registerSettings(backend: Backend) {
    val store = backend.store
    // (blocker uid, blocked uid) pairs, the profile group's `black` bag.
    val blocks = { store.bag("blocks") { linkedSetOf<Pair<String, String>>() } }

    // The users I blocked, latest first, one page (limit, page) as ListData<BlacklistUser>.
    backend.handle("my_black") { call ->
        val me = call.requireUser()
        val blocked = blocks().filter { it.first == me.uid }.map { it.second }.reversed()
            .mapNotNull { store.users[it] }
        val limit = call.intParam("limit")?.takeIf { it > 0 } ?: 10
        val page = call.intParam("page")?.takeIf { it > 0 } ?: 1
        JsonObject().apply {
            addProperty("page", page.toString())
            addProperty("list_num", blocked.size)
            add("list", JsonArray().apply {
                blocked.drop((page - 1) * limit).take(limit).forEach { user ->
                    add(JsonObject().apply { add("user_info", backend.userJson(user, me)) })
                }
            })
        }
    }

    // Stores the text and the image URLs; the text is required.
    backend.handle("feed_back") { call ->
        val me = call.requireUser()
        val content = call.param("content")?.takeIf { it.isNotBlank() } ?: throw ApiError(0, "请输入你的意见或建议")
        store.feedbacks += Feedback(store.nextId(), me.uid, content, call.param("imgs"))
        null
    }

    // Ends the session of this token: later calls with it answer as signed out (-1009).
    backend.handle("login_out") { call ->
        call.requireUser()
        store.tokens.remove(call.param("token"))
        null
    }
}
