/*
 * Measures the image view as a square of maxHeight until a drawable is set, and measures it
 * normally after that.
 */
package com.valrerel.gayhub.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

import cn.jiguang.imui.view.ShapeImageView

class MessageImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ShapeImageView(context, attrs, defStyleAttr) {

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Example: with maxHeight 200 and no drawable, the view measures exactly 200 by 200.
    if (drawable != null)
      super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    else
      super.onMeasure(
          View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.EXACTLY)
      )
  }

}
