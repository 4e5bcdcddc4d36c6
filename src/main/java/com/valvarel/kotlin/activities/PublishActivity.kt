/*
 * Hosts a PublishFragment in the fragment container and adds a red right-side text, whose click
 * goes through PublishClickListener to open the fragment's tag picker.
 */
package com.valvarel.kotlin.activities

import android.os.Bundle
import com.valvarel.R
import com.valvarel.kotlin.fragment.PublishFragment
import com.valvarel.ui.base.BaseActivity

class PublishActivity : BaseActivity() {


    override fun mainCode(paramBundle: Bundle?) {
        setContentView(R.layout.view_fragment)
        val fragment = PublishFragment()
        setTitle("晒单发布")
        val tmp =  setRightText("下一步")
        tmp.setTextColor(tmp.resources.getColor(R.color.text_red))
        // The listener holds this same fragment instance, so it must be the one committed below.
        tmp.setOnClickListener(PublishClickListener(fragment))
        supportFragmentManager.beginTransaction().replace(R.id.fragment, fragment).commit()
    }

    override fun updateUI(data: Any?, status: Int, paramsInt: Int) {

    }
}
