/*
 * Reuses the full user card, including its listeners and binding, but with a lighter layout and
 * square avatar corners.
 */
package com.valrerel.gayhub.viewbinder

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.tool.extension.setRoundedRadius

class UserLiteCardViewBinder : UserCardViewBinder() {

    override val layoutId: Int = R.layout.item_user_card_lite

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): InflateViewHolder<User> {
        val holder = super.onCreateViewHolder(inflater, parent)
        val userAvatarImage: AppCompatImageView = holder.findViewById(R.id.userAvatarImage)
        // This must run after super.onCreateViewHolder, which set a 3dp avatar radius; setting 0
        // here overrides it.
        userAvatarImage.setRoundedRadius(0)
        return holder
    }
}
