/*
 * Forwards any click to the given PublishFragment's goToTagPicker, whichever view was clicked.
 */
package com.valvarel.kotlin.activities

import android.view.View
import com.valvarel.kotlin.fragment.PublishFragment

internal class PublishClickListener(private val fragment: PublishFragment): View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.goToTagPicker()
    }

}
