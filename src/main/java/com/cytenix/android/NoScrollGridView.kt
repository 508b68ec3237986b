package com.cytenix.android

import android.content.Context
import android.util.AttributeSet
import android.widget.GridView

/**
 * A GridView that takes the height of all its rows, for use inside a ScrollView.
 */
class NoScrollGridView(context: Context, attrs: AttributeSet?) : GridView(context, attrs) {
    constructor(context: Context) : this(context, null)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST))
    }
}
