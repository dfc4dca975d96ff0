/*
 * Gives each row's follow button an optimistic unfollow: the row leaves the adapter at once, then
 * follow(uid, false) is sent and its result is handled on the main thread. It uses the adapter and
 * adapterItems from FriendViewBinder. read behaves the same as in FollowerViewBinder.
 */
package app.profile.friend

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import com.valrerel.gayhub.R
import com.valrerel.gayhub.viewbinder.InflateViewHolder
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.tool.GlobalErrorHandler
import com.valrerel.gayhub.widget.FollowButton
import com.valrerel.gayhub.ui.profile.Friend
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

class FollowingViewBinder : FriendViewBinder() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): InflateViewHolder<Friend> {
        val holder = super.onCreateViewHolder(inflater, parent)
        // Unfollow: drop the item right away, then tell the server
        holder.containerView.findViewById<FollowButton>(R.id.followButton).setOnClickListener {
            // The row is removed locally before the request, so the list changes without waiting
            // for the server; a failed request puts it back where it was.
            val item = holder.item
            // Item and position are captured before the removal, so the error handler can restore
            // the same item at its former index.
            val position = holder.adapterPosition
            adapter.items = adapterItems - holder.item
            if(adapterItems.isEmpty()) adapter.notifyDataSetChanged()
            else adapter.notifyItemRemoved(holder.adapterPosition)
            // On error, the index is clamped with minOf(position, adapterItems.size), so if the
            // list has shrunk in the meantime the row goes at the end. For example, position 5
            // with 3 items left inserts at 3.
            Repository.restApi.follow(holder.item.uid, false)
                .map(ApiResponseMapper())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {
                    val index = minOf(position, adapterItems.size)
                    adapter.items = adapterItems.toMutableList().also { l -> l.add(index, item) }
                    adapter.notifyItemInserted(index)
                    GlobalErrorHandler.accept(it)
                }) {
                    // Reached only on success; the error path also forwards the error to
                    // GlobalErrorHandler.
                    Toast.makeText(holder.itemView.context, "已取消关注", Toast.LENGTH_SHORT).show()
                }
        }
        return holder
    }

    override fun read(id: String): Completable {
        return Repository.restApi.user_follow_read(id)
            .map(ApiResponseMapper())
            .ignoreElement()
    }
}
