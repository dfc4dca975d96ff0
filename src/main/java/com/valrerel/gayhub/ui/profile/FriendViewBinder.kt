/*
 * Binds Friend rows in the item_user layout and wires two actions on each row. The follow button
 * sends the opposite of the row's follow state and shows a toast, and its subscription is tied to
 * the row view. A row tap marks the friend read in the adapter, calls the subclass's read with
 * Friend.id and opens that user's profile. Subclasses decide what read does.
 */
package com.valrerel.gayhub.ui.profile

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.viewbinder.InflateViewBinder
import com.valrerel.gayhub.viewbinder.InflateViewHolder
import com.valrerel.gayhub.widget.FollowButton
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.ViewScopeProvider
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import me.drakeet.floo.Floo

abstract class FriendViewBinder : InflateViewBinder<Friend>() {

    override val layoutId: Int = R.layout.item_user

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): InflateViewHolder<Friend> {
        return super.onCreateViewHolder(inflater, parent)
            .also { holder ->
                holder.containerView.findViewById<FollowButton>(R.id.followButton).setOnClickListener {
                    val item = holder.item
                    // The item is captured once at tap time and is not changed by this listener.
                    // AutoDispose disposes the subscription when the row view detaches, so a row
                    // that has left the screen shows no toast.
                    Repository.restApi.follow(item.uid, !item.isFollowed)
                        .map(ApiResponseMapper())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(ViewScopeProvider.from(holder.itemView)))
                        .subscribeBy {
                            // isFollowed holds the state from before the request, so true here
                            // means the call was an unfollow.
                            if (item.isFollowed) {
                                Toast.makeText(holder.itemView.context, "已取消关注", Toast.LENGTH_SHORT).show()
                            } else {
                                Toast.makeText(holder.itemView.context, "已关注", Toast.LENGTH_SHORT).show()
                            }
                        }
                }
                holder.itemView.setOnClickListener {
                    // Ignores taps on rows that have already been removed or are not yet laid out.
                    if (holder.adapterPosition != RecyclerView.NO_POSITION) {
                        val friends = adapterItems.toMutableList()
                        // Puts a read copy of the item into a new list so the flag survives later
                        // rebinds. The unread icon is cleared directly below rather than through a
                        // notify call.
                        friends[holder.adapterPosition] = holder.item.copy(isRead = true)
                        adapter.items = friends
                        holder.containerView.findViewById<TextView>(R.id.usernameText)
                            .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                        // Nothing handles the result of this subscription, and the local read flag
                        // is already set whatever its outcome.
                        read(holder.item.id).subscribe()
                        // Opens the profile route for the friend's uid, not for Friend.id.
                        Floo.navigation(holder.itemView.context, Routes.profile(holder.item.uid))
                            .start()
                    }
                }
            }
    }

    /**
     * Runs on each bind, and every view state is set each time because RecyclerView reuses holders
     * for different friends.
     */
    override fun onBind(holder: InflateViewHolder<Friend>, item: Friend) {
        holder.containerView.findViewById<CircleImageView>(R.id.avatarImage)
            .let { Glide.with(it).load(item.avatar).error(R.drawable.ic_default_avatar).into(it) }
        holder.containerView.findViewById<TextView>(R.id.usernameText).text = item.nickname

        // Unread friends show an icon at the end of the name. Read ones clear all compound
        // drawables, so a recycled row never keeps an old icon.
        if (item.isRead) {
            holder.containerView.findViewById<TextView>(R.id.usernameText)
                .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        } else {
            holder.containerView.findViewById<TextView>(R.id.usernameText)
                .setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_message_unread),
                    null
                )
        }

        // Keeps the button's look in step with the bound item's follow flag.
        holder.containerView.findViewById<FollowButton>(R.id.followButton)
            .setFollowed(item.isFollowed)
    }

    /**
     * Takes Friend.id, and the Completable it returns is subscribed by the row tap handler above.
     */
    abstract fun read(id: String): Completable
}
