// Stand-in for jiguang IMUI's cn.jiguang.imui.messages.MessageList (IMUI library, not available here):
// a RecyclerView showing a MsgListAdapter newest message at the bottom (reverse layout, index 0 is the
// newest) that asks the adapter's OnLoadMoreListener for older pages when the oldest row shows.
package cn.jiguang.imui.messages

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.jiguang.imui.commons.models.IMessage

class MessageList @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {

    fun <MESSAGE : IMessage> setAdapter(adapter: MsgListAdapter<MESSAGE>) {
        val manager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true)
        layoutManager = manager
        adapter.layoutManager = manager
        addOnScrollListener(adapter.loadMoreScrollListener)
        super.setAdapter(adapter)
    }
}
