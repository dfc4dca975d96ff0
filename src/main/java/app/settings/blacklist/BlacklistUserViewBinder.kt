/*
 * Binds one blacklisted-user row: the avatar and nickname on bind, a button that unblocks the
 * user, and a row tap that opens a chat. Click listeners are set once per view holder in
 * onCreateViewHolder. They read the holder's item at click time, so a recycled holder needs no new
 * listeners.
 */
package app.settings.blacklist

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.viewbinder.InflateViewBinder
import com.valrerel.gayhub.viewbinder.InflateViewHolder
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.tool.ApiResponseMapper
import de.hdodenhof.circleimageview.CircleImageView
import me.drakeet.floo.Floo

class BlacklistUserViewBinder : InflateViewBinder<User>() {
    override val layoutId: Int
        get() = R.layout.item_blacklist_user

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup,
    ): InflateViewHolder<User> =
        super.onCreateViewHolder(inflater, parent).apply {
            // The row is removed and the toast shown before the unblock request is sent, so the
            // list changes without waiting for the server.
            containerView.findViewById<MaterialButton>(R.id.relieveButton).setOnClickListener {
                adapter.items = adapterItems - this.item
                if (adapterItems.isEmpty()) {
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.notifyItemRemoved(adapterPosition)
                }
                Toast.makeText(itemView.context, "已取消拉黑", Toast.LENGTH_SHORT).show()
                // black(uid, false) is sent with a bare subscribe(), which starts the call without
                // observing its result.
                Repository.restApi.black(item.uid, false)
                    .map(ApiResponseMapper())
                    .subscribe()
            }
            itemView.setOnClickListener {
                // Tapping the row opens the chat route for this user's uid, with null as the
                // second argument.
                Floo.navigation(itemView.context, Routes.chat(item.uid, null)).start()
            }
        }

    override fun onBind(holder: InflateViewHolder<User>, item: User) {
        val avatarImage = holder.containerView.findViewById<CircleImageView>(R.id.avatarImage)
        val request = Glide.with(avatarImage).load(item.header_url)
        // The default avatar is set as the error image before into() starts the load into
        // avatarImage.
        request.error(R.drawable.ic_default_avatar)
        request.into(avatarImage)
        holder.containerView.findViewById<TextView>(R.id.usernameText).text = item.nickname
    }

}
