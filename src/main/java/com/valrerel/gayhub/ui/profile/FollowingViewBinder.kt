package com.valrerel.gayhub.ui.profile

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.Repository
import com.valrerel.gayhub.tool.ApiResponseMapper
import com.valrerel.gayhub.viewbinder.InflateViewHolder
import com.valrerel.gayhub.widget.FollowButton
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy

class FollowingViewBinder: FriendViewBinder() {

    override fun onCreateViewHolder(
        inflater: LayoutInflater,
        parent: ViewGroup
    ): InflateViewHolder<Friend> {
        return super.onCreateViewHolder(inflater, parent).also { holder ->
            holder.containerView.findViewById<FollowButton>(R.id.followButton).setOnClickListener {
                adapter.items = adapterItems - holder.item
                if (adapterItems.isEmpty()) {
                    adapter.notifyDataSetChanged()
                } else {
                    adapter.notifyItemRemoved(holder.adapterPosition)
                }
                Repository.restApi.follow(holder.item.uid, false)
                    .map(ApiResponseMapper())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy {
                        Toast.makeText(holder.itemView.context, "已取消关注", Toast.LENGTH_SHORT).show()
                    }
            }
        }
    }

    override fun read(id: String): Completable {
        return Completable.complete()
    }
}
