// Stand-in for jiguang IMUI's cn.jiguang.imui.messages.BaseMessageViewHolder (IMUI library, not
// available here): the view holder of one row of MsgListAdapter.
package cn.jiguang.imui.messages

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.jiguang.imui.commons.models.IMessage

abstract class BaseMessageViewHolder<MESSAGE : IMessage>(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun onBind(data: MESSAGE)
}
