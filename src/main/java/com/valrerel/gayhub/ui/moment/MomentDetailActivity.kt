/*
 * Shows one moment, picked by the "id" query parameter of the launching URI, with its image pager,
 * author header, content, like and comment counts and comment list. loadMoment fetches the detail,
 * stores it in `moment` and fills the views, and it runs again on swipe-to-refresh or a
 * CommentEvent for this moment. LikeEvent and FollowEvent replace `moment` with an edited copy and
 * redraw only the matching button. The like and follow click handlers only send requests; their
 * views change when a matching event arrives or the detail reloads.
 */
package com.valrerel.gayhub.ui.moment

import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.material.appbar.AppBarLayout
import com.drakeet.multitype.MultiTypeAdapter
import com.rbrooks.indefinitepagerindicator.IndefinitePagerIndicator
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.data.entity.Comment
import com.valrerel.gayhub.data.entity.Moment
import com.valrerel.gayhub.event.CommentEvent
import com.valrerel.gayhub.event.FollowEvent
import com.valrerel.gayhub.event.LikeEvent
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.RxBus
import com.valrerel.gayhub.tool.diff.IdDiffCallback
import com.valrerel.gayhub.tool.diff.MultiTypeDiffAdapter
import androidx.core.view.setPadding
import com.valrerel.gayhub.tool.extension.subscribeBy
import com.valrerel.gayhub.tool.formatSocialStyle
import com.valrerel.gayhub.tool.ShareUtils
import com.valrerel.gayhub.tool.Actions
import com.valrerel.gayhub.tool.ShareAction
import com.valrerel.gayhub.tool.withLoading
import com.valrerel.gayhub.ui.common.BackableActivity
import com.valrerel.gayhub.widget.FollowButton
import com.uber.autodispose.android.lifecycle.autoDispose
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Date
import kotlin.math.abs
import kotlin.math.max

