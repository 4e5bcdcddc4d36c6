/*
 * Shows a single TopicFeedFragment for one category. mainCode titles the screen from the
 * "extra_name" extra and passes "extra_id" (or -1 when absent) as the fragment's "id" argument
 * before adding it to the container.
 */
package com.valvarel.ui.main;

import android.content.Intent;
import android.os.Bundle;

import com.valvarel.R;
import com.valvarel.ui.base.BaseActivity;

public class IndexActivityActivity extends BaseActivity{

    private TopicFeedFragment topicFragment;

    private int categoryId;

    @Override
    public void updateUI(Object obj,int requestCode,int flag){

    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        Intent intent = getIntent();
        setTitle(intent.getStringExtra("extra_name"));
        categoryId = intent.getIntExtra("extra_id",-1);
        setContentView(R.layout.activity_index_activity);
        topicFragment = new TopicFeedFragment();
        Bundle data = new Bundle();
        data.putInt("id",categoryId);
        // Arguments are attached before the commit, so the fragment can read them once it is
        // created.
        topicFragment.setArguments(data);
        getSupportFragmentManager().beginTransaction().add(R.id.fragment,topicFragment).show(topicFragment).commit();
    }

}
