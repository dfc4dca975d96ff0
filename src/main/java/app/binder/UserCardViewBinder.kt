/*
 * Binds a User into a rounded card and wires its controls. onCreateViewHolder attaches listeners
 * once per holder, and each listener reads the holder's item when clicked. onBind fills the
 * avatar, name, info line, counts and follow state. Close forwards the view to the constructor
 * callback, follow sends a request through Repository.restApi, and the chat button and the card
 * build chat URLs through Routes.
 */
package app.binder

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import app.AppResources.DialogViewIds
import app.route.Routes
import app.network.Repository
import app.util.ActionDispatcher
import app.util.ApiResponseMapper
import app.util.FeatureAction
import com.valrerel.gayhub.tool.extension.setRoundedRadius
import app.util.ext.subscribeBy
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.widget.FollowButton
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.ViewScopeProvider
import io.reactivex.android.schedulers.AndroidSchedulers

class UserCardViewBinder(private val onClickClose: (view: View) -> Unit) : ItemViewBinder<User>() {

	override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): BindingViewHolder<User> {
		return super.onCreateViewHolder(inflater, parent).apply {
			// Converts 10 dp to pixels with the system display density, so a density of 3.0 gives
			// a 30 px radius.
			itemView.setRoundedRadius((Resources.getSystem().displayMetrics.density * 10).toInt())
			containerView.findViewById<ImageButton>(DialogViewIds.closeButton).setOnClickListener(onClickClose)
			containerView.findViewById<FollowButton>(DialogViewIds.followButton)
				.setOnClickListener(object : View.OnClickListener {
					override fun onClick(v: View?) {
						// Sends no request when ActionDispatcher.canPerform returns false for
						// FeatureAction.
						if (!ActionDispatcher.canPerform(itemView.context, FeatureAction)) {
							return
						}
						val uid = item.uid
						// The flag is true when is_follow is anything but 1, including null; the
						// result is observed on the main thread and disposed with the item view.
						Repository.restApi.follow(uid, item.is_follow != 1)
							.i(ApiResponseMapper())
							.observeOn(AndroidSchedulers.mainThread())
							.`as`(AutoDispose.autoDisposable(ViewScopeProvider.from(this@apply.itemView)))
							.subscribeBy {
								val context = itemView.context
								if (item.is_follow != 1) {
									Toast.makeText(context, "已关注", Toast.LENGTH_SHORT).show()
								} else {
									Toast.makeText(context, "已取消关注", Toast.LENGTH_SHORT).show()
								}
							}
					}
				})
			containerView.findViewById<MaterialButton>(DialogViewIds.chatFab)
				.setOnClickListener(object : View.OnClickListener {
					override fun onClick(v: View?) {
						// Does nothing when availableImInfo is null; a null im_id then throws
						// NullPointerException.
						item.availableImInfo?.let { imInfo ->
							val context = itemView.context
							val imId = imInfo.im_id!!
							n.a.a.f_2.a(context, Routes.instance.buildChatUrl(imId, imInfo.jpush_appkey)).start()
						}
					}
				})

			itemView.setOnClickListener(object : View.OnClickListener {
				override fun onClick(v: View?) {
					// Unlike the chat button, builds the chat URL from uid alone.
					n.a.a.f_2.a(
						itemView.context,
						Routes.instance.buildChatUrl(item.uid)
					).start()
				}
			})
		}
	}

	override fun onBind(holder: BindingViewHolder<User>, item: User) {
		val userAvatarImage = holder.containerView.findViewById<ImageView>(DialogViewIds.userAvatarImage)
		// The cast to Any? selects Glide's load overload that takes an object.
		Glide.with(userAvatarImage)
			.load(item.header_url as Any?)
			.also { it.b(R.drawable.ic_default_avatar) }
			.into(userAvatarImage)
		holder.containerView.findViewById<TextView>(DialogViewIds.usernameText).text = item.nickname
		holder.containerView.findViewById<TextView>(DialogViewIds.userInfoText).text =
			"${item.age ?: 0}岁  ${item.abode}  ${item.constellation}"
		holder.containerView.findViewById<TextView>(DialogViewIds.commentCountText).text = "${item.comment_num ?: 0}"
		holder.containerView.findViewById<TextView>(DialogViewIds.followersCountText).text = "${item.follow_num ?: 0}"
		// Only an is_follow of exactly 1 shows followed; 0, null or any other value does not.
		holder.containerView.findViewById<FollowButton>(DialogViewIds.followButton).setFollowed(item.is_follow == 1)
	}

	override val layoutId: Int
		get() = R.layout.item_user_card


}
