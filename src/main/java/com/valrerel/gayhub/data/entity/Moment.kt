/*
 * Holds a moment with its author, its images and its comment data, and derives image URIs and an
 * own-moment check.
 */
package com.valrerel.gayhub.data.entity

import android.net.Uri
import com.valrerel.gayhub.tool.Globals

data class Moment(
    val did: Long?,
    val uid: String?,
    val user_info: User,
    val content: String? = null,
    /** Unix seconds. */
    val create_time: Long = 0L,
    val imgs: List<Image> = emptyList(),
    val is_dynamic_follow: Int? = null,
    val dynamic_follow_num: Int? = null,
    val comment_num: Int? = null,
    val comments: List<Comment>? = null,
    val statusText: String? = null
) {
    /**
     * Recomputed on each read: one Uri per image, in imgs order.
     */
    val imageUris: List<Uri> get() = imgs.map { Uri.parse(it.img_url) }

    /**
     * False when uid is null, when no one is signed in, or when the uids differ.
     */
    fun isSelf(): Boolean = uid != null && uid == Globals.auth.value?.baseInfo?.uid
}
