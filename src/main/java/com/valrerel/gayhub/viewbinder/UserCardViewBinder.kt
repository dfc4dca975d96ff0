/*
 * Binds a User into a rounded list card that can follow or unfollow the user and open the user's
 * profile. onCreateViewHolder sets up the listeners once per holder and reads holder.item when a
 * click happens, so each click acts on the user bound at that moment. onBind fills the card in one
 * of two ways, chosen by the app-wide isblurry flag and the VIP state: a masked variant that shows
 * age instead of nickname, or the full variant with follow-button text and icon. Avatars load
 * through the local load extension, which blurs images whenever isblurry is set.
 */
package com.valrerel.gayhub.viewbinder

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.java.utils.BlurTransformation
import com.valrerel.gayhub.tool.Actions
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.FollowAction
import com.valrerel.gayhub.tool.extension.setRoundedRadius
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.ViewScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers
import me.drakeet.floo.Floo

open class UserCardViewBinder : InflateViewBinder<User>() {
    override val layoutId: Int = R.layout.item_user_card

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): InflateViewHolder<User> {
        val holder = super.onCreateViewHolder(inflater, parent)
        // Radii are converted from dp using the system display density; at density 3.0 this gives
        // a 30px card radius and a 9px avatar radius.
        holder.itemView.setRoundedRadius((10 * Resources.getSystem().displayMetrics.density).toInt())
        val userAvatarImage: AppCompatImageView = holder.findViewById(R.id.userAvatarImage)
        userAvatarImage.setRoundedRadius((3 * Resources.getSystem().displayMetrics.density).toInt())

        holder.findViewById<AppCompatTextView>(R.id.followButton).setOnClickListener {
            val context = holder.itemView.context
            // The request is sent only when Actions.request allows the follow action for this
            // context; otherwise the click does nothing.
            if (Actions.request(context, FollowAction)) {
                with(holder.item) {
                    // The second argument is true when the user is not yet followed, so one button
                    // switches between follow and unfollow; the subscription is tied to the card
                    // view through AutoDispose and is disposed when that view is detached.
                    Repository.restApi.follow(uid, is_follow != 1)
                        .map(ApiResponseMapper())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(ViewScopeProvider.from(holder.itemView)))
                        .subscribeBy(onSuccess = {
                            if (is_follow != 1) {
                                // The toast is chosen from the same is_follow value that picked
                                // the request, read before the call; holder.item itself is not
                                // changed here.
                                Toast.makeText(context, "已关注", Toast.LENGTH_SHORT).show()

                            } else {
                                Toast.makeText(context, "已取消关注", Toast.LENGTH_SHORT).show()

                            }
                        })
                }
            }
        }

        //设置点按跳转事件
        holder.itemView.setOnClickListener {
            // Both branches open the same profile route; only the non-blurry branch first clears
            // needCheckVip on the app instance.
            if(GayHubApp.instance.isblurry){
                Floo.navigation(holder.itemView.context, Routes.profile(holder.item.uid)).start()
            }else{
                GayHubApp.instance.needCheckVip=false
                Floo.navigation(holder.itemView.context, Routes.profile(holder.item.uid)).start()
            }

        }
        return holder
    }

    @SuppressLint("SetTextI18n")
    override fun onBind(holder: InflateViewHolder<User>, item: User) {

        // The masked variant is used only when blurring is on and the user is not VIP. It shows
        // age in place of the nickname and leaves the follow button's text and icon as the layout
        // or an earlier bind of this holder left them.
        if(GayHubApp.instance.isblurry&&GayHubApp.instance.isNotVip()){
            val usernameText: AppCompatTextView = holder.findViewById(R.id.usernameText)
            usernameText.text = "${item.safeAge}岁"

            val userInfoText: AppCompatTextView = holder.findViewById(R.id.userInfoText)
            // INVISIBLE rather than GONE keeps the row's space, so the card keeps the same height
            // with or without tags.
            userInfoText.visibility = if (item.tags.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            userInfoText.text = item.tags.joinToString(",")

            val followButton: AppCompatTextView = holder.findViewById(R.id.followButton)
            followButton.isSelected = item.is_follow == 1

            val userAvatarImage: AppCompatImageView = holder.findViewById(R.id.userAvatarImage)
            userAvatarImage.load(item.header_url){
                placeholder(R.drawable.ic_default_avatar)
            }
        }else{

            val userAvatarImage: AppCompatImageView = holder.findViewById(R.id.userAvatarImage)
            userAvatarImage.load(item.header_url){
                placeholder(R.drawable.ic_default_avatar)
            }

            val usernameText: AppCompatTextView = holder.findViewById(R.id.usernameText)
            usernameText.text = item.nickname

            val userInfoText: AppCompatTextView = holder.findViewById(R.id.userInfoText)
            userInfoText.visibility = if (item.tags.isNotEmpty()) View.VISIBLE else View.INVISIBLE
            userInfoText.text = item.tags.joinToString(",")

            val followButton: AppCompatTextView = holder.findViewById(R.id.followButton)
            followButton.isSelected = item.is_follow == 1
            // A user who is not followed gets a plus icon beside the label; a followed user has
            // the icon removed so only the label shows.
            if (item.is_follow != 1) {
                val drawable = ContextCompat.getDrawable(holder.itemView.context, R.drawable.ic_add_white)!!
                // The icon's bounds are shifted right by 32dp, which is 64px at density 2.0.
                val offset = (32 * Resources.getSystem().displayMetrics.density).toInt()
                drawable.setBounds(offset, 0, drawable.intrinsicWidth + offset, drawable.intrinsicHeight)
                followButton.text = "关注"
                followButton.setCompoundDrawables(drawable, null, null, null)
            } else {
                followButton.text = "已关注"
                followButton.setCompoundDrawables(null, null, null, null)
            }
        }

    }

    /**
     * Starts a Glide load of source into this view. When isblurry is set, a BlurTransformation
     * with arguments 25 and 15 is applied first. The caller's option block, such as a placeholder,
     * then runs on the same builder, and into starts the request.
     */
    fun ImageView.load(source: Any?, option: RequestBuilder<Drawable>.() -> Unit = {}) {
        val requestBuilder = Glide.with(this).load(source)

        if(GayHubApp.instance.isblurry){
            val multiTransformation = BlurTransformation(context, 25, 15)
            requestBuilder.apply(RequestOptions.bitmapTransform(multiTransformation))
        }
        option(requestBuilder)
        requestBuilder.into(this)
    }
}
