/*
 * Discovery screen with one pager page per topic tag under a tab strip. mainCode sets up the
 * toolbar, the back button and a page listener, then calls loadTags. On success, updateUI creates
 * one TopicFeedFragment per tag, attaches the adapter and tab layout, keeps every page alive, and
 * gives the first fragment its tag id. Other fragments get their id only when their page is
 * selected. tags and topicFragments are matched by index.
 */
package com.valvarel.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

public class DiscoverActivity extends BaseActivity {

    private List<EasyMap> tags = new ArrayList<>();
    /**
     * Filled in the same order as tags, so position n in one corresponds to position n in the
     * other.
     */
    private List<TopicFeedFragment> topicFragments = new ArrayList<>();

    private ViewPager viewPager;
    public SmartTabLayout tabLayout;

    private void loadTags(){
        RequestManager.getInstance(this).request(HostSet.FIND_TOPIC_TAGS,EasyMap.class,this,EasyMap.call());
    }

    @Override
    public void updateUI(Object obj,int requestCode,int flag){
        // A failed request changes nothing, and the pager stays without an adapter.
        if(flag == 1){
            if (requestCode == HostSet.FIND_TOPIC_TAGS.getCode()) {
                tags = ((EasyMap) obj).getList("list");
                for (EasyMap tag : tags) {
                    topicFragments.add(new TopicFeedFragment());
                }
                viewPager.setAdapter(new TagPagerAdapter(getSupportFragmentManager()));
                tabLayout.setViewPager(viewPager);
                // An offscreen limit equal to the tag count keeps every fragment alive once
                // created, so switching tabs does not recreate them.
                viewPager.setOffscreenPageLimit(tags.size());
                if(tags.size() > 0) {
                    viewPager.setCurrentItem(0);
                    // The first page's id is set directly here; every other page gets its id in
                    // onPageSelected.
                    topicFragments.get(0).setTopicId(tags.get(0).getInt("id",0));
                }
            }
        }
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_new_discover);
        Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(actionBar);
        ((TextView)findViewById(R.id.toolbar_content)).setText("发现");
        findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tabLayout = (SmartTabLayout) findViewById(R.id.new_discover_tab);
        viewPager = (ViewPager) findViewById(R.id.new_discover_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A tag without an "id" entry passes 0.
                topicFragments.get(position).setTopicId(tags.get(position).getInt("id",0));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        loadTags();
    }

    /**
     * Reads the outer tags and topicFragments lists directly, with page titles taken from each
     * tag's "name".
     */
    public class TagPagerAdapter extends FragmentPagerAdapter {

        public TagPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Fragment getItem(int position) {
            return topicFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tags.get(position).getString("name");
        }
    }
}
