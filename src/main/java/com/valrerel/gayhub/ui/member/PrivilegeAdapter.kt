/*
 * Binds each privilege to a row with its name and an icon loaded by Glide from its image URL.
 * Items are diffed by name, so two privileges with the same name count as the same item.
 */
package com.valrerel.gayhub.ui.member

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.Privilege
import com.valrerel.gayhub.tool.diff.IdDiffCallback
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.extensions.LayoutContainer

class PrivilegeAdapter: ListAdapter<Privilege, PrivilegeAdapter.ViewHolder>(IdDiffCallback { it.name }) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_privilege, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        holder.containerView.findViewById<TextView>(R.id.privilegeNameText).text = item.name
        // The circular view is held as a plain ImageView, the type Glide's into takes.
        val icon: ImageView = holder.containerView.findViewById<CircleImageView>(R.id.privilegeIcon)
        // Glide.with(icon) ties the load to the view's lifecycle, and into cancels any earlier
        // load on this recycled view.
        val request: RequestBuilder<Drawable> = Glide.with(icon).load(item.imageUrl ?: "")
        request.into(icon)
    }

    class ViewHolder(override val containerView: View): RecyclerView.ViewHolder(containerView), LayoutContainer
}
