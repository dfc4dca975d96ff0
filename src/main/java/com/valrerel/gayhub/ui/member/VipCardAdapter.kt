/*
 * Shows membership packages as selectable cards, with selection stored in each item's selected
 * flag. A click posts the clicked adapter position on the default EventBus. Unless that card is
 * already selected, it then submits a copied list in which that package is selected and any
 * previously selected ones are cleared, and the diff rebinds the changed cards. getSelectedItem
 * reads the first selected entry back from currentList.
 */
package com.valrerel.gayhub.ui.member

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.MemberPackage
import com.valrerel.gayhub.java.MessageWrap
import com.valrerel.gayhub.tool.diff.IdDiffCallback
import com.valrerel.gayhub.tool.format
import kotlinx.android.extensions.LayoutContainer
import org.greenrobot.eventbus.EventBus

/**
 * Each package's id is passed to IdDiffCallback, which keys the diff.
 */
class VipCardAdapter : ListAdapter<MemberPackage, VipCardAdapter.ViewHolder>(
    IdDiffCallback { it.id }
) {

    // Returns the first selected package in list order, or null when the list is empty or nothing
    // is selected.
    fun getSelectedItem(): MemberPackage? {
        currentList.forEach {
            if (it.selected) {
                return it
            }
        }
        return null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_member_dialog_package, parent, false)

        val holder = ViewHolder(view)
        holder.itemView.setOnClickListener {
            EventBus.getDefault().post(
                MessageWrap.getInstance(
                    "${holder.adapterPosition}"
                )
            )

            // The item is looked up when the click fires, not captured at creation, because a
            // holder is rebound to different positions as the list scrolls.
            val mp = getItem(holder.adapterPosition)

            if (mp.selected) {
                // 已经是选中的不用管
            } else {
                // 找到前一个
                submitList(currentList.map {
                    // MemberPackage is a data class, so this is structural equality; a second
                    // entry equal in every field would be selected too.
                    if (it == mp) {
                        // New copies are made instead of mutating in place, so the old and new
                        // lists differ and ListAdapter's diff detects the change; mutating the
                        // shared objects would leave nothing for the diff to find.
                        it.copy(selected = true)
                    } else {
                        if (it.selected) {
                            it.copy(selected = false)
                        } else {
                            // Items whose flag does not change keep their reference, so only the
                            // old and new selection are rebound.
                            it
                        }
                    }
                })
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // The container and duration text carry the item's selected state on their views.
        holder.containerView.findViewById<ConstraintLayout>(R.id.container).isSelected = item.selected
        holder.containerView.findViewById<AppCompatTextView>(R.id.durationText).isSelected = item.selected
        holder.containerView.findViewById<AppCompatTextView>(R.id.durationText).text = item.duration
        holder.containerView.findViewById<AppCompatTextView>(R.id.perMonthPriceText).text = "仅${item.perMonthPrice.format()}元/月"
        holder.containerView.findViewById<AppCompatTextView>(R.id.priceText).text = "￥${item.price}"
        // The icon is made visible only for the card at index 2, the third in the list.
        if (position == 2) {
            holder.containerView.findViewById<AppCompatImageView>(R.id.the_cheapest_icon).visibility = View.VISIBLE
        }
        holder.containerView.findViewById<AppCompatTextView>(R.id.topText).text = item.topText
    }

    class ViewHolder(
        override val containerView: View
    ) : RecyclerView.ViewHolder(containerView), LayoutContainer
}
