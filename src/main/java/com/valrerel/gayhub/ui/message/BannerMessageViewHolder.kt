/*
 * View holder paired with BannerMessage; both applyStyle and onBind are empty, so the row shows
 * its inflated layout regardless of style or data.
 */
package com.valrerel.gayhub.ui.message

import android.view.View
import cn.jiguang.imui.messages.BaseMessageViewHolder
import cn.jiguang.imui.messages.MessageListStyle
import cn.jiguang.imui.messages.MsgListAdapter

class BannerMessageViewHolder(itemView: View, isSender: Boolean) :
    BaseMessageViewHolder<BannerMessage>(itemView), MsgListAdapter.DefaultMessageViewHolder {

    override fun applyStyle(style: MessageListStyle) {
    }

    override fun onBind(data: BannerMessage) {
    }
}
