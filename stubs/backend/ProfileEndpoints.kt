// Stand-in for the app's REST backend, profile group: follows (follow, follow_me, my_follow,
// user_follow_read, check_new_info), blocks (black), visitors (look_info, lookInfo_read; the
// visits themselves are recorded by user_detail) and a user's photos (my_img, add_img, del_img).
// Reports (rpt_info) are the member group's. See Backend.kt for how groups are added.
//
// The follow and block state (Store.follows, Store.blocks) is public so that other groups (user
// cards, the blacklist) read the same state; each user's answer carries follow_num and, for a
// signed-in viewer, is_follow and is_black.
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** fromUid follows toUid; read once toUid has seen it in follow_me. */
class Follow(val id: String, val fromUid: String, val toUid: String, val time: Long) {
    var read = false
}

/** One photo of a user's photo page. */
class StoredImage(val id: Long, val uid: String, val url: String)

val Store.follows: MutableList<Follow>
    get() = bag("follows") { mutableListOf<Follow>() }

/** (blocker uid, blocked uid) pairs. */
val Store.blocks: MutableSet<Pair<String, String>>
    get() = bag("blocks") { linkedSetOf<Pair<String, String>>() }

val Store.images: MutableList<StoredImage>
    get() = bag("images") { mutableListOf<StoredImage>() }

fun Store.isFollowing(fromUid: String, toUid: String): Boolean =
    follows.any { it.fromUid == fromUid && it.toUid == toUid }

fun registerProfile(backend: Backend) {
    val store = backend.store

    backend.userDecorators += { json, user, viewer ->
        json.addProperty("follow_num", store.follows.count { it.toUid == user.uid })
        if (viewer != null) {
            json.addProperty("is_follow", if (store.isFollowing(viewer.uid, user.uid)) 1 else 0)
            json.addProperty("is_black", if (viewer.uid to user.uid in store.blocks) 1 else 0)
        }
    }

    // isFollow=true follows uid (once), false ends the follow.
    backend.handle("follow") { call ->
        val me = call.requireUser()
        val target = call.param("uid")?.let { store.users[it] } ?: throw ApiError(0, "用户不存在")
        if (target.uid == me.uid) throw ApiError(0, "不能关注自己")
        if (call.param("isFollow") == "true") {
            if (!store.isFollowing(me.uid, target.uid)) {
                store.follows += Follow(store.nextId(), me.uid, target.uid, System.currentTimeMillis())
            }
        } else {
            store.follows.removeAll { it.fromUid == me.uid && it.toUid == target.uid }
        }
        null
    }

    // Who follows me, newest first; is_follow tells whether I follow them back.
    backend.handle("follow_me") { call ->
        val me = call.requireUser()
        val records = store.follows.filter { it.toUid == me.uid }.sortedByDescending { it.id.toLong() }
        listPage(call, records) { follow ->
            userRow(store, follow.id, follow.fromUid, follow.read, store.isFollowing(me.uid, follow.fromUid))
        }
    }

    // Whom I follow, newest first.
    backend.handle("my_follow") { call ->
        val me = call.requireUser()
        val records = store.follows.filter { it.fromUid == me.uid }.sortedByDescending { it.id.toLong() }
        listPage(call, records) { follow -> userRow(store, follow.id, follow.toUid, true, true) }
    }

    backend.handle("user_follow_read") { call ->
        val me = call.requireUser()
        val follow = store.follows.firstOrNull { it.id == call.param("follow_id") && it.toUid == me.uid }
            ?: throw ApiError(0, "记录不存在")
        follow.read = true
        null
    }

    backend.handle("check_new_info") { call ->
        val me = call.requireUser()
        JsonObject().apply {
            addProperty("new_follow_me", store.follows.any { it.toUid == me.uid && !it.read })
        }
    }

    // Who visited my profile, newest first: one row per visitor, for the latest visit.
    backend.handle("look_info") { call ->
        val me = call.requireUser()
        val visits = store.visits.filter { it.visitedUid == me.uid }.sortedByDescending { it.id.toLong() }
            .distinctBy { it.visitorUid }
        listPage(call, visits) { visit ->
            userRow(store, visit.id, visit.visitorUid, visit.read, store.isFollowing(me.uid, visit.visitorUid))
        }
    }

    backend.handle("lookInfo_read") { call ->
        val me = call.requireUser()
        val visit = store.visits.firstOrNull { it.id == call.param("look_id") && it.visitedUid == me.uid }
            ?: throw ApiError(0, "记录不存在")
        // The row stands for all of this visitor's visits.
        store.visits.filter { it.visitedUid == me.uid && it.visitorUid == visit.visitorUid }.forEach { it.read = true }
        null
    }

    // isBlack=true blocks uid, false lifts the block.
    backend.handle("black") { call ->
        val me = call.requireUser()
        val target = call.param("uid")?.let { store.users[it] } ?: throw ApiError(0, "用户不存在")
        if (call.param("isBlack") == "true") store.blocks += me.uid to target.uid
        else store.blocks -= me.uid to target.uid
        null
    }

    // All of a user's photos at once, oldest first.
    backend.handle("my_img") { call ->
        val uid = call.param("uid") ?: call.requireUser().uid
        val list = store.images.filter { it.uid == uid }.map { image ->
            JsonObject().apply {
                addProperty("img_id", image.id)
                addProperty("img_url", image.url)
            }
        }
        JsonObject().apply {
            addProperty("page", "1")
            addProperty("list_num", list.size)
            add("list", backend.gson.toJsonTree(list))
        }
    }

    // imgs: the uploaded URLs, comma-separated.
    backend.handle("add_img") { call ->
        val me = call.requireUser()
        val urls = call.param("imgs").orEmpty().split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (urls.isEmpty()) throw ApiError(0, "请选择图片")
        urls.forEach { store.images += StoredImage(store.nextId().toLong(), me.uid, it) }
        null
    }

    backend.handle("del_img") { call ->
        val me = call.requireUser()
        val id = call.param("img_id")?.toLongOrNull()
        if (!store.images.removeAll { it.id == id && it.uid == me.uid }) throw ApiError(0, "图片不存在")
        null
    }
}

/** One page (limit, page) of records as ListData. */
private fun <T> listPage(call: Call, records: List<T>, row: (T) -> JsonObject): JsonObject {
    val limit = call.intParam("limit")?.takeIf { it > 0 } ?: 10
    val page = call.intParam("page")?.takeIf { it > 0 } ?: 1
    return JsonObject().apply {
        addProperty("page", page.toString())
        addProperty("list_num", records.size)
        add("list", JsonArray().apply {
            records.drop((page - 1) * limit).take(limit).forEach { add(row(it)) }
        })
    }
}

/** A row of the follower, following and visitor lists (data.entity.Follower / Visitor). */
private fun userRow(store: Store, id: String, uid: String, read: Boolean, followed: Boolean): JsonObject {
    val user = store.users[uid]
    return JsonObject().apply {
        addProperty("id", id)
        addProperty("uid", uid)
        addProperty("header_url", user?.header_url)
        addProperty("nickname", user?.nickname)
        addProperty("age", user?.age)
        addProperty("height", user?.height)
        addProperty("weight", user?.weight)
        addProperty("is_read", if (read) 1 else 0)
        addProperty("is_follow", if (followed) 1 else 0)
    }
}
