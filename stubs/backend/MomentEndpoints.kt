// Stand-in for the app's REST backend: moments (publish, detail, delete), their comments and
// replies, and likes, kept in memory (see Backend.kt for how groups are added). The moment store
// (Store.moments) and momentJson are public so that the feed lists can answer from them.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Date

/** One published moment; imgs are the image URLs in the order given. */
class StoredMoment(val did: Long, val uid: String, val content: String, val imgs: List<String>, val time: Long) {
    /** The uids that like it. */
    val likes = linkedSetOf<String>()
    val comments = mutableListOf<StoredComment>()
}

/** A comment on a moment, or a reply when replyTo is set. */
class StoredComment(val id: Long, val uid: String, val content: String, val replyTo: StoredComment?, val time: Date)

/** Every moment, oldest first. */
val Store.moments: MutableList<StoredMoment>
    get() = bag("moments") { mutableListOf<StoredMoment>() }

fun Store.moment(did: String?): StoredMoment =
    did?.toLongOrNull()?.let { id -> moments.firstOrNull { it.did == id } } ?: throw ApiError(0, "动态不存在")

/** A moment as data.entity.Moment reads it, seen by viewer; comments only where asked. */
fun momentJson(backend: Backend, moment: StoredMoment, viewer: StoredUser?, withComments: Boolean = false): JsonObject {
    val store = backend.store
    return JsonObject().apply {
        addProperty("did", moment.did)
        addProperty("uid", moment.uid)
        store.users[moment.uid]?.let { add("user_info", backend.userJson(it, viewer)) }
        addProperty("content", moment.content)
        addProperty("create_time", moment.time)
        add("imgs", JsonArray().apply {
            moment.imgs.forEachIndexed { index, url ->
                add(JsonObject().apply {
                    addProperty("img_id", index + 1)
                    addProperty("img_url", url)
                })
            }
        })
        addProperty("is_dynamic_follow", if (viewer != null && viewer.uid in moment.likes) 1 else 0)
        addProperty("dynamic_follow_num", moment.likes.size)
        addProperty("comment_num", moment.comments.size)
        if (withComments) add("comments", JsonArray().apply {
            moment.comments.forEach { comment ->
                val author = store.users[comment.uid]
                add(JsonObject().apply {
                    addProperty("comment_id", comment.id)
                    addProperty("uid", comment.uid)
                    addProperty("header_url", author?.header_url)
                    addProperty("nickname", author?.nickname)
                    addProperty("re_nickname", comment.replyTo?.let { store.users[it.uid]?.nickname })
                    add("create_time", backend.gson.toJsonTree(comment.time))
                    addProperty("content", comment.content)
                })
            }
        })
    }
}

fun registerMoments(backend: Backend) {
    val store = backend.store

    // content and imgs (comma-joined URLs, "" for none).
    backend.handle("add_dmc") { call ->
        val user = call.requireUser()
        val content = call.param("content")?.takeIf { it.isNotEmpty() } ?: throw ApiError(0, "请输入内容")
        val imgs = call.param("imgs").orEmpty().split(",").filter { it.isNotEmpty() }
        store.moments.add(StoredMoment(store.nextId().toLong(), user.uid, content, imgs, System.currentTimeMillis() / 1000))
        null
    }

    backend.handle("dmc_detail") { call ->
        momentJson(backend, store.moment(call.param("did")), call.user, withComments = true)
    }

    // Only the author deletes a moment.
    backend.handle("del_dmc") { call ->
        val user = call.requireUser()
        val moment = store.moment(call.param("did"))
        if (moment.uid != user.uid) throw ApiError(0, "只能删除自己的动态")
        store.moments.remove(moment)
        null
    }

    // A comment, or with comment_id a reply to that comment of the same moment.
    backend.handle("comment") { call ->
        val user = call.requireUser()
        val moment = store.moment(call.param("did"))
        val content = call.param("content")?.takeIf { it.isNotEmpty() } ?: throw ApiError(0, "请编辑内容")
        val replyTo = call.param("comment_id")?.let { id ->
            moment.comments.firstOrNull { it.id.toString() == id } ?: throw ApiError(0, "评论不存在")
        }
        moment.comments.add(StoredComment(store.nextId().toLong(), user.uid, content, replyTo, Date()))
        null
    }

    backend.handle("follow_dmc") { call ->
        val user = call.requireUser()
        store.moment(call.param("did")).likes.add(user.uid)
        null
    }

    backend.handle("del_follow_dmc") { call ->
        val user = call.requireUser()
        store.moment(call.param("did")).likes.remove(user.uid)
        null
    }
}
