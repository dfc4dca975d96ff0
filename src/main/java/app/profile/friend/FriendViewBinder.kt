package app.profile.friend

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.viewbinder.InflateViewBinder
import com.valrerel.gayhub.viewbinder.InflateViewHolder
import com.valrerel.gayhub.ui.profile.Friend
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.ViewScopeProvider
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.item_user.*
import me.drakeet.floo.Floo

abstract class FriendViewBinder : InflateViewBinder<Friend>() {

    override val layoutId: Int
        get() = R.layout.item_user

    override fun onCreateViewHolder(
            inflater: LayoutInflater,
            parent: ViewGroup
    ): InflateViewHolder<Friend> {
        val holder = super.onCreateViewHolder(inflater, parent)
        holder.followButton
                .setOnClickListener {
                    val user = holder.item
                    Repository.restApi.follow(user.uid, !user.isFollowed)
                            .map(ApiResponseMapper())
                            .observeOn(AndroidSchedulers.mainThread())
                            .`as`(AutoDispose.autoDisposable(ViewScopeProvider.from(holder.itemView)))
                            .subscribeBy {
                                // The toast reflects the state before the request was sent
                                if (user.isFollowed) {
                                    Toast.makeText(holder.itemView.context, "已取消关注", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(holder.itemView.context, "已关注", Toast.LENGTH_SHORT).show()
                                }
                            }
                }
        // Marks the conversation as read, then opens the chat
        holder.itemView.setOnClickListener {
            val oldList = adapterItems
            val newList = oldList.toMutableList()
            newList[holder.adapterPosition] = holder.item.copy(isRead = true)
            adapter.items = newList
            holder.usernameText
                    .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            read(holder.item.id).subscribe()
            Floo.navigation(holder.itemView.context, Routes.chat(holder.item.uid, null)).start()
        }
        return holder
    }

    override fun onBind(holder: InflateViewHolder<Friend>, item: Friend) {
        val avatarImage = holder.avatarImage
        Glide.with(avatarImage)
                .load(item.avatar)
                .placeholder(R.drawable.ic_default_avatar)
                .into(avatarImage)
        holder.usernameText.text = item.nickname
        if (item.isRead) {
            holder.usernameText
                    .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        } else {
            holder.usernameText
                    .setCompoundDrawablesWithIntrinsicBounds(
                            null, null,
                            ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_message_unread),
                            null
                    )
        }
        holder.followButton.setFollowed(item.isFollowed)
    }

    abstract fun read(id: String): Completable

}
