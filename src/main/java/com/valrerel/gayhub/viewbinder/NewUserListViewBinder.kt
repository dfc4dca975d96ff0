/*
 * Shows a whole list of users as a single item whose view holds its own nested RecyclerView. Each
 * holder builds its inner MultiTypeDiffAdapter once. That adapter uses NewUserViewBinder for User
 * items, with a diff callback keyed on uid. Binding only hands the List<User> to that adapter.
 */
package com.valrerel.gayhub.viewbinder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.drakeet.multitype.ItemViewBinder
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.User
import com.valrerel.gayhub.tool.diff.IdDiffCallback
import com.valrerel.gayhub.tool.diff.MultiTypeDiffAdapter

class NewUserListViewBinder : ItemViewBinder<List<User>, NewUserListViewBinder.ViewHolder>() {

  override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
    return ViewHolder(inflater.inflate(R.layout.item_new_user_list, parent, false))
  }

  override fun onBindViewHolder(holder: ViewHolder, item: List<User>) {
    holder.adapter.items = item
  }

  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val newUserList: RecyclerView = itemView.findViewById(R.id.new_user_list)

    /**
     * Built once per holder, so when a holder is recycled its inner adapter is reused and only its
     * items change.
     */
    val adapter = MultiTypeDiffAdapter().apply {
      register(User::class.java, NewUserViewBinder(), IdDiffCallback(User::uid))
      newUserList.adapter = this
    }
  }
}
