/*
 * Lists member packages as selectable cards, keeping selection in each item's selected flag. A
 * click submits a new list with the clicked item selected and any old selection cleared, letting
 * the diff rebind the cards, then reports the package to onSelected.
 */
package com.valrerel.gayhub.ui.member

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.valrerel.gayhub.R
import com.valrerel.gayhub.data.entity.MemberPackage
import com.valrerel.gayhub.tool.diff.IdDiffCallback
import com.valrerel.gayhub.tool.format
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.item_member_package.view.*

class MemberPackageAdapter(private val onSelected: (MemberPackage) -> Unit)
    : ListAdapter<MemberPackage, MemberPackageAdapter.ViewHolder>(IdDiffCallback { it.id }) {

    // Gives the first item flagged selected, or null when none is.
    val selectedItem: MemberPackage? get() = currentList.find { it.selected }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_member_package, parent, false)
        return ViewHolder(view).apply {
            itemView.setOnClickListener {
                // The position is read at click time, so it matches the row's current place in the
                // list.
                val mp = getItem(adapterPosition)
                // Clicking the already selected package does nothing, so onSelected does not fire
                // again.
                if (mp.selected) return@setOnClickListener
                submitList(currentList.map {
                    when {
                        it == mp -> it.copy(selected = true)
                        it.selected -> it.copy(selected = false)
                        else -> it
                    }
                })
                onSelected(mp)
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        (holder.containerView.card as MaterialCardView).isSelected = item.selected
        holder.containerView.durationText.text = item.duration
        holder.containerView.priceText.text = SpannableStringBuilder().apply {
            // The 0.4 size covers only the currency sign appended before the price;
            // INCLUSIVE_EXCLUSIVE keeps text appended at the end outside the span.
            val large = RelativeSizeSpan(0.4f)
            val start = length
            append("￥")
            setSpan(large, start, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            append(item.price.format())
        }
    }

    class ViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer
}
