// Stand-in for the app's REST backend: sign-in by phone, users, membership state, system config
// and the visitor count (see Backend.kt for how groups are added).
package stubs.backend

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonElement

fun registerCore(backend: Backend) {
    val store = backend.store

    // A new phone number makes a new user; the SMS code is checked by backend.smsCodeCheck.
    backend.handle("phone_login") { call ->
        val phone = call.param("phone")?.takeIf { it.isNotBlank() } ?: throw ApiError(0, "请输入手机号")
        backend.smsCodeCheck(phone, call.param("captcha"))
        val user = store.userByPhone(phone) ?: store.newUser(phone)
        authorization(user, store.newToken(user))
    }

    // By uid or by IM id; a signed-in user opening another's profile by uid counts as a visit.
    backend.handle("user_detail") { call ->
        val viewer = call.user
        val uid = call.param("uid")
        val user = (uid?.let { store.users[it] } ?: call.param("im_id")?.let { store.userByImId(it) })
            ?: throw ApiError(0, "用户不存在")
        if (uid != null && viewer != null && viewer.uid != user.uid) {
            store.visits.add(Visit(store.nextId(), viewer.uid, user.uid, System.currentTimeMillis() / 1000))
        }
        backend.userJson(user, viewer)
    }

    // Membership is never sold here: the user's state plus the packages on offer.
    backend.handle("my_vip_card") { call ->
        val user = call.requireUser()
        JsonObject().apply {
            add("user", JsonObject().apply {
                addProperty("is_vip", user.is_vip)
                addProperty("vip_time", user.vip_time)
            })
            add("list", backend.gson.fromJson(Backend.readResource("member_packages.json"), JsonElement::class.java))
        }
    }

    backend.handle("system_config") {
        val configs = backend.gson.fromJson(Backend.readResource("system_config.json"), JsonObject::class.java)
        JsonObject().apply {
            add("configs", JsonArray().apply {
                configs.entrySet().forEach { entry ->
                    val name: String = entry.key
                    val value: JsonElement = entry.value
                    add(JsonObject().apply {
                        addProperty("name", name)
                        addProperty("value", if (value.isJsonPrimitive) value.asString else value.toString())
                    })
                }
            })
        }
    }

    // How many visited me, and how many of them have a visit not read yet: one per visitor, as look_info lists them.
    backend.handle("date_count_info") { call ->
        val me = call.requireUser()
        val mine = store.visits.filter { it.visitedUid == me.uid }.groupBy { it.visitorUid }.values
        JsonObject().apply {
            addProperty("look_num", mine.size)
            addProperty("new_look_num", mine.count { visits -> visits.any { !it.read } })
        }
    }
}

/** The sign-in answer (data.entity.Authorization). */
fun authorization(user: StoredUser, token: String): JsonObject = JsonObject().apply {
    add("baseInfo", JsonObject().apply {
        addProperty("uid", user.uid)
        addProperty("token", token)
        addProperty("isInfoCompleted", user.isInfoCompleted())
        addProperty("isTagCompleted", user.isTagCompleted())
    })
    add("imInfo", JsonObject().apply {
        addProperty("im_id", user.im_id)
        addProperty("jpush_appkey", user.jpush_appkey)
    })
}
