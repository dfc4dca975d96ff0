package com.valrerel.gayhub.ui.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import com.bumptech.glide.Glide
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.viewbinder.InflateViewBinder
import com.valrerel.gayhub.viewbinder.InflateViewHolder
import kotlinx.android.synthetic.main.item_blacklist_user.*
import me.drakeet.floo.Floo

class BlacklistUserViewBinder : InflateViewBinder<User>() {

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): InflateViewHolder<User> {
        return super.onCreateViewHolder(inflater, parent).apply {
            // The row is removed locally before the request is sent, and the toast shows at once.
            relieveButton.setOnClickListener {
                adapter.items = adapterItems - item
                if (adapterItems.isEmpty()) {
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.notifyItemRemoved(adapterPosition)
                }
                Toast.makeText(itemView.context, "已取消拉黑", Toast.LENGTH_SHORT).show()
                // The request's result is never observed, so the row stays removed whatever the
                // server replies.
                Repository.restApi.black(item.uid, false)
                .map(ApiResponseMapper())
                .subscribe()
            }

            // Tapping anywhere else on the row opens that user's profile.
            itemView.setOnClickListener {
                Floo.navigation(itemView.context, Routes.profile(item.uid)).start()
            }
        }
    }

    override val layoutId: Int = R.layout.item_blacklist_user

    override fun onBind(holder: InflateViewHolder<User>, item: User) {
        // If header_url fails to load, the default avatar is shown.
        Glide.with(holder.avatarImage)
            .load(item.header_url)
            .error(R.drawable.ic_default_avatar)
            .into(holder.avatarImage)

        holder.usernameText.text = item.nickname
    }
}
