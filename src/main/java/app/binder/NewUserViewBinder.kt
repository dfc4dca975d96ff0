/*
 * Fills a new-user row with avatar, nickname and abode, and opens a chat with that user on click.
 */
package app.binder

import android.view.LayoutInflater
import android.view.ViewGroup
import app.route.Routes
import com.bumptech.glide.Glide
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.User
import kotlinx.android.synthetic.main.item_new_user.*
import router.navigator

/**
 * 新人Item
 */
class NewUserViewBinder : InflateViewBinder<User>() {

    override fun getLayoutId() = R.layout.item_new_user

    override fun onBind(holder: BindingViewHolder<User>, item: User) {
        holder.avatarImage.apply {
            // The cast to Any? picks Glide's generic load overload, and the default avatar shows
            // until the image loads.
            Glide.with(this).load(item.header_url as Any?)
                .placeholder(R.drawable.ic_default_avatar)
                .into(this)
        }
        holder.usernameText.apply {
            text = item.nickname
        }
        holder.cityText.apply {
            text = item.abode
        }
    }

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): BindingViewHolder<User> {
        return super.onCreateViewHolder(inflater, parent).apply {
            // The listener is attached once but reads item at click time, so it uses whichever
            // user was last bound to this recycled holder.
            itemView.setOnClickListener {
                navigator(itemView.context, Routes.buildChatUrl(item.uid)).start()
            }
        }
    }
}
