/*
 * Binds Moment items to the item_moment row for a MultiType list. onCreateViewHolder wires every
 * click and touch handler once per holder, and onBind only fills views from the current item.
 * Handlers read holder.item when they fire, so a recycled holder acts on whatever Moment it was
 * last bound to. Follow and like clicks send REST calls that are mapped by ApiResponseMapper,
 * observed on the main thread and tied to the row's view through AutoDispose. Images show either
 * as one rounded ImageView or as a nested grid whose taps open a photo viewer, while taps
 * elsewhere open the moment detail route.
 */
package com.valrerel.gayhub.viewbinder

import android.content.res.Resources
import android.net.Uri
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.drakeet.multitype.MultiTypeAdapter
import com.google.android.material.button.MaterialButton
import com.valrerel.gayhub.GayHubApp
import com.valrerel.gayhub.R
import com.valrerel.gayhub.Routes
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.LabelImage
import com.valrerel.gayhub.data.entity.Moment
import com.valrerel.gayhub.tool.Actions
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.FollowAction
import com.valrerel.gayhub.tool.ItemSpacingDecoration
import com.valrerel.gayhub.tool.LikeAction
import com.valrerel.gayhub.tool.ShareAction
import com.valrerel.gayhub.tool.ShareUtils
import com.valrerel.gayhub.tool.extension.setRoundedRadius
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.tool.formatSocialStyle
import com.valrerel.gayhub.widget.FollowButton
import com.privifen.photoviewer.PhotoViewer
import com.uber.autodispose.AutoDispose
import com.uber.autodispose.android.ViewScopeProvider
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import me.drakeet.floo.Floo
import java.util.Date

// Converts a dp value to pixels using the system display metrics
private val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * inProfile is fixed for the binder's lifetime and is read only while creating holders, so it
 * decides once per holder whether the follow button is shown and whether follow and avatar clicks
 * are wired.
 */
