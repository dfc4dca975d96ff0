package com.valrerel.gayhub.data.entity

import cn.jpush.im.android.api.model.Conversation
import com.valrerel.gayhub.ui.message.ImUser

/**
 * A conversation row: the IM conversation and its peer's profile.
 */
data class ConversationWrap(val conversation: Conversation, val imUser: ImUser)
