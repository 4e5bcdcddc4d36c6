/*
 * Tag-picking screen: it reads the passed-in tags, requests tag lists from the server, and when
 * updateUI gets the TagListResult it fills a category view and a hot view. Only hot tags can be
 * toggled, and their ids collect in selectedIds. That list starts with the ids of passed-in tags
 * found in the hot list and goes back to the caller when the right-hand text is tapped. mainCode
 * must fill initialTags before the response arrives.
 */
package com.valvarel.kotlin.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.valvarel.R
import com.valvarel.model.Tag
import com.valvarel.model.result.TagListResult
import com.valvarel.ui.base.BaseActivity
import com.valvarel.util.base.EasyMap
import com.valvarel.util.network.HostSet
import com.valvarel.util.network.RequestManager
import com.valvarel.view.CustomTagView

class TagActivity : BaseActivity() {
    val cTag: CustomTagView by lazy {
        findViewById<View>(R.id.tag_category) as CustomTagView
    }

    val hTag: CustomTagView by lazy {
        findViewById<View>(R.id.tag_hot) as CustomTagView
    }

    private val categoryTags:ArrayList<Tag> = arrayListOf()

    val otherTags: ArrayList<Tag> = arrayListOf()

    /**
     * Ids of selected hot tags, returned under the "tags" extra.
     */
    val selectedIds: ArrayList<Int> = arrayListOf()

    private val initialTags: ArrayList<Tag> = arrayListOf()

    val t1: TextView by lazy {
        findViewById<View>(R.id.t1) as TextView
    }

    val t2: TextView by lazy {
        findViewById<View>(R.id.t2) as TextView
    }


    override fun mainCode(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_tag)
        setTitle("选择标签")
        val rightText = setRightText("发布")
        rightText.setTextColor(rightText.getResources().getColor(R.color.text_red))
        rightText.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                // Returns RESULT_OK with whatever ids are selected at the moment of the tap, even
                // none.
                setResult(Activity.RESULT_OK,Intent().putIntegerArrayListExtra("tags",selectedIds))
                finish()
            }

        })
        // A missing "data" extra gives null, which fails this non-null cast.
        val tags = intent.getSerializableExtra("data") as List<Tag>
        initialTags.addAll(tags)
        val ids = intent.getIntegerArrayListExtra("ids")
        // The response comes back through updateUI with HostSet.FIND_MARKS.code.
        RequestManager.get(this).request(HostSet.FIND_MARKS, TagListResult::class.java,this,
                EasyMap().chainPut("ids",ids))
        hTag.setOnTagClickListener (object: CustomTagView.OnTagClickListener{
            override fun onTagClick(view: View, position: Int) {
                // Position indexes otherTags, whose order matches the strings given to hTag.
                view.isSelected = !view.isSelected
                val tag = otherTags[position]
                val id = tag.id
                if (view.isSelected)selectedIds.add(id)else selectedIds.remove(id)
            }

        })
    }

    override fun updateUI(result: Any?, code: Int, extra: Int) {
        // Other request codes are ignored, and the loading view stays up until this one arrives.
        if (code == HostSet.FIND_MARKS.code) {
            findViewById<View>(R.id.content)?.visibility = View.VISIBLE
            findViewById<View>(R.id.loading)?.visibility = View.GONE
            if (result is TagListResult) {
                val tagList = result.tagList
                // types 1 and 2 go to the category list, type 3 to the hot list
                for (tag in tagList) {
                    // Tags whose type falls outside 1..3 are dropped.
                    when(tag.type){
                        in 1..2->categoryTags.addAll(tag.tagList)
                        3-> otherTags.addAll(tag.tagList)
                    }
                }

                // Each header is hidden when its list is empty.
                if (categoryTags.isEmpty()){
                    t1.visibility = View.GONE
                }
                if (otherTags.isEmpty()){
                    t2.visibility = View.GONE
                }

                val categoryStrings = ArrayList<String>()
                for(tag in categoryTags){
                     categoryStrings += tag.name
                }
                cTag.setTags(categoryStrings)

                val otherStrings = ArrayList<String>()
                for(tag in otherTags){
                    otherStrings += tag.name
                }
                hTag.setTagBackground(R.drawable.bg_tag_text)
                // preselect the hot tags that were passed in
                val indexs = ArrayList<Int>()
                var i = 0
                // i tracks the otherTags index. For example, otherTags [A id 5, B id 7] with
                // initialTags [B] gives indexs [1] and adds 7 to selectedIds.
                for(tag in otherTags){
                    for(t in initialTags){
                        if (t.id == tag.id) {
                            indexs.add(i)
                            selectedIds.add(tag.id)
                        }
                    }
                    i++
                }
                // Indexes are set before setTags, so they refer to positions in otherStrings.
                hTag.selectedIndexes = indexs
                hTag.setTags(otherStrings)

            }
        }
    }
}
