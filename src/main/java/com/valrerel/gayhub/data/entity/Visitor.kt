package com.valrerel.gayhub.data.entity

import com.valrerel.gayhub.ui.profile.Friend

/**
 * A visit record (look_info); id is the look_id lookInfo_read takes.
 */
data class Visitor(
    val id: String,
    val uid: String,
    val header_url: String?,
    val nickname: String?,
    val age: Int?,
    val height: String?,
    val weight: String?,
    val is_read: Int?,
    val is_follow: Int?
) {
    fun toFriend(): Friend = Friend(
        id, uid, header_url, nickname, age?.toString(),
        listOfNotNull(age?.toString(), height, weight).joinToString(" "),
        is_read == 1, is_follow == 1
    )
}
