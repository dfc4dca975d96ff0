// Stand-in for the app's REST backend, sign-in and registration group (see Backend.kt): one-click
// sign-in with the SecVerify stand-in's token, the SMS code check of phone_login (against the
// SMSSDK stand-in, as the real server asks Mob's), the first-login tag, the upload token and the
// upload itself (the bytes are kept and served back), the profile edit and the body types.
package stubs.backend

import cn.smssdk.EventHandler
import cn.smssdk.SMSSDK
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.valrerel.gayhub.data.entity.User
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

fun registerJoin(backend: Backend) {
    val store = backend.store

    // The review ("vest") numbers sign in without an SMS, as the app lets them; any other phone
    // needs the last code the SMS service sent to it.
    backend.smsCodeCheck = { phone, code ->
        if (!User.isVestAccount(phone) && !smsCodeFits(phone, code.orEmpty())) {
            throw ApiError(0, "验证码错误")
        }
    }

    // The SecVerify stand-in's token names the phone number: "secverify:<phone>".
    backend.handle("mob_tech_login") { call ->
        val token = call.param("mob_token").orEmpty()
        val phone = token.removePrefix("secverify:")
        if (phone == token || phone.isEmpty()) throw ApiError(0, "一键登录失败")
        val user = store.userByPhone(phone) ?: store.newUser(phone)
        authorization(user, store.newToken(user))
    }

    // Marks the user's first sign-in on a device; the server only counts them.
    backend.handle("user_login_tag") { call ->
        val user = call.requireUser()
        val tags = store.bag("login_tags") { mutableMapOf<String, Int>() }
        tags[user.uid] = (tags[user.uid] ?: 0) + 1
        null
    }

    // One upload token per request, good for one upload.
    backend.handle("get_qiniu_token") { call ->
        call.requireUser()
        UUID.randomUUID().toString().also { store.bag("upload_tokens") { mutableSetOf<String>() }.add(it) }
    }

    // Multipart parts "key" and "file"; answers the bare {key, hash} and from then on serves the
    // bytes at files/<key>.
    backend.handle("upload") { call ->
        if (!store.bag("upload_tokens") { mutableSetOf<String>() }.remove(call.param("token"))) {
            return@handle MockResponse().setResponseCode(401).setBody("{\"error\":\"bad token\"}")
        }
        val parts = multipartParts(call.body, call.contentType.orEmpty())
        val key = parts["key"]?.let { String(it) } ?: return@handle MockResponse().setResponseCode(400)
        val bytes = parts["file"] ?: return@handle MockResponse().setResponseCode(400)
        store.bag("files") { mutableMapOf<String, ByteArray>() }[key] = bytes
        backend.handle(key) { MockResponse().setBody(Buffer().write(bytes)) }
        val hash = MessageDigest.getInstance("SHA-1").digest(bytes).joinToString("") { "%02x".format(it) }
        MockResponse().setHeader("Content-Type", "application/json")
            .setBody(backend.gson.toJson(JsonObject().apply {
                addProperty("key", key)
                addProperty("hash", hash)
            }))
    }

    // The profile fields sent are saved; fields left out keep their value.
    backend.handle("edit_info") { call ->
        val user = call.requireUser()
        call.param("nickname")?.let { user.nickname = it }
        call.param("birthday")?.let { user.birthday = it }
        call.param("abode")?.let { user.abode = it }
        call.param("header_url")?.let { user.header_url = it }
        call.param("weight")?.let { user.weight = it }
        call.param("height")?.let { user.height = it }
        call.param("job")?.let { user.job = it }
        call.param("hobby_tags")?.let { user.hobby_tags = it }
        call.intParam("sex")?.let { user.sex = it }
        call.param("character_id")?.let { ids ->
            user.character_id = ids
            val names = bodyTypes(backend).associate { it.asJsonObject.let { t -> t.get("id").asString to t.get("character").asString } }
            user.character = ids.split(",").mapNotNull { names[it] }.joinToString(",")
        }
        null
    }

    backend.handle("get_character") { bodyTypes(backend) }
}

/** How many times the user was tagged as signing in for the first time on a device. */
fun Backend.loginTagCount(uid: String): Int =
    synchronized(store) { store.bag("login_tags") { mutableMapOf<String, Int>() }[uid] ?: 0 }

/** The body types on offer, from the data file body_types.json. */
private fun bodyTypes(backend: Backend): JsonArray =
    backend.gson.fromJson(Backend.readResource("body_types.json"), JsonArray::class.java)

/** Asks the SMS service whether the code is the one it sent to the phone (a code works once). */
private fun smsCodeFits(phone: String, code: String): Boolean {
    val done = CountDownLatch(1)
    var fits = false
    val handler = object : EventHandler() {
        override fun afterEvent(event: Int, result: Int, data: Any?) {
            if (event != SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) return
            fits = result == SMSSDK.RESULT_COMPLETE
            done.countDown()
        }
    }
    SMSSDK.registerEventHandler(handler)
    try {
        SMSSDK.submitVerificationCode("86", phone, code)
        done.await(5, TimeUnit.SECONDS)
    } finally {
        SMSSDK.unregisterEventHandler(handler)
    }
    return fits
}

/** The parts of a multipart/form-data body by name. */
private fun multipartParts(body: ByteArray, contentType: String): Map<String, ByteArray> {
    val boundary = contentType.substringAfter("boundary=", "").trim('"')
    if (boundary.isEmpty()) return emptyMap()
    val delimiter = "--$boundary".toByteArray()
    val parts = mutableMapOf<String, ByteArray>()
    var start = indexOf(body, delimiter, 0)
    while (start >= 0) {
        val partStart = start + delimiter.size + 2 // past the delimiter's CRLF
        val next = indexOf(body, delimiter, partStart)
        if (next < 0) break
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), partStart)
        if (headerEnd in 0 until next) {
            val headers = String(body, partStart, headerEnd - partStart)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name != null) parts[name] = body.copyOfRange(headerEnd + 4, next - 2) // less the CRLF
        }
        start = next
    }
    return parts
}

private fun indexOf(data: ByteArray, target: ByteArray, from: Int): Int {
    outer@ for (i in from..data.size - target.size) {
        for (j in target.indices) if (data[i + j] != target[j]) continue@outer
        return i
    }
    return -1
}
