// Stand-in for jiguang IMUI's cn.jiguang.imui.commons.ImageLoader (IMUI library, not available here):
// how the message list (MsgListAdapter) loads avatars, images and video covers; the app implements it.
package cn.jiguang.imui.commons

import android.widget.ImageView

interface ImageLoader {
    fun loadAvatarImage(avatarImageView: ImageView, string: String?)

    fun loadImage(imageView: ImageView, string: String?)

    fun loadVideo(imageCover: ImageView, uri: String?)
}
