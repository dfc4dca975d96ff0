/*
 * Binds Friend items into user-card rows and handles taps on them. A tap marks the row as read in
 * the adapter's list, and for VIP users it also runs the subclass's read call and opens the
 * profile route. onBind fills the avatar, age, name, read badge, message icon and info text from
 * the item, the app-wide VIP flag and the message fragment position.
 */
package com.valrerel.gayhub.ui.profile

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.java.utils.BlurTransformation
import com.valrerel.gayhub.viewbinder.InflateViewBinder
import com.valrerel.gayhub.viewbinder.InflateViewHolder
import io.reactivex.Completable
import kotlinx.android.synthetic.main.item_users.view.*
import me.drakeet.floo.Floo

abstract class FriendCardViewBinder : InflateViewBinder<Friend>() {

    abstract fun read(id: String): Completable

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): InflateViewHolder<Friend> {

        val holder = super.onCreateViewHolder(inflater, parent)
        holder.itemView.setOnClickListener {
            // -1 means the holder has no adapter position right now, so indexing the list with it
            // would fail.
            if (holder.adapterPosition != -1) {
                val list = adapterItems.toMutableList()
                // The list is copied and replaced as a whole, so later binds of this row see
                // isRead as true and hide the badge.
                list[holder.adapterPosition] = holder.item.copy(isRead = true)
                adapter.items = list
                holder.containerView.usernameText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                // Only VIP users mark the item as read and open the profile
                if (!GayHubApp.instance.isNotVip() ) {
                    // The Completable is subscribed without waiting for it, so navigation starts
                    // before read completes.
                    read(holder.item.id).subscribe()
                    holder.containerView.iv_read.visibility = View.GONE
                    Floo.navigation(holder.itemView.context, Routes.profile(holder.item.uid))
                            .start()
                }
            }
        }
        return holder

    }

    override val layoutId: Int = R.layout.item_users


    override fun onBind(holder: InflateViewHolder<Friend>, item: Friend) {

        with(holder.containerView) {
            avatarImage.load(item.avatar) {
                error(R.drawable.ic_default_avatar)
            }
            // A null age leaves the text null, so the field shows nothing; an age of 25 shows
            // "25岁".
            tv_age.text = item.age?.let { "${it}岁" }
            usernameText.text = item.nickname
            if (item.isRead){
                iv_read.visibility = View.GONE
            }else{
                iv_read.visibility = View.VISIBLE
            }
            //非vip显示发消息v图标
            if (GayHubApp.instance.isNotVip()) {
                iv_sendmsg.visibility = View.VISIBLE
            }else{
                iv_sendmsg.visibility = View.GONE
            }
            // Splitting always yields at least one element, even for empty info, so info[0] below
            // is always present.
            val info = item.info.split(" ")
            // Positions 1 and 2 show only the first part of info, others show all of it
            when(GayHubApp.instance.messagefragmentpos) {
                in 1..1 -> infoText.text = info[0]
                in 2..2 -> infoText.text = info[0]
                else -> infoText.text = item.info
            }

        }
    }

    // Avatars are blurred for non-VIP users
    inline fun ImageView.load(source: Any?, option: RequestBuilder<Drawable>.() -> Unit = {}) {
        with(Glide.with(this).load(source)) {
            if (GayHubApp.instance.isNotVip())
                this.apply(RequestOptions.bitmapTransform(BlurTransformation(this@load.context, 25, 15)))
            // The caller's options run after any blur, and only then is the request started into
            // the view.
            option(this)
            into(this@load)
        }
    }

}
