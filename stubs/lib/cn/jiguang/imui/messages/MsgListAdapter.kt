// Stand-in for jiguang IMUI's cn.jiguang.imui.messages.MsgListAdapter (IMUI library, not available
// here): the rows of a MessageList, newest first (index 0, shown at the bottom). Rows are built in
// code by type: text, image (and video cover), voice (tap plays the file with MediaPlayer), each
// incoming or outgoing with the sender's avatar (through the ImageLoader) and a status view (a
// spinner while sending/receiving, a red "!" when failed that calls the status-view click listener);
// other types show their text as a centred event row. The time string, when given, shows above.
package cn.jiguang.imui.messages

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.jiguang.imui.commons.ImageLoader
import cn.jiguang.imui.commons.models.IMessage
import cn.jiguang.imui.commons.models.IMessage.MessageType
import cn.jiguang.imui.commons.models.IMessage.MessageStatus
import cn.jiguang.imui.view.ShapeImageView

class MsgListAdapter<MESSAGE : IMessage>(
    private val senderId: String,
    private val imageLoader: ImageLoader
) : RecyclerView.Adapter<BaseMessageViewHolder<MESSAGE>>() {

    fun interface OnLoadMoreListener {
        fun onLoadMore(page: Int, totalCount: Int)
    }

    fun interface OnMsgStatusViewClickListener<MESSAGE : IMessage> {
        fun onStatusViewClick(message: MESSAGE)
    }

    interface DefaultMessageViewHolder {
        fun applyStyle(style: MessageListStyle)
    }

    private val items = ArrayList<MESSAGE>()
    private var loadMoreListener: OnLoadMoreListener? = null
    private var statusViewClickListener: OnMsgStatusViewClickListener<MESSAGE>? = null
    private var player: MediaPlayer? = null

    /** Set by MessageList.setAdapter. */
    lateinit var layoutManager: RecyclerView.LayoutManager
        internal set

    /**
     * Asks for the next page once the oldest row is visible, and not again until rows were added
     * (so a slow load is not asked for twice, and an exhausted history is not asked again).
     */
    internal val loadMoreScrollListener = object : RecyclerView.OnScrollListener() {
        private var page = 0
        private var loading = false
        private var requestedAt = 0

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
            val total = manager.itemCount
            if (loading && total > requestedAt) loading = false
            val listener = loadMoreListener
            if (!loading && listener != null && total > 0 && manager.findLastVisibleItemPosition() >= total - 1) {
                loading = true
                requestedAt = total
                listener.onLoadMore(++page, total)
            }
        }
    }

    fun setOnLoadMoreListener(listener: OnLoadMoreListener) {
        loadMoreListener = listener
    }

    fun setMsgStatusViewClickListener(listener: OnMsgStatusViewClickListener<MESSAGE>) {
        statusViewClickListener = listener
    }

    /** Adds the newest message (at the bottom). */
    fun addToStart(message: MESSAGE, scrollToBottom: Boolean) {
        items.add(0, message)
        notifyItemInserted(0)
        if (scrollToBottom) layoutManager.scrollToPosition(0)
    }

    /** Adds older messages (given newest first) above the ones shown. */
    fun addToEnd(messages: List<MESSAGE>) {
        val start = items.size
        items.addAll(messages)
        notifyItemRangeInserted(start, messages.size)
    }

    /** Replaces the row of the message with the same id and redraws it. */
    fun updateMessage(message: MESSAGE) {
        val position = items.indexOfFirst { it.getMsgId() == message.getMsgId() }
        if (position < 0) return
        items[position] = message
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].getType()

    override fun onBindViewHolder(holder: BaseMessageViewHolder<MESSAGE>, position: Int) {
        holder.onBind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMessageViewHolder<MESSAGE> {
        val type = MessageType.values().getOrNull(viewType)
        val isSender = type?.name?.startsWith("SEND_") == true
        return when (type) {
            MessageType.SEND_TEXT, MessageType.RECEIVE_TEXT, MessageType.SEND_LOCATION, MessageType.RECEIVE_LOCATION ->
                TextHolder(parent, isSender)
            MessageType.SEND_IMAGE, MessageType.RECEIVE_IMAGE -> ImageHolder(parent, isSender, video = false)
            MessageType.SEND_VIDEO, MessageType.RECEIVE_VIDEO -> ImageHolder(parent, isSender, video = true)
            MessageType.SEND_VOICE, MessageType.RECEIVE_VOICE -> VoiceHolder(parent, isSender)
            else -> EventHolder(parent)
        }
    }

    private fun dp(view: View, value: Int) = (value * view.resources.displayMetrics.density).toInt()

    private fun bubble(view: View, isSender: Boolean) = GradientDrawable().apply {
        cornerRadius = dp(view, 8).toFloat()
        setColor(if (isSender) 0xFF9EEA6A.toInt() else Color.WHITE)
    }

    private fun bubbleText(line: View, isSender: Boolean) = TextView(line.context).apply {
        maxWidth = dp(line, 240)
        setPadding(dp(line, 10), dp(line, 8), dp(line, 10), dp(line, 8))
        setTextColor(Color.BLACK)
        background = bubble(line, isSender)
    }

    private fun playVoice(path: String?) {
        player?.release()
        player = null
        if (path == null) return
        val next = MediaPlayer()
        try {
            next.setDataSource(path)
            next.setOnCompletionListener { it.release(); if (player === it) player = null }
            next.prepare()
            next.start()
            player = next
        } catch (e: Exception) {
            Log.w("MsgListAdapter", "cannot play $path", e)
            next.release()
        }
    }

    /** A row: [time] above; [avatar][content][status] incoming, [status][content][avatar] outgoing. */
    private abstract inner class RowHolder(
        parent: ViewGroup,
        isSender: Boolean,
        content: (LinearLayout) -> View
    ) : BaseMessageViewHolder<MESSAGE>(LinearLayout(parent.context)) {
        val row = itemView as LinearLayout
        val timeText = TextView(parent.context)
        val avatar = ImageView(parent.context)
        val progress = ProgressBar(parent.context)
        val failed = TextView(parent.context)
        val content: View
        lateinit var message: MESSAGE

        init {
            row.orientation = LinearLayout.VERTICAL
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            row.setPadding(dp(row, 8), dp(row, 6), dp(row, 8), dp(row, 6))
            timeText.gravity = Gravity.CENTER
            timeText.setTextColor(Color.GRAY)
            row.addView(timeText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            val line = LinearLayout(parent.context)
            line.gravity = (if (isSender) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL
            row.addView(line, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            this.content = content(line)
            val status = FrameLayout(parent.context)
            status.addView(progress, FrameLayout.LayoutParams(dp(row, 20), dp(row, 20), Gravity.CENTER))
            failed.text = "!"
            failed.gravity = Gravity.CENTER
            failed.setTextColor(Color.WHITE)
            failed.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Color.RED) }
            failed.setOnClickListener { statusViewClickListener?.onStatusViewClick(message) }
            status.addView(failed, FrameLayout.LayoutParams(dp(row, 20), dp(row, 20), Gravity.CENTER))
            val avatarParams = LinearLayout.LayoutParams(dp(row, 40), dp(row, 40))
            val contentParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            contentParams.setMargins(dp(row, 8), 0, dp(row, 8), 0)
            val statusParams = LinearLayout.LayoutParams(dp(row, 24), dp(row, 24))
            if (isSender) {
                line.addView(status, statusParams)
                line.addView(this.content, contentParams)
                line.addView(avatar, avatarParams)
            } else {
                line.addView(avatar, avatarParams)
                line.addView(this.content, contentParams)
                line.addView(status, statusParams)
            }
        }

        override fun onBind(data: MESSAGE) {
            message = data
            val time = data.getTimeString()
            timeText.visibility = if (time.isNullOrEmpty()) View.GONE else View.VISIBLE
            timeText.text = time
            imageLoader.loadAvatarImage(avatar, data.getFromUser()?.getAvatarFilePath())
            val status = data.getMessageStatus()
            progress.visibility =
                if (status == MessageStatus.SEND_GOING || status == MessageStatus.RECEIVE_GOING) View.VISIBLE else View.GONE
            failed.visibility =
                if (status == MessageStatus.SEND_FAILED || status == MessageStatus.RECEIVE_FAILED) View.VISIBLE else View.GONE
            bindContent(data)
        }

        abstract fun bindContent(data: MESSAGE)
    }

    private inner class TextHolder(parent: ViewGroup, isSender: Boolean) :
        RowHolder(parent, isSender, { line -> bubbleText(line, isSender) }) {
        override fun bindContent(data: MESSAGE) {
            (content as TextView).text = data.getText()
        }
    }

    private inner class ImageHolder(parent: ViewGroup, isSender: Boolean, private val video: Boolean) :
        RowHolder(parent, isSender, { line ->
            ShapeImageView(line.context).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                maxWidth = dp(line, 160)
                maxHeight = dp(line, 200)
            }
        }) {
        override fun bindContent(data: MESSAGE) {
            if (video) imageLoader.loadVideo(content as ImageView, data.getMediaFilePath())
            else imageLoader.loadImage(content as ImageView, data.getMediaFilePath())
        }
    }

    private inner class VoiceHolder(parent: ViewGroup, isSender: Boolean) :
        RowHolder(parent, isSender, { line -> bubbleText(line, isSender) }) {
        override fun bindContent(data: MESSAGE) {
            (content as TextView).text = "\uD83D\uDD0A ${data.getDuration()}\""
            content.setOnClickListener { playVoice(data.getMediaFilePath()) }
        }
    }

    private inner class EventHolder(parent: ViewGroup) : BaseMessageViewHolder<MESSAGE>(TextView(parent.context)) {
        init {
            itemView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            (itemView as TextView).gravity = Gravity.CENTER
            itemView.setTextColor(Color.GRAY)
            itemView.setPadding(0, dp(itemView, 6), 0, dp(itemView, 6))
        }

        override fun onBind(data: MESSAGE) {
            (itemView as TextView).text = data.getText()
        }
    }
}
