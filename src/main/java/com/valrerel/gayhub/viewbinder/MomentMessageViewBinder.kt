/*
 * Renders one moment notification: the sender's avatar and nickname, an unread marker, a preview
 * of the moment and a caption chosen by message type. Click listeners are attached once per holder
 * and read viewHolder.item at click time, which the base binder refreshes on every bind. Clicking
 * the row or the avatar first marks the message read. That means a fire-and-forget API call,
 * replacing the item in the adapter list with a copy whose is_read is 1, and clearing the unread
 * icon. After that, the click opens either the moment or the sender's profile.
 */
package com.valrerel.gayhub.viewbinder

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.MomentMessage
import com.valrerel.gayhub.tool.formatSocialStyle

import de.hdodenhof.circleimageview.CircleImageView

import me.drakeet.floo.Floo

class MomentMessageViewBinder : InflateViewBinder<MomentMessage>() {
    override val layoutId = R.layout.item_moment_message

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): InflateViewHolder<MomentMessage> {
        val viewHolder = super.onCreateViewHolder(inflater, parent)

        fun read() {
            // The returned stream is subscribed with no handlers, so the result and any error are
            // ignored, and the local state below changes regardless.
            Repository.restApi.readMomentMessage(viewHolder.item.id)
                .subscribe()

            // Builds a new list with the read copy at this row, so the data stays read if the row
            // is rebound later.
            val items = adapterItems.toMutableList()
            items[viewHolder.adapterPosition] = viewHolder.item.copy(is_read = 1)
            adapter.items = items
            // Clears the unread icon on the visible row directly, so the view matches the updated
            // item straight away.
            viewHolder.containerView
                .findViewById<AppCompatTextView>(R.id.usernameText)
                .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        }

        viewHolder.itemView.setOnClickListener {
            // The message is marked read even when dmc_info is null and no navigation follows.
            read()
            viewHolder.item.dmc_info?.let { dmc ->
                Floo.navigation(viewHolder.itemView.context, Routes.moment(dmc.id.toString())).start()
            }
        }

        viewHolder.containerView
            .findViewById<CircleImageView>(R.id.avatarImage)
            .setOnClickListener {
                // Same as a row click, but navigation goes to the sender's profile by uid and only
                // happens when user_info is present.
                read()
                viewHolder.item.user_info?.let { userInfo ->
                    Floo.navigation(viewHolder.itemView.context, Routes.profile(userInfo.uid)).start()
                }
            }

        return viewHolder
    }

    override fun onBind(holder: InflateViewHolder<MomentMessage>, item: MomentMessage) {
        val avatarImage: ImageView = holder.containerView
            .findViewById<CircleImageView>(R.id.avatarImage)
        // A null user_info gives a null model, and the request still runs with the default avatar
        // placeholder.
        val avatarRequest: RequestBuilder<Drawable> = Glide.with(avatarImage).load(item.user_info?.header_url)
        avatarRequest.placeholder(R.drawable.ic_default_avatar)
        avatarRequest.into(avatarImage)

        holder.containerView
            .findViewById<AppCompatTextView>(R.id.usernameText).text = item.user_info?.nickname

        // Every branch sets all four compound drawables, so a recycled row never keeps the unread
        // icon from an earlier item.
        if (item.isRead) {
            holder.containerView
                .findViewById<AppCompatTextView>(R.id.usernameText)
                .setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    null, null)
        } else {
            // The unread drawable sits at the end of the nickname text.
            holder.containerView
                .findViewById<AppCompatTextView>(R.id.usernameText)
                .setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null, ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_message_unread), null)
        }

        // With dmc_info present, the preview shows either the first image or the moment's text,
        // never both. Without it, both are hidden.
        item.dmc_info?.let { dmcInfo ->
            val firstImage = item.firstImage

            holder.containerView
                .findViewById<AppCompatImageView>(R.id.firstImage)
                .apply {
                    visibility = (if (firstImage == null) {
                        // INVISIBLE rather than GONE keeps the image's space in the layout when
                        // the text is shown instead.
                        View.INVISIBLE
                    } else {
                        View.VISIBLE
                    })
                }

            holder.containerView
                .findViewById<AppCompatTextView>(R.id.momentContentText)
                .apply {
                    visibility =
                        if (firstImage == null) {
                            View.VISIBLE
                        } else {
                            // GONE lets the image take the preview slot alone.
                            View.GONE
                        }
                }

            if (firstImage == null) {
                holder.containerView
                    .findViewById<AppCompatTextView>(R.id.momentContentText).text =
                    dmcInfo.content
            } else {
                val firstImageView: ImageView = holder.containerView
                    .findViewById<AppCompatImageView>(R.id.firstImage)
                Glide.with(firstImageView).load(firstImage).into(firstImageView)
            }
        } ?: run {
            holder.containerView
                .findViewById<AppCompatImageView>(R.id.firstImage)
                .apply {
                    // Same hidden states as the text-only case, minus the text itself, so the row
                    // layout stays the same.
                    visibility = View.INVISIBLE
                }

            holder.containerView
                .findViewById<AppCompatTextView>(R.id.momentContentText)
                .apply {
                    visibility = View.GONE
                }
        }

        // Type 1 puts a fixed caption in the content line and only the time in the time line.
        // Types 2 and 3 put the comment's content in the content line and prefix the time with a
        // fixed caption. Any other type sets neither text.
        when (item.type) {
            1 -> {
                holder.containerView
                    .findViewById<AppCompatTextView>(R.id.messageContentText)
                    .text = "赞了你的动态"

                holder.containerView
                    .findViewById<AppCompatTextView>(R.id.messageTimeText)
                    .text = item.create_time?.formatSocialStyle()
            }
            2 -> {
                holder.containerView
                    .findViewById<AppCompatTextView>(R.id.messageContentText)
                    .text = item.comment?.content

                holder.containerView
                    .findViewById<AppCompatTextView>(R.id.messageTimeText)
                    .text = "评论了你的动态  ${item.create_time?.formatSocialStyle()}"
            }
            3 -> {

                holder.containerView
                    .findViewById<AppCompatTextView>(R.id.messageContentText)
                    .text = item.comment?.content

                holder.containerView
                    .findViewById<AppCompatTextView>(R.id.messageTimeText)
                    .text = "回复了你的评论  ${item.create_time?.formatSocialStyle()}"
            }
        }
    }
}
