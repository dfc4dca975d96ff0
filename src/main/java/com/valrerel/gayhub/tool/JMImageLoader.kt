/*
 * Implements the chat UI's ImageLoader by passing avatar, image and video-cover requests to Glide,
 * loading at the source's original size instead of the view's size. Each call returns without
 * loading when the view's Activity is already destroyed, because Glide rejects loads for a
 * destroyed Activity.
 */
package com.valrerel.gayhub.tool

import android.app.Activity
import android.widget.ImageView
import cn.jiguang.imui.commons.ImageLoader
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.Target

object  JMImageLoader : ImageLoader {

    override fun loadAvatarImage(avatarImageView: ImageView, url: String?) {
        avatarImageView.let {
            if (it.context is Activity && (it.context as Activity).isDestroyed) return
            // Avatars are cropped to a circle, while the other two loaders show the source
            // uncropped.
            Glide.with(it.context).load(url).override(Target.SIZE_ORIGINAL)
                    .circleCrop().into(it)
        }
    }

    override fun loadImage(imageView: ImageView, url: String?) {
        imageView.let {
            if (it.context is Activity && (it.context as Activity).isDestroyed) return
            Glide.with(it.context).load(url).override(Target.SIZE_ORIGINAL)
                    .into(it)
        }
    }

    override fun loadVideo(imageCover: ImageView, uri: String?) {
        imageCover.let {
            if (it.context is Activity && (it.context as Activity).isDestroyed) return
            Glide.with(it.context).load(uri).override(Target.SIZE_ORIGINAL).into(it)
        }
    }

}
