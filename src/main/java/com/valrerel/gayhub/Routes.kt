/*
 * Builds the deep-link strings used for navigation, all under one scheme and host. Fixed routes
 * are constants, while routes with parameters are built with Uri.Builder, which encodes the
 * values. The path and fragment forms must match what the route interceptor rebuilds, since its
 * allow lists compare whole strings.
 */
package com.valrerel.gayhub

import android.net.Uri

object Routes {

    const val baseUrl = "floo://gayhub.com"

    const val home = "$baseUrl/home"

    fun home(fragment: String) = Uri.parse("$baseUrl/home")
        .buildUpon()
        .fragment(fragment)
        .build()
        .toString()

    const val initialUserInfo = "$baseUrl/initial_user_info"
    const val initialUserTag = "$baseUrl/initial_user_tag"
    const val pay = "$baseUrl/pay"
    const val memberDialog = "$baseUrl/member_dialog"

    const val profile = "$baseUrl/profile"

    /**
     * Null arguments are omitted, so profile(null) gives the bare profile route.
     */
    fun profile(uid: String?, imId: String? = null): String {
        val builder = Uri.parse("$baseUrl/profile").buildUpon()
        if (uid != null) builder.appendQueryParameter("uid", uid)
        if (imId != null) builder.appendQueryParameter("imId", imId)
        return builder.build().toString()
    }

    fun pay(url: String): String {
        return Uri.parse("$baseUrl/pay")
            .buildUpon()
            .appendQueryParameter("url", url)
            .build()
            .toString()
    }

    /**
     * Written with a literal fragment, matching what the interceptor rebuilds for its non-VIP
     * allow list.
     */
    const val myProfile = "$baseUrl/profile#my"
    const val login = "$baseUrl/login"
    const val member = "$baseUrl/member"

    const val chat = "$baseUrl/chat"

    fun chat(targetId: String, targetAppKey: String?): String {
        val builder = Uri.parse("$baseUrl/chat")
            .buildUpon()
            .appendQueryParameter("targetId", targetId)
        // targetId is always added, and targetAppKey only when non-null.
        if (targetAppKey != null) builder.appendQueryParameter("targetAppKey", targetAppKey)
        return builder.build().toString()
    }

    const val momentMessage = "$baseUrl/moment_message"

    const val moment = "$baseUrl/moment"

    /**
     * comment is always present as true or false; moment("5") ends in ?id=5&comment=false.
     */
    fun moment(id: String, comment: Boolean = false): String {
        return Uri.parse(moment)
            .buildUpon()
            .appendQueryParameter("id", id)
            .appendQueryParameter("comment", comment.toString())
            .build()
            .toString()
    }

    const val newMoment = "$baseUrl/new_moment"

    fun report(userId: String?, momentId: String?): String {
        val builder = Uri.parse("$baseUrl/report")
            .buildUpon()
        if (userId != null) builder.appendQueryParameter("userId", userId)
        if (momentId != null) builder.appendQueryParameter("momentId", momentId)
        return builder.build().toString()
    }

    private const val userList = "$baseUrl/user_list"

    /**
     * The type value is the enum's toString(), which is its constant name unless the enum
     * overrides it.
     */
    fun userList(type: Enum<*>): String {
        val builder = Uri.parse(userList)
            .buildUpon()
            .appendQueryParameter("type", type.toString())
        return builder.build().toString()
    }
}
