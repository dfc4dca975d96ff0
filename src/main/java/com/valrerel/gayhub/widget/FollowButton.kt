/*
 * setFollowed changes the text, color and selected state together. init sets fixed padding and
 * text size and starts in the unfollowed look.
 */
package com.valrerel.gayhub.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.valrerel.gayhub.R

/**
 * The follow button of user rows and moments: "关注" or "已关注", selected when followed.
 */
class FollowButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        gravity = Gravity.CENTER
        val density = resources.displayMetrics.density
        // Padding is 12dp at the sides and 4dp at the top and bottom. For example, density 2.0
        // gives 24px and 8px.
        setPadding((12 * density).toInt(), (4 * density).toInt(), (12 * density).toInt(), (4 * density).toInt())
        textSize = 13f
        setFollowed(false)
    }

    fun setFollowed(followed: Boolean) {
        isSelected = followed
        text = if (followed) "已关注" else "关注"
        setTextColor(ContextCompat.getColor(context, if (followed) R.color.textSecondary else R.color.colorPrimary))
    }
}
