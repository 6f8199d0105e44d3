/*
 * NestedScrollView that stores a height from a dimension resource at construction; measuring is
 * passed straight to NestedScrollView.
 */
package com.gartanix.mswhiteboardsdk.view

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView
import com.gartanix.mswhiteboardsdk.R

class MaxHeightNestedScrollView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr) {

    private var maxHeight = -1

    init {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.MaxHeightNestedScrollView)
        // The value comes from the dimension resource, not from the styled attributes obtained
        // above.
        maxHeight = context.resources.getDimension(R.dimen.xm900).toInt()
        ta.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
