/*
 * One comment of a moment: author uid, avatar, nicknames, time and text.
 */
package com.valrerel.gayhub.data.entity

import java.util.Date

data class Comment(
    val comment_id: Long,
    val uid: String,
    val header_url: String?,
    val nickname: String?,
    val re_nickname: String?,
    val create_time: Date?,
    val content: String?
)
