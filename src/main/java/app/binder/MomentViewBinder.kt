/*
 * Binds a moment's author, time, text, images and counters to the item layout of a multi-type
 * list, and wires its taps to follow, like, share, chat and detail actions. onCreateViewHolder
 * runs once per holder to set padding, listeners and the nested image adapter, while onBind
 * refills the views for each moment. The click handlers read the holder's item when they fire, so
 * they act on whichever moment is bound at that time. With inProfile set, the follow button is
 * hidden and the follow and avatar listeners are never attached.
 */
package app.binder

import android.net.Uri
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.MultiTypeAdapter
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.LabelImage
import com.valrerel.gayhub.data.entity.Moment
import io.reactivex.android.schedulers.AndroidSchedulers
import kotlinx.android.synthetic.main.item_moment.*
import app.route.Routes
import app.network.Repository
import app.util.ActionDispatcher
import app.util.ApiResponseMapper
import app.util.FeatureAction
import app.util.IdleAction
import app.util.ShareAction
import app.util.ShareUtils
import app.util.SpaceItemDecoration
import app.util.formatSocialStyle
import app.util.ext.autoDispose
import app.util.ext.dp
import app.util.ext.gone
import app.util.ext.load
import app.util.ext.setPadding
import app.util.ext.subscribeOnSuccess
import app.util.ext.visible
import java.util.Date

/**
 * inProfile defaults to false; when true, the follow button and avatar tap are left out.
 */
