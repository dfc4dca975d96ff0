/*
 * Binds Comment items into list rows showing avatar, nickname, an optional colored reply-to
 * marker, relative time and content. Click listeners are attached once per holder and read the
 * holder's current item at click time. onBind refreshes every displayed field each time a row is
 * reused.
 */
package com.valrerel.gayhub.ui.moment

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.entity.Comment
import com.valrerel.gayhub.tool.formatSocialStyle
import com.valrerel.gayhub.viewbinder.InflateViewBinder
import com.valrerel.gayhub.viewbinder.InflateViewHolder

import de.hdodenhof.circleimageview.CircleImageView

import me.drakeet.floo.Floo

class CommentViewBinder(private val onReply: (position: Int, comment: Comment) -> Unit) :
  InflateViewBinder<Comment>() {

  override fun onCreateViewHolder(
    inflater: LayoutInflater, parent: ViewGroup
  ): InflateViewHolder<Comment> = super.onCreateViewHolder(inflater, parent).apply {
    containerView.findViewById<CircleImageView>(R.id.avatarImage)
      .setOnClickListener { Floo.navigation(itemView.context, Routes.profile(item.uid)).start() }

    // A tap anywhere on the row outside the avatar hands the current position and comment to
    // onReply.
    itemView.setOnClickListener {
      onReply(adapterPosition, item)
    }
  }

  override fun onBind(holder: InflateViewHolder<Comment>, item: Comment) = holder.run {

    Glide.with(containerView.findViewById<CircleImageView>(R.id.avatarImage))
      .load(item.header_url)
      .error(R.drawable.ic_default_avatar)
      .into(containerView.findViewById<CircleImageView>(R.id.avatarImage))

    // Setting text first clears any marker appended during an earlier bind of this recycled row.
    containerView.findViewById<TextView>(R.id.usernameText).text = item.nickname
    if (!item.re_nickname.isNullOrEmpty()) {
      val replyToText = SpannableStringBuilder()
      val replyToColor = ForegroundColorSpan(Color.parseColor("#6B7A8A"))
      // Arguments run left to right: start is 0 before the append and end is 2 after it, so only
      // the marker is colored, and the exclusive end leaves the appended re_nickname uncolored.
      replyToText.setSpan(
        replyToColor,
        replyToText.length,
        replyToText.append("回复").length,
        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
      )
      containerView.findViewById<TextView>(R.id.usernameText)
        .append(replyToText.append(item.re_nickname))
    }
    containerView.findViewById<TextView>(R.id.timeText).text =
      item.create_time?.formatSocialStyle()
    containerView.findViewById<TextView>(R.id.commentText).text = item.content
  }

  override val layoutId: Int
    get() = R.layout.item_comment
}
