/*
 * RecyclerView holder that keeps its last bound item and exposes the inflated root as
 * containerView for view lookups.
 */
package com.valrerel.gayhub.viewbinder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.extensions.LayoutContainer

class InflateViewHolder<T : Any>(override val containerView: View) : RecyclerView.ViewHolder(containerView),
    LayoutContainer {
    /**
     * Set by InflateViewBinder.onBindViewHolder, so reading it before the first bind throws.
     */
    lateinit var item: T

    fun <V : View> findViewById(id: Int): V = containerView.findViewById(id)
}