class MomentViewBinder(
        private val inProfile: Boolean = false
) : InflateViewBinder<Moment>() {
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): InflateViewHolder<Moment> {
        return super.onCreateViewHolder(inflater, parent).apply {
            val padding = 10.dp
            itemView.setPadding(padding)
            followButton.visibility = if (inProfile) View.GONE else View.VISIBLE

            if (!inProfile) {
                followButton.setOnClickListener {
                    // The follow request is sent only when ActionDispatcher allows FeatureAction
                    // for this context.
                    if (!ActionDispatcher.canPerform(itemView.context, FeatureAction)) {
                        return@setOnClickListener
                    }
                    val uid = item.uid ?: return@setOnClickListener
                    // The second argument is true when the user is not yet followed, so each tap
                    // asks for the opposite of the current state.
                    Repository.restApi.setFollow(uid, item.user_info.is_follow != 1)
                            .i(ApiResponseMapper())
                            .observeOn(AndroidSchedulers.mainThread())
                            .autoDispose(itemView)
                            .subscribeOnSuccess {
                                // This reads is_follow as it was before the request, so a user who
                                // was followed (1) gets the unfollowed message.
                                if (item.user_info.is_follow == 1) {
                                    Toast.makeText(itemView.context, "已取消关注", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(itemView.context, "已关注", Toast.LENGTH_SHORT).show()
                                }
                            }

                }
            }

            if (!inProfile) {
                avatarImage.setOnClickListener {
                    val uid = item.uid ?: return@setOnClickListener
                    // Both the chat and detail navigations need a non-null id and do nothing
                    // without one.
                    n.a.a.f_2.a(itemView.context, Routes.buildChatUrl(uid))
                            .start()
                }
            }

            // images
            imagesRecyclerView.addItemDecoration(SpaceItemDecoration(padding))
            (imagesRecyclerView.layoutManager as GridLayoutManager).d(true)
            with(imagesRecyclerView) {
                val imgPadding = 4.dp
                // The nested adapter is created once per holder and reused by onBind, which only
                // swaps its items.
                adapter = MultiTypeAdapter().apply {
                    register(Uri::class.java, ImageItemBinder(imgPadding, {
                        // Both image binders pass the full uri list and the clicked element, so
                        // the viewer can start at any picture.
                        g.p.b.b.a(itemView.context, ArrayList(item.imageUris), it)
                    }))
                    register(LabelImage::class.java, LabelImageBinder {
                        g.p.b.b.a(itemView.context, ArrayList(item.imageUris), it)
                    })
                }
            }
            singleImage.setPadding(4.dp)
            singleImage.setOnClickListener {
                // The single image opens a one-element list; onBind shows this view only when
                // there is exactly one image.
                g.p.b.b.a(itemView.context, listOf(
                        item.imageUris.first()
                ))
            }
            likeButton.setOnClickListener {
                if (!ActionDispatcher.canPerform(itemView.context, IdleAction)) {
                    return@setOnClickListener
                }
                val did = item.did ?: return@setOnClickListener
                // is_dynamic_follow equal to 1 is the liked state that onBind shows as selected,
                // so a tap sends unfollow in that case and follow otherwise.
                if (item.is_dynamic_follow != 1) {
                    Repository.restApi.follow(did.toString())
                            .i(ApiResponseMapper())
                            .observeOn(AndroidSchedulers.mainThread())
                            .autoDispose(itemView)
                            .subscribe()
                } else {
                    Repository.restApi.unfollow(did.toString())
                            .i(ApiResponseMapper())
                            .observeOn(AndroidSchedulers.mainThread())
                            .autoDispose(itemView)
                            .subscribe()
                }
            }
            commentButton.setOnClickListener {
                val did = item.did ?: return@setOnClickListener
                n.a.a.f_2.a(itemView.context, Routes.buildMomentUrl(did.toString(), true))
                        .start()
            }
            shareButton.setOnClickListener {
                if (!ActionDispatcher.canPerform(itemView.context, ShareAction)) {
                    return@setOnClickListener
                }
                // The cast requires the item view to be inflated with an AppCompatActivity
                // context; any other context throws ClassCastException.
                ShareUtils.shareMoment(itemView.context as AppCompatActivity)
            }
            // Shared by the whole-item tap and the empty-area tap on the image grid below.
            fun openDetail() {
                val did = item.did ?: return
                n.a.a.f_2.a(itemView.context, Routes.buildMomentUrl(did.toString()))
                        .start()
            }
            itemView.setOnClickListener { openDetail() }
            // A tap on the image grid outside of any image opens the detail as well
            val recyclerView = imagesRecyclerView
            recyclerView.addOnItemTouchListener(
                    object : RecyclerView.OnItemTouchListener {
                        val gestureDetector = GestureDetector(recyclerView.context.applicationContext,
                                object : GestureDetector.SimpleOnGestureListener() {
                                    override fun onSingleTapUp(e: MotionEvent?): Boolean {
                                        // The detector runs before currentChild is updated, so on
                                        // the final up event this checks the child found under the
                                        // previous event, normally the down position.
                                        if (currentChild == null) {
                                            openDetail()
                                        }
                                        return true
                                    }
                                })

                        var currentChild: View? = null

                        override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
                            gestureDetector.onTouchEvent(event)
                            currentChild = recyclerView.findChildViewUnder(event.x, event.y)
                            // Returning false never claims the gesture, so image cells still get
                            // their own clicks.
                            return false
                        }

                        override fun onTouchEvent(rv: RecyclerView, event: MotionEvent) { }
                        override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) { }
                    })
        }
    }

    override val layoutId: Int
        get() = R.layout.item_moment

    override fun onBind(holder: InflateViewHolder<Moment>, item: Moment) {
        with(holder) {
            avatarImage.load(item.user_info.header_url) {
                b(R.drawable.ic_default_avatar)
            }
            usernameText.text = item.user_info.nickname
            // create_time is in seconds; for example 1700 becomes 1700000 ms, and the L suffix
            // keeps the product in Long.
            createTimeText.text = Date(item.create_time * 1000L).formatSocialStyle()
            contentText.text = item.content
            // No images hides both views, one image uses singleImage, and two or more use the
            // grid.
            if (item.imgs.isEmpty()) {
                singleImage.gone()
                imagesRecyclerView.gone()
            } else {
                val single = item.imgs.size == 1
                singleImage.visible(single)
                imagesRecyclerView.visible(!single)
                if (single) {
                    singleImage.load(item.imageUris.first())
                } else {
                    val adapter = imagesRecyclerView.adapter as MultiTypeAdapter
                    // With more than three images the grid shows the first two and a labelled
                    // third; for 7 images the label reads "+5". Three or fewer show every image.
                    adapter.items = if (item.imgs.size > 3) item.imageUris.subList(0, 2) + LabelImage(item.imageUris[2], "+${item.imgs.size - 2}") else item.imageUris
                    adapter.notifyDataSetChanged()
                }
            }
            likeButton.isSelected = item.is_dynamic_follow == 1
            // A missing like or comment count is shown as "0".
            likeButton.text = item.dynamic_follow_num?.toString() ?: "0"
            commentButton.text = item.comment_num?.toString() ?: "0"
            // The follow button state is refreshed on every bind, even in profile mode where it
            // stays hidden.
            followButton.setFollowed(item.user_info.is_follow == 1)
        }
    }
}
