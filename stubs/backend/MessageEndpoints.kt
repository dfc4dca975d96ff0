// Stand-in for the app's REST backend, message group: the moment messages (likes, comments and
// replies addressed to a user: reply_me, dynamic_read) and the pushes users send each other
// (push_message, handed to the JPush stand-in, which delivers to the target's signed-in device).
// See Backend.kt for how groups are added.
//
// reply_me reads the likes, comments and replies of the moment store (MomentEndpoints.kt).
package stubs.backend

import cn.jpush.android.api.JPushInterface
import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** A like (type 1), comment (2) or reply to a comment (3) on a moment, addressed to toUid. */
class MomentNotice(
    val id: String,
    val type: Int,
    val fromUid: String,
    val toUid: String,
    val momentId: Long,
    val momentContent: String?,
    val momentImages: String?,
    val comment: String?,
    val time: Long
) {
    var read = false
}

/** A push sent with push_message to one user. */
class Push(val id: String, val fromUid: String?, val toUid: String, val msg: String?, val url: String?,
           val type: String?, val time: Long)

fun pushes(backend: Backend): MutableList<Push> = backend.store.bag("pushes") { mutableListOf<Push>() }

private fun readNotices(backend: Backend): MutableSet<String> = backend.store.bag("moment_messages_read") { mutableSetOf<String>() }

/**
 * The likes on each user's moments, the comments on them and the replies to each user's comments,
 * from the moment store, as notices to their addressees. A like is dated when first listed.
 */
private fun fromMoments(backend: Backend): List<MomentNotice> {
    val read = readNotices(backend)
    val likeSeen = backend.store.bag("moment_likes_seen") { mutableMapOf<String, Long>() }
    val notices = mutableListOf<MomentNotice>()
    fun add(id: String, type: Int, from: String, to: String, moment: StoredMoment, comment: String?, time: Long) {
        if (from == to) return
        notices += MomentNotice(id, type, from, to, moment.did, moment.content, moment.imgs.joinToString(","),
            comment, time).also { it.read = id in read }
    }
    backend.store.moments.forEach { moment ->
        moment.likes.forEach { uid ->
            val id = "like_${moment.did}_$uid"
            add(id, 1, uid, moment.uid, moment, null, likeSeen.getOrPut(id) { System.currentTimeMillis() })
        }
        moment.comments.forEach { comment ->
            val replyTo = comment.replyTo
            if (replyTo == null) add(comment.id.toString(), 2, comment.uid, moment.uid, moment, comment.content, comment.time.time)
            else add(comment.id.toString(), 3, comment.uid, replyTo.uid, moment, comment.content, comment.time.time)
        }
    }
    return notices
}

fun registerMessage(backend: Backend) {
    val store = backend.store

    // Newest first, `limit` per page.
    backend.handle("reply_me") { call ->
        val me = call.requireUser()
        val limit = call.intParam("limit")?.takeIf { it > 0 } ?: 10
        val page = call.intParam("page")?.takeIf { it > 0 } ?: 1
        val mine = fromMoments(backend).filter { it.toUid == me.uid }
            .sortedWith(compareByDescending<MomentNotice> { it.time }.thenByDescending { it.id })
        val list = mine.drop((page - 1) * limit).take(limit).map { notice ->
            val from = store.users[notice.fromUid]
            JsonObject().apply {
                addProperty("id", notice.id)
                addProperty("type", notice.type)
                add("comment", JsonObject().apply { addProperty("content", notice.comment) })
                addProperty("is_read", if (notice.read) 1 else 0)
                addProperty("dmc_img", notice.momentImages)
                add("user_info", JsonObject().apply {
                    addProperty("uid", notice.fromUid)
                    addProperty("nickname", from?.nickname)
                    addProperty("header_url", from?.header_url)
                })
                add("dmc_info", JsonObject().apply {
                    addProperty("id", notice.momentId)
                    addProperty("content", notice.momentContent)
                })
                addProperty("create_time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(notice.time)))
            }
        }
        JsonObject().apply {
            addProperty("page", page.toString())
            addProperty("list_num", mine.size)
            add("list", backend.gson.toJsonTree(list))
        }
    }

    // Marks one of my moment messages read.
    backend.handle("dynamic_read") { call ->
        val me = call.requireUser()
        val notice = fromMoments(backend)
            .firstOrNull { it.id == call.param("reply_id") && it.toUid == me.uid } ?: throw ApiError(0, "消息不存在")
        notice.read = true
        readNotices(backend) += notice.id
        null
    }

    // uids: one uid or several, comma-separated; each gets the push.
    backend.handle("push_message") { call ->
        val from = call.requireUser()
        val targets = call.param("uids").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (targets.isEmpty()) throw ApiError(0, "uids为空")
        targets.filter { store.users.containsKey(it) }.map { uid ->
            Push(store.nextId(), from.uid, uid, call.param("msg"), call.param("url"), call.param("type"),
                System.currentTimeMillis())
        }.forEach { push ->
            pushes(backend) += push
            // Handed to the push service (JPush), which reaches the target's signed-in device.
            val extras = JsonObject().apply {
                addProperty("url", push.url)
                addProperty("type", push.type)
            }
            store.users[push.toUid]?.im_id?.let { JPushInterface.deliver(it, push.msg.orEmpty(), extras.toString()) }
        }
        null
    }
}
