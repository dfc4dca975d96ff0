/*
 * Binds one blacklisted-user row: the avatar, the nickname, a button that lifts the block, and a
 * row tap that opens the profile. The click listeners are set once per holder in
 * onCreateViewHolder and read the holder's current item when tapped. onBind only refreshes the
 * views for each item. Unblocking removes the row from the shared adapter list first and puts it
 * back if the request fails.
 */
package com.valrerel.gayhub.ui.settings

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.viewbinder.InflateViewBinder
import com.valrerel.gayhub.viewbinder.InflateViewHolder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import kotlinx.android.synthetic.main.item_blacklist_user.*
import me.drakeet.floo.Floo

class BlacklistUserViewBinder : InflateViewBinder<User>() {

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): InflateViewHolder<User> {
        return super.onCreateViewHolder(inflater, parent).apply {
            // The row is removed locally before the request is sent; the toast shows once it succeeds.
            relieveButton.setOnClickListener {
                // A second tap before the row animates away finds it already removed.
                val position = adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                // The user is captured before removal because the holder may be rebound to another
                // item once the list changes. The failure path needs this exact object to
                // reinsert.
                val user = item
                adapter.items = adapterItems - user
                if (adapterItems.isEmpty()) {
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.notifyItemRemoved(position)
                }
                // A failed request puts the row back; the error still goes to the global handler.
                Repository.restApi.black(user.uid, false)
                .map(ApiResponseMapper())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Toast.makeText(itemView.context, "已取消拉黑", Toast.LENGTH_SHORT).show()
                }, {
                    // The position is clamped because add throws past the end. For example, if the
                    // row was at 4 and the list now holds 2 items, it goes back at index 2, the
                    // end.
                    val index = minOf(position, adapterItems.size)
                    adapter.items = adapterItems.toMutableList().apply { add(index, user) }
                    adapter.notifyItemInserted(index)
                    RxJavaPlugins.onError(it)
                })
            }

            // The profile route uses item at click time, so a recycled holder opens the user it
            // currently shows.
            itemView.setOnClickListener {
                Floo.navigation(itemView.context, Routes.profile(item.uid)).start()
            }
        }
    }

    override val layoutId: Int = R.layout.item_blacklist_user

    override fun onBind(holder: InflateViewHolder<User>, item: User) {
        // The load is scoped to the avatar view, and a failed load shows the default avatar
        // drawable.
        Glide.with(holder.avatarImage)
            .load(item.header_url)
            .error(R.drawable.ic_default_avatar)
            .into(holder.avatarImage)

        holder.usernameText.text = item.nickname
    }
}
