/*
 * Loads avatars, images and video covers into ImageViews with Glide for the imui ImageLoader
 * interface. A null URL or URI is replaced with an empty string before loading.
 */
package app.util

import android.graphics.drawable.Drawable
import android.widget.ImageView
import cn.jiguang.imui.commons.ImageLoader
import com.bumptech.glide.Glide

object GlideImuiImageLoader: ImageLoader {
    override fun loadAvatarImage(avatarImageView: ImageView, url: String?) {
        // Avatars differ from the other two loads only by the extra d() call applied to the
        // request.
        Glide.with(avatarImageView)
                .load(url ?: "")
                .apply { d() }
                .into(avatarImageView)
    }

    override fun loadImage(imageView: ImageView, url: String?) {
        Glide.with(imageView)
                .load(url ?: "")
                .into(imageView)
    }

    override fun loadVideo(imageCover: ImageView, uri: String?) {
        Glide.with(imageCover)
                .load(uri ?: "")
                .into(imageCover)
    }
}
