/*
 * Context and Activity extensions for converting dp to pixels and for typed view lookup.
 */
package com.valvarel.kotlin.util

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.View

/**
 * A null dip counts as 0, and the pixel result is truncated toward zero.
 */
fun Context.dpToPx(dip: Int?): Int {
    var dp = dip ?: 0
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
            resources.displayMetrics).toInt()

}

@Suppress("UNCHECKED_CAST")
fun <T : View> Activity.findView(viewId: Int): T {
    return this.findViewById<View>(viewId) as T
}
