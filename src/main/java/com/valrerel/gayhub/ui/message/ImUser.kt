/*
 * Holds a chat participant's IM id, nickname and avatar path and exposes them through the chat
 * UI's IUser.
 */
package com.valrerel.gayhub.ui.message

import cn.jiguang.imui.commons.models.IUser

data class ImUser(
    val imId: String,
    val nickname: String?,
    val avatar: String?
) : IUser {
    override fun getAvatarFilePath(): String? = avatar

    override fun getId(): String = imId

    override fun getDisplayName(): String? = nickname

}
