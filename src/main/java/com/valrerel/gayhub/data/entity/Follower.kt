/*
 * Converts a follow or visit record into the Friend row model used by the lists.
 */
package com.valrerel.gayhub.data.entity

import com.valrerel.gayhub.ui.profile.Friend

/**
 * A follow record (follow_me, my_follow); id is the record id user_follow_read takes.
 */
data class Follower(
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
    /**
     * Only non-null parts are joined: age 25, height null, weight "60kg" give "25 60kg";
     * isFollowing forces the follow flag even when is_follow isn't 1.
     */
    fun toFriend(isFollowing: Boolean = false): Friend = Friend(
        id, uid, header_url, nickname, age?.toString(),
        listOfNotNull(age?.toString(), height, weight).joinToString(" "),
        is_read == 1, isFollowing || is_follow == 1
    )
}
