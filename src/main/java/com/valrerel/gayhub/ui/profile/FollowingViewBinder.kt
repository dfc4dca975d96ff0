/*
 * Adapts the friend row for a list of followed users: a tap on the follow button always unfollows,
 * removes the row at once, and puts it back if the request fails. Layout, binding and the row tap
 * that opens a profile come from FriendViewBinder. Reading a row needs no server call here.
 */
package com.valrerel.gayhub.ui.profile

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.viewbinder.InflateViewHolder
import com.valrerel.gayhub.widget.FollowButton
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.rxkotlin.subscribeBy

class FollowingViewBinder: FriendViewBinder() {

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): InflateViewHolder<Friend> {
        // This runs after the parent's setup, so this listener replaces the inherited follow
        // toggle on the same button. The parent's row click listener stays in place.
        return super.onCreateViewHolder(inflater, parent).also { holder ->
            holder.containerView.findViewById<FollowButton>(R.id.followButton).setOnClickListener {
                // A second tap before the row animates away finds it already removed.
                val position = holder.adapterPosition
                if (position == RecyclerView.NO_POSITION) return@setOnClickListener
                val item = holder.item
                // Removes the first element equal to the tapped friend, and a data class compares
                // all its fields for equality. For example, with three rows a tap at position 1
                // leaves two rows and animates only that removal.
                adapter.items = adapterItems - item
                // When the last row goes, a full refresh runs instead of a removal animation.
                if (adapterItems.isEmpty()) {
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.notifyItemRemoved(position)
                }
                // The row is removed before the request is sent, and false asks the server to
                // unfollow. If the request fails, the index is clamped to the current size. For
                // example, removing position 2 of three rows and then failing puts the row back at
                // index 2, the end of the list.
                Repository.restApi.follow(item.uid, false)
                    .map(ApiResponseMapper())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(onError = {
                        // A failed unfollow puts the row back; the error still goes to the global handler.
                        val index = minOf(position, adapterItems.size)
                        adapter.items = adapterItems.toMutableList().apply { add(index, item) }
                        adapter.notifyItemInserted(index)
                        RxJavaPlugins.onError(it)
                    }) {
                        Toast.makeText(holder.itemView.context, "已取消关注", Toast.LENGTH_SHORT).show()
                    }
            }
        }
    }

    /**
     * Returns an already completed Completable, so the parent's row tap marks the row read only in
     * the adapter.
     */
    override fun read(id: String): Completable {
        return Completable.complete()
    }
}
