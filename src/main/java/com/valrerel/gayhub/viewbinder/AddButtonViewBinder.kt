/*
 * Binds the AddButton marker into the item_add_button layout. The item carries no data, so all
 * setup happens once per created holder and onBind does nothing. Each click passes the clicked
 * view to the onClick callback.
 */
package com.valrerel.gayhub.viewbinder

import android.content.res.Resources
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.valrerel.gayhub.R
import com.valrerel.gayhub.tool.extension.setRoundedRadius

class AddButtonViewBinder(private val onClick: ((View) -> Unit)) : InflateViewBinder<AddButton>() {

    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup): InflateViewHolder<AddButton> {
        val vh = super.onCreateViewHolder(inflater, parent)

        // Converts 4 dp to pixels with the system display density and truncates, so density 2.75
        // gives 11 px.
        val radius = (4 * Resources.getSystem().displayMetrics.density).toInt()
        vh.itemView.setRoundedRadius(radius)
        vh.itemView.setOnClickListener {
            onClick(it)
        }

        return vh
    }

    override val layoutId: Int
        get() = R.layout.item_add_button

    override fun onBind(holder: InflateViewHolder<AddButton>, item: AddButton) {
    }
}
