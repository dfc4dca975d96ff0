/*
 * Binds one chat conversation per row: avatar, nickname, unread badge, latest message preview and
 * its time. onCreateViewHolder wires listeners once per holder, and each reads holder.item when it
 * fires, so it acts on the conversation bound at that moment. Avatar taps open a profile by IM id,
 * row taps open the chat by target id and app key, and a long press offers a menu whose delete
 * item passes those keys to onDelete. The preview text is replaced by a placeholder depending on
 * global registration, member and VIP state.
 */
package com.valrerel.gayhub.ui.message

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.jpush.im.android.api.content.PromptContent
import cn.jpush.im.android.api.content.TextContent
import cn.jpush.im.android.api.enums.ContentType
import com.bumptech.glide.Glide
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.entity.ConversationWrap
import com.valrerel.gayhub.data.entity.MyVipInfo
import com.valrerel.gayhub.data.entity.RegisterMode
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.tool.Globals
import com.valrerel.gayhub.tool.formatSocialStyle
import com.valrerel.gayhub.viewbinder.InflateViewBinder
import com.valrerel.gayhub.viewbinder.InflateViewHolder
import me.drakeet.floo.Floo
import androidx.appcompat.widget.PopupMenu
import java.util.Date

/**
 * The binder only reports the delete request with target id and app key; removing the row is left
 * to the caller.
 */
class ConversationViewBinder(
    val onDelete: (
        id: String,
        appKey: String
    ) -> Unit
) : InflateViewBinder<ConversationWrap>() {

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): InflateViewHolder<ConversationWrap> {
        val holder = super.onCreateViewHolder(inflater, parent)

        // uid is passed as null, so the profile route gets only the IM id.
        holder.containerView.findViewById<ImageView>(R.id.avatarImage).setOnClickListener {
            Floo.navigation(
                holder.itemView.context,
                Routes.profile(
                    uid = null,
                    imId = holder.item.imUser.imId
                )
            ).start()
        }

        holder.itemView.setOnClickListener {
            GayHubApp.instance.needCheckVip = false

            Floo.navigation(
                holder.itemView.context,
                Routes.chat(
                    targetId = holder.item.conversation.targetId,
                    targetAppKey = holder.item.conversation.targetAppKey
                )
            ).start()
        }

        // 长按再来删除
        holder.itemView.setOnLongClickListener {
            // A new menu is built on every long press, anchored to the row itself.
            PopupMenu(holder.itemView.context, holder.itemView).apply {
                inflate(R.menu.conversation_list)

                setOnMenuItemClickListener {
                    when (it.itemId) {
                        R.id.menu_delete -> onDelete(
                            holder.item.conversation.targetId,
                            holder.item.conversation.targetAppKey
                        )
                    }
                    // Returns true for any menu item, so every selection counts as handled even
                    // when its id is not matched.
                    true
                }
            }.apply {
                show()
            }
            // Returning true consumes the long press, so the row's normal click listener does not
            // also fire.
            true
        }
        return holder
    }

    override fun onBind(
        holder: InflateViewHolder<ConversationWrap>,
        item: ConversationWrap
    ) {
        // A failed load falls back to the default avatar drawable, and the image is always
        // circle-cropped.
        Glide.with(holder.containerView.findViewById<ImageView>(R.id.avatarImage))
            .load(item.imUser.avatar)
            .error(R.drawable.ic_default_avatar)
            .circleCrop()
            .into(holder.containerView.findViewById(R.id.avatarImage))

        holder.containerView.findViewById<TextView>(R.id.usernameText).text =
            item.imUser.nickname

        // The badge is hidden when the count is zero or negative and shows the raw count
        // otherwise.
        if (item.conversation.unReadMsgCnt > 0) {
            holder.containerView.findViewById<TextView>(R.id.moment_message_unread).visibility = View.VISIBLE
            holder.containerView.findViewById<TextView>(R.id.moment_message_unread).text =
                item.conversation.unReadMsgCnt.toString()
        } else {
            holder.containerView.findViewById<TextView>(R.id.moment_message_unread).visibility = View.GONE
        }

        // The placeholder is shown only when register mode is NEW, memberDisabled is not true
        // globally or on the current user (or there is no User), and vip is not a UserVip with
        // isVip true. Example: in NEW mode a non-VIP user sees the placeholder, and the same user
        // sees the real text once isVip becomes true.
        item.conversation.latestMessage?.let { msg ->
            holder.containerView.findViewById<TextView>(R.id.messageText).text =
                if (Globals.registerMode.value == RegisterMode.NEW &&
                    Globals.memberDisabled.value != true &&
                    (Globals.user.value !is User ||
                            (Globals.user.value as User?)?.memberDisabled != true) &&
                    (Globals.vip.value !is MyVipInfo.UserVip ||
                            (Globals.vip.value as MyVipInfo.UserVip?)?.isVip != true)
                ) {
                    "新消息"
                } else {
                    // The casts assume the content class matches contentType; types not listed
                    // produce an empty preview.
                    when (msg.contentType) {
                        ContentType.text -> (msg.content as TextContent).text
                        ContentType.image -> "[图片]"
                        ContentType.voice -> "[语音]"
                        ContentType.location -> "[位置]"
                        ContentType.video -> "[视频]"
                        ContentType.file -> "[文件]"
                        ContentType.prompt -> (msg.content as PromptContent).promptText
                        else -> ""
                    }
                }
            // createTime is used as epoch milliseconds.
            holder.containerView.findViewById<TextView>(R.id.timeText).text =
                Date(msg.createTime).formatSocialStyle()
        } ?: run {
            holder.containerView.findViewById<TextView>(R.id.messageText).text =
                ""
            holder.containerView.findViewById<TextView>(R.id.timeText).text =
                ""
        }
    }

    /**
     * The base InflateViewBinder inflates this layout for each new holder.
     */
    override val layoutId: Int = R.layout.item_conversation
}