class MomentDetailActivity : BackableActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // checkNotNull throws IllegalStateException when the URI has no "id" parameter, so the screen
    // cannot open without one.
    momentId = checkNotNull(intent.data?.getQueryParameter("id"))
    // A missing "comment" parameter gives false, and the outer elvis also gives false when the
    // intent has no data.
    openCommentOnStart = intent.data?.getBooleanQueryParameter("comment", false) ?: false

    // These flags let the layout draw under the status bar while keeping insets stable.
    window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    setContentView(R.layout.activity_moment_detail)

    val swipeRefresh = findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
    swipeRefresh.setColorSchemeResources(R.color.colorSecondary)

    findViewById<AppBarLayout>(R.id.appbar).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
      val offset = abs(verticalOffset).toFloat()
      // The colored toolbar stays hidden for the first 70% of the collapse and fades in over the
      // last 30%; with totalScrollRange 200, offset 140 gives 0/60 = 0, offset 170 gives 30/60 =
      // 0.5 and offset 200 gives 60/60 = 1.
      findViewById<View>(R.id.momentToolbarColored).alpha = max(offset - findViewById<AppBarLayout>(R.id.appbar).totalScrollRange * 0.7f, 0f) / (findViewById<AppBarLayout>(R.id.appbar).totalScrollRange * 0.3f)
    })

    // Turns 10 dp into pixels with the system density, so a density of 3 gives 30 px of padding on
    // every side.
    findViewById<ConstraintLayout>(R.id.momentContentContainer).setPadding((10 * Resources.getSystem().displayMetrics.density).toInt())
    findViewById<LinearLayout>(R.id.fabContainer).setPadding((25 * Resources.getSystem().displayMetrics.density).toInt())

    findViewById<ViewPager2>(R.id.imagesPager).apply {
      // imagesAdapter and commentAdapter are property initializers, so they already exist when
      // onCreate runs.
      adapter = imagesAdapter
    }
    findViewById<RecyclerView>(R.id.commentRecyclerView).apply {
      adapter = commentAdapter
    }
    // Any reflection failure is caught and printed; the pager still works but the indicator is not
    // attached.
    try {
      // the pager indicator needs the RecyclerView that ViewPager2 keeps in a private field
      val field = ViewPager2::class.java.getDeclaredField("mRecyclerView")
      field.isAccessible = true
      val recyclerView = field.get(findViewById<ViewPager2>(R.id.imagesPager)) as RecyclerView
      findViewById<IndefinitePagerIndicator>(R.id.imagesPagerIndicator).attachToRecyclerView(recyclerView)
    } catch (e: Exception) {
      e.printStackTrace()
    }

    findViewById<ImageButton>(R.id.shareButton).setOnClickListener {
      // Sharing runs only when Actions.request returns true for ShareAction.
      if (Actions.request(this, ShareAction)) ShareUtils.shareMoment(this)
    }
    findViewById<ImageButton>(R.id.moreButton).setOnClickListener(MoreButtonClickListener(this))

    findViewById<FollowButton>(R.id.followButton).setOnClickListener {
      val currentMoment = moment

      // moment stays null until the first load succeeds, so taps before then do nothing.
      if (currentMoment != null) {
        val uid = currentMoment.user_info.uid
        // The second argument is true when the user does not follow the author yet, so the request
        // follows; otherwise it unfollows.
        Repository.restApi.follow(uid, currentMoment.user_info.is_follow != 1)
          .map(ApiResponseMapper())
          .withLoading(this)
          .observeOn(AndroidSchedulers.mainThread())
          .autoDispose(this, Lifecycle.Event.ON_DESTROY)
          .subscribeBy {
            // currentMoment is the snapshot taken at the click, so is_follow still holds the state
            // from before the request and picks the message for the change just made.
            if (currentMoment.user_info.is_follow == 1) {
              Toast.makeText(this, "已取消关注", Toast.LENGTH_SHORT).show()
            } else {
              Toast.makeText(this, "已关注", Toast.LENGTH_SHORT).show()
            }
          }
      }
    }

    findViewById<com.google.android.material.button.MaterialButton>(R.id.likeButton).setOnClickListener {
      val currentMoment = moment

      if (currentMoment != null) {
        // Chooses remove or add from the current like flag; the responses are not used, and the
        // button updates only through LikeEvent or a reload.
        if (currentMoment.is_dynamic_follow == 1) {
          Repository.restApi.del_follow_dmc(momentId)
            .map(ApiResponseMapper())
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribe()
        } else {
          Repository.restApi.follow_dmc(momentId, currentMoment.user_info.uid)
            .map(ApiResponseMapper())
            .observeOn(AndroidSchedulers.mainThread())
            .autoDispose(this, Lifecycle.Event.ON_DESTROY)
            .subscribe()
        }
      }
    }

    findViewById<com.google.android.material.button.MaterialButton>(R.id.commentButton).setOnClickListener {
      // commentedUid is the author's uid, or null if the moment has not loaded yet.
      CommentEditorDialog
        .newInstance(momentId, commentedUid = moment?.user_info?.uid)
        .show(supportFragmentManager, null)
    }

    findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).setOnRefreshListener {
      loadMoment()
    }

    RxBus.event<CommentEvent>()
      .filter { it.momentId == momentId }
      .observeOn(AndroidSchedulers.mainThread())
      .autoDispose(this, Lifecycle.Event.ON_DESTROY)
      .subscribe {
        loadMoment()
      }

    RxBus.event<LikeEvent>()
      .filter { it.momentId == momentId }
      .observeOn(AndroidSchedulers.mainThread())
      .autoDispose(this, Lifecycle.Event.ON_DESTROY)
      .subscribe {
        toggleLike(it.isLike)
      }

    // moment?.uid is null before the first load, so only events whose uid is also null pass then.
    RxBus.event<FollowEvent>()
      .filter { it.uid == moment?.uid }
      .observeOn(AndroidSchedulers.mainThread())
      .autoDispose(this, Lifecycle.Event.ON_DESTROY)
      .subscribe {
        toggleFollow(it.isFollow)
      }

    loadMoment()

    if (openCommentOnStart) {
      // Opens at once without waiting for the load, so no commentedUid is passed.
      CommentEditorDialog
        .newInstance(momentId)
        .show(supportFragmentManager, null)
    }
  }

  /**
   * Set first in onCreate; the request methods and the reply callback of commentAdapter read it.
   */
  private lateinit var momentId: String
  private var openCommentOnStart: Boolean = false
  /**
   * Holds the last loaded moment or a local copy edited by toggleLike or toggleFollow; null until
   * the first load succeeds.
   */
  var moment: Moment? = null
  private var loadMomentDisposable: Disposable? = null

  private fun loadMoment() {
    // Disposing the earlier request keeps a slower, older response from overwriting a newer one.
    loadMomentDisposable?.dispose()
    // The refresh spinner stops on both success and error, the error path through doOnError.
    loadMomentDisposable = Repository.restApi.dmc_detail(momentId)
      .map(ApiResponseMapper())
      .observeOn(AndroidSchedulers.mainThread())
      .doOnError { findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false }
      .autoDispose(this, Lifecycle.Event.ON_DESTROY)
      .subscribeBy {
        findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = false
        moment = it
        // A null img_url becomes Uri.EMPTY, so the pager keeps one page for each image entry.
        imagesAdapter.items = (it.imgs.map { if (it?.img_url != null) { Uri.parse(it.img_url) } else Uri.EMPTY })
        Glide
          .with(findViewById<CircleImageView>(R.id.avatarImage))
          .load(it.user_info.header_url)
          .placeholder(R.drawable.ic_default_avatar)
          .into(findViewById<CircleImageView>(R.id.avatarImage))
        findViewById<TextView>(R.id.usernameText).text = it.user_info.nickname
        // create_time is in seconds and Date takes milliseconds, so 1,600,000,000 becomes
        // 1,600,000,000,000.
        findViewById<TextView>(R.id.timeText).text = Date(it.create_time * 1000L)
          .formatSocialStyle()
        findViewById<FollowButton>(R.id.followButton).setFollowed(it.user_info.is_follow == 1)
        findViewById<TextView>(R.id.contentText).text = it.content
        findViewById<com.google.android.material.button.MaterialButton>(R.id.likeButton).isSelected = it.is_dynamic_follow == 1
        // A null count shows "0".
        findViewById<com.google.android.material.button.MaterialButton>(R.id.likeButton).text = it.dynamic_follow_num?.toString() ?: "0"
        findViewById<com.google.android.material.button.MaterialButton>(R.id.commentButton).text = it.comment_num?.toString() ?: "0"
        // When the response has no comments, the list already on screen is left unchanged.
        if(it.comments != null) {
          val comments = it.comments
          val diffCallback = IdDiffCallback { comment: Comment -> comment.comment_id }
          // Old and new lists are matched through IdDiffCallback keyed on comment_id, and the
          // computed changes are sent to commentAdapter as item-level notifications.
          DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = commentAdapter.items.size

            override fun getNewListSize(): Int = comments.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
              diffCallback.areItemsTheSame(commentAdapter.items[oldItemPosition] as Comment, comments[newItemPosition])

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
              diffCallback.areContentsTheSame(commentAdapter.items[oldItemPosition] as Comment, comments[newItemPosition])
          }).dispatchUpdatesTo(commentAdapter)
          commentAdapter.items = comments
        }
      }
  }

  private fun toggleLike(isLike: Boolean) {
    val currentMoment = moment

    if (currentMoment != null) {
      if (isLike) {
        // plus on a null count keeps it null, so the button then shows "0"; a count of 5 becomes
        // 6.
        moment = currentMoment.copy(is_dynamic_follow = 1, dynamic_follow_num = currentMoment.dynamic_follow_num?.plus(1))
      } else {
        // The same null rule applies here, and 5 becomes 4.
        moment = currentMoment.copy(is_dynamic_follow = 0, dynamic_follow_num = currentMoment.dynamic_follow_num?.minus(1))
      }
      findViewById<com.google.android.material.button.MaterialButton>(R.id.likeButton).isSelected = moment?.is_dynamic_follow == 1
      findViewById<com.google.android.material.button.MaterialButton>(R.id.likeButton).text = moment?.dynamic_follow_num?.toString() ?: "0"
    }
  }

  private fun toggleFollow(isFollow: Boolean) {
    val currentMoment = moment

    if (currentMoment != null) {
      // user_info is copied as well, so only is_follow changes and the other author fields stay
      // the same.
      moment = currentMoment.copy(user_info = currentMoment.user_info.copy(is_follow = if (isFollow) { 1 } else { 0 }))
      findViewById<FollowButton>(R.id.followButton).setFollowed(isFollow)
    }
  }

  /**
   * Page items are Uri values compared by their string form, so a changed URI counts as a new
   * item.
   */
  private val imagesAdapter = MultiTypeDiffAdapter().apply {
    register(Uri::class.java, ImageItemBinder(onUrlError = { url ->
      val currentMoment = moment

      if (currentMoment != null) {
        // reload the failed image with a cache-busting query
        items = (currentMoment.imgs.map {
          val uri = if (it.img_url != null) Uri.parse(it.img_url) else Uri.EMPTY
          // Only the failing URI gets "?t=" plus the current time in milliseconds, which gives it
          // a new string and new diff identity so it loads again; the other images keep their
          // plain URIs.
          if (uri == url) Uri.parse("${it.img_url}?t=${Date().time}") else uri
        })
      }
    }), IdDiffCallback { uri: Uri -> uri.toString() })
  }

  /**
   * Tapping reply on a comment opens the editor with that comment's id, nickname and uid.
   */
  private val commentAdapter = MultiTypeAdapter().apply {
    register(Comment::class.java, CommentViewBinder(onReply = { _, item ->
      CommentEditorDialog
        .newInstance(momentId, item.comment_id.toString(), item.nickname, item.uid)
        .show(supportFragmentManager, null)
    }))
  }
}