class MomentViewBinder(
    private val inProfile: Boolean = false
) : InflateViewBinder<Moment>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): InflateViewHolder<Moment> {
        val holder = super.onCreateViewHolder(inflater, parent)
        // The dp helper truncates, so 10.dp at density 2.75 gives 27.5 and then 27 pixels.
        holder.itemView.setRoundedRadius(10.dp)
        holder.containerView.findViewById<FollowButton>(R.id.followButton).visibility =
            if (inProfile) View.GONE else View.VISIBLE
        // In profile mode no follow or avatar listener is set, so taps on the avatar fall through
        // to the item click.
        if (!inProfile) {
            holder.containerView.findViewById<FollowButton>(R.id.followButton).setOnClickListener {
                // When Actions.request returns false the click ends here without any request.
                if (!Actions.request(holder.itemView.context, FollowAction)) return@setOnClickListener
                // A null uid makes the click do nothing.
                holder.item.uid?.let {
                    // The second argument is true when the user is not currently followed
                    // (is_follow other than 1), so the call toggles the state; the subscription is
                    // disposed when itemView detaches.
                    Repository.restApi
                        .follow(it, holder.item.user_info.is_follow != 1 )
                        .map(ApiResponseMapper())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(ViewScopeProvider.from(holder.itemView)))
                        .subscribeBy(
                            onSuccess = { _ ->
                                if (holder.item.user_info.is_follow == 1) {
                                    // The message is chosen from is_follow as it stands when the
                                    // response arrives, and this handler does not change it.
                                    Toast.makeText(holder.itemView.context, "已取消关注", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(holder.itemView.context, "已关注", Toast.LENGTH_SHORT).show()
                                }
                            }
                        )
                }
            }
            holder.containerView.findViewById<CircleImageView>(R.id.avatarImage).setOnClickListener {
                holder.item.uid?.let { uid ->
                    Floo.navigation(holder.itemView.context, Routes.profile(uid))
                        .start()
                }
            }
        }

        // Decorations and the adapter are added once per holder; adding them in onBind would stack
        // another 10dp decoration on every rebind.
        holder.containerView.findViewById<RecyclerView>(R.id.imagesRecyclerView)
            .addItemDecoration(ItemSpacingDecoration(10.dp))
        (holder.containerView.findViewById<RecyclerView>(R.id.imagesRecyclerView)
            .layoutManager as GridLayoutManager)
            .recycleChildrenOnDetach = true
        holder.containerView.findViewById<RecyclerView>(R.id.imagesRecyclerView)
            .adapter = MultiTypeAdapter().apply {
                // Both registered binders open the viewer on a fresh copy of the bound item's
                // imageUris at the tapped index, so the viewer does not hold the item's own list.
                register(Uri::class, SquareImageViewBinder(4.dp, { clickIndex ->
                    PhotoViewer.open(holder.itemView.context, ArrayList((holder.item).imageUris), clickIndex)
                }))
                register(LabelImage::class, LabelImageViewBinder { clickIndex ->
                    PhotoViewer.open(holder.itemView.context, ArrayList((holder.item).imageUris), clickIndex)
                })
            }

        holder.containerView.findViewById<ImageView>(R.id.singleImage).setRoundedRadius(4.dp)
        holder.containerView.findViewById<ImageView>(R.id.singleImage).setOnClickListener {
            // This view is visible only for one-image moments, so first() is read from a list that
            // onBind has seen as non-empty.
            PhotoViewer.open(holder.itemView.context, arrayListOf((holder.item).imageUris.first()))
        }
        holder.containerView.findViewById<MaterialButton>(R.id.likeButton).setOnClickListener {
            if (!Actions.request(holder.itemView.context, LikeAction)) return@setOnClickListener
            // A null did makes the like click a no-op. The value of is_dynamic_follow picks the
            // call: other than 1 sends follow_dmc with the author's uid, and 1 sends
            // del_follow_dmc. Both results are subscribed with no handler.
            holder.item.did?.let { did ->
                // Not been liked, like it
                if (holder.item.is_dynamic_follow != 1) {
                    Repository.restApi.follow_dmc(did.toString(), holder.item.uid)
                        .map(ApiResponseMapper())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(ViewScopeProvider.from(holder.itemView)))
                        .subscribe()
                } else { // has been liked, remove it
                    Repository.restApi.del_follow_dmc(did.toString())
                        .map(ApiResponseMapper())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(AutoDispose.autoDisposable(ViewScopeProvider.from(holder.itemView)))
                        .subscribe()
                }
            }
        }
        holder.containerView.findViewById<MaterialButton>(R.id.commentButton).setOnClickListener {
            // needCheckVip is cleared here only when isMy() is false, whereas the share and item
            // clicks clear it unconditionally.
            if (!GayHubApp.instance.isMy()) {
                GayHubApp.instance.needCheckVip = false
            }
            // The second route argument true separates this entry from the plain detail route used
            // by item taps.
            holder.item.did?.let { did ->
                Floo.navigation(holder.itemView.context, Routes.moment(did.toString(), true))
                    .start()
            }
        }
        holder.containerView.findViewById<MaterialButton>(R.id.shareButton).setOnClickListener {
            GayHubApp.instance.needCheckVip = false
            if (!Actions.request(holder.itemView.context, ShareAction)) return@setOnClickListener
            // The row's context is cast to AppCompatActivity, so the list must be hosted in one or
            // this click throws.
            ShareUtils.shareMoment(holder.itemView.context as AppCompatActivity)
        }

        // Shared by the item click and the image grid's touch listener so both open the same
        // detail route.
        val openMomentDetail = {
            holder.item.did?.let { did ->
                Floo.navigation(holder.itemView.context, Routes.moment(did.toString()))
                    .start()
            }
        }

        holder.itemView.setOnClickListener {
            GayHubApp.instance.needCheckVip = false
            openMomentDetail()
        }

        // Lets a tap on the grid's empty space, outside any image cell, open the detail instead of
        // being swallowed by the nested RecyclerView.
        holder.containerView.findViewById<RecyclerView>(R.id.imagesRecyclerView).addOnItemTouchListener(object : RecyclerView.OnItemTouchListener, GestureDetector.SimpleOnGestureListener() {
            private val recyclerView = holder.containerView.findViewById<RecyclerView>(R.id.imagesRecyclerView)
            // The listener object serves as both the touch listener and the gesture callback, so
            // onSingleTapUp below is driven by the events fed in onInterceptTouchEvent.
            private val gestureDetector = GestureDetector(recyclerView.context.applicationContext, this)
            private var childView: View? = null

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // During ACTION_UP the detector runs before childView is refreshed, so childView
                // still holds the child found on the earlier down or move event; a tap that
                // started over an image leaves detail navigation to that image's own click.
                if (childView == null) openMomentDetail()
                return true
            }

            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
                gestureDetector.onTouchEvent(e)
                childView = recyclerView.findChildViewUnder(e.x, e.y)
                // Returning false never claims the gesture, so scrolling and image clicks still
                // reach the grid's children.
                return false
            }

            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}

            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        })

        return holder
    }

    override fun onBind(holder: InflateViewHolder<Moment>, item: Moment) {
        val avatarImage = holder.containerView.findViewById<CircleImageView>(R.id.avatarImage)
        Glide.with(avatarImage)
            .load(item.user_info.header_url)
            .error(R.drawable.ic_default_avatar)
            .into(avatarImage)
        holder.containerView.findViewById<TextView>(R.id.usernameText).text = item.user_info.nickname
        // create_time is in seconds and Date expects milliseconds, so 60 becomes 60000.
        holder.containerView.findViewById<TextView>(R.id.createTimeText).text = Date(item.create_time*1000L).formatSocialStyle()
        holder.containerView.findViewById<TextView>(R.id.contentText).text = item.content
        // Visibility is chosen from imgs, while the shown images come from imageUris.
        if (item.imgs.isEmpty()) {
            holder.containerView.findViewById<ImageView>(R.id.singleImage).visibility = View.GONE
            holder.containerView.findViewById<RecyclerView>(R.id.imagesRecyclerView).visibility = View.GONE
        } else {
            // Exactly one image uses the single ImageView; two or more use the grid.
            val isSingle = item.imgs.size == 1
            holder.containerView.findViewById<ImageView>(R.id.singleImage).visibility = if (isSingle) View.VISIBLE else View.GONE
            holder.containerView.findViewById<RecyclerView>(R.id.imagesRecyclerView).visibility = if (isSingle) View.GONE else View.VISIBLE
            if (isSingle) {
                val singleImage = holder.containerView.findViewById<ImageView>(R.id.singleImage)
                Glide.with(singleImage)
                    .load(item.imageUris.first())
                    .into(singleImage)
            } else {
                (holder.containerView.findViewById<RecyclerView>(R.id.imagesRecyclerView)
                    .adapter as MultiTypeAdapter).apply {
                        // The whole list is replaced and redrawn on each bind, because the adapter
                        // outlives the items it shows.
                        items = item.imageUris
                        notifyDataSetChanged()
                    }
            }
        }

        holder.containerView.findViewById<MaterialButton>(R.id.likeButton).apply {
            isSelected = item.is_dynamic_follow == 1
        }
        holder.containerView.findViewById<MaterialButton>(R.id.likeButton).apply {
            // A null count is shown as 0.
            text = item.dynamic_follow_num?.toString() ?: "0"
        }
        holder.containerView.findViewById<MaterialButton>(R.id.commentButton).apply {
            text = item.comment_num?.toString() ?: "0"
        }
        holder.containerView.findViewById<FollowButton>(R.id.followButton).apply {
            setFollowed(item.user_info.is_follow == 1)
        }
        holder.containerView.findViewById<TextView>(R.id.statusText).apply {
            // The status line is shown only on the user's own moments that have a non-null status
            // text; otherwise it is hidden even though its text is still assigned.
            visibility = if (item.isSelf() && item.statusText != null) {
                View.VISIBLE
            } else View.GONE
            text = item.statusText
        }
    }

    // The layout resource this binder supplies for its rows; every findViewById above expects
    // these ids in it.
    override val layoutId = R.layout.item_moment

}
