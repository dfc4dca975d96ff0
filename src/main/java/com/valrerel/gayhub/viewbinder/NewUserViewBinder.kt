/*
 * Binds one User to an item with a round avatar and nickname, and opens that user's profile route
 * when the item is tapped. The click listener is set once per holder at creation. It reads the
 * holder's item at click time, so it follows whichever user is bound at that moment.
 */
package com.valrerel.gayhub.viewbinder

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.entity.User
import de.hdodenhof.circleimageview.CircleImageView
import me.drakeet.floo.Floo

class NewUserViewBinder : InflateViewBinder<User>() {

  override fun onCreateViewHolder(
    inflater: LayoutInflater,
    parent: ViewGroup
  ): InflateViewHolder<User> {
    return super.onCreateViewHolder(inflater, parent).apply {
      itemView.setOnClickListener {
        // Cleared before navigating, so the flag is already false when the profile screen starts.
        GayHubApp.instance.needCheckVip = false
        Floo.navigation(
          itemView.context,
          Routes.profile(item.uid)
        ).start()
      }
    }
  }

  override fun onBind(holder: InflateViewHolder<User>, item: User) {
    val avatarImage = holder.containerView.findViewById<CircleImageView>(R.id.avatarImage)
    val builder: RequestBuilder<Drawable> = Glide.with(avatarImage).load(item.header_url)
    // The default avatar shows while header_url loads.
    builder.placeholder(R.drawable.ic_default_avatar)
    builder.into(avatarImage)

    holder.containerView.findViewById<AppCompatTextView>(R.id.usernameText).text = item.nickname
  }

  override val layoutId: Int
    get() = R.layout.item_new_user
}
