/*
 * Holds one message record with optional nested user, comment and moment data, plus getters that
 * derive a read flag and a first image URI.
 */
package com.valrerel.gayhub.data.entity

import android.net.Uri
import java.util.Date

data class MomentMessage(
        val id: String,
        val type: Int,
        val comment: Comment?,
        val is_read: Int,
        val dmc_img: String?,
        val user_info: User?,
        val dmc_info: Moment?,
        val create_time: Date?) {

    /**
     * Only the value 1 counts as read; 0 or any other value reads as unread.
     */
    val isRead: Boolean get() = is_read == 1

    val firstImage: Uri? get() {
        // Splits on commas and skips empty pieces, so ",a.png,b" gives a.png; a null or all-empty
        // string gives null.
        return dmc_img?.split(",")?.firstOrNull { it.isNotEmpty() }?.let { Uri.parse(it) }
    }

    data class User(val uid: String, val nickname: String?, val header_url: String?)

    data class Comment(val content: String?)

    data class Moment(val id: Long, val content: String?)
}
