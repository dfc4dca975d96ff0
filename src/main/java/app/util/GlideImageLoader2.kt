package app.util

import android.graphics.drawable.Drawable
import android.widget.ImageView
import cn.jiguang.imui.commons.ImageLoader
import com.bumptech.glide.Glide

object GlideImageLoader2: ImageLoader {
    override fun loadAvatarImage(avatarImageView: ImageView, string: String?) {
        // Glide.with(view) ties the request to the lifecycle of the view's host. A null source is
        // replaced before load() is called.
        Glide.with(avatarImageView)
                .load(string ?: "")
                .apply { d() }
                .into(avatarImageView)
    }

    override fun loadImage(imageView: ImageView, string: String?) {
        Glide.with(imageView)
                .load(string ?: "")
                .into(imageView)
    }

    override fun loadVideo(imageCover: ImageView, uri: String?) {
        Glide.with(imageCover)
                .load(uri ?: "")
                .into(imageCover)
    }
}
