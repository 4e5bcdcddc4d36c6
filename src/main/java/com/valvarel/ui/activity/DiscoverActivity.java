/*
 * Shows topic tabs loaded from the server, with one TopicFragment page per tag. mainCode sets up
 * the toolbar and pager and requests the tags. When they arrive, updateUI creates the fragments,
 * attaches the adapter and tab strip, and gives the first fragment its topic id. The inner adapter
 * reads the same tabs and fragments lists, so both must be filled before it is attached.
 */
package com.valvarel.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.ui.fragment.TopicFragment;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import java.util.ArrayList;
import java.util.List;

public class DiscoverActivity extends BaseActivity {
    public SmartTabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Each entry is a tag map: its "name" is the tab title and its "id" is the topic id.
     */
    List<EasyMap> tabs = new ArrayList<>();
    /**
     * Index-aligned with tabs, one fragment per tag.
     */
    List<TopicFragment> fragments = new ArrayList<>();

    private void requestTopicTags() {
        RequestSender.with(this).send(HostSet.FIND_TOPIC_TAGS, EasyMap.class, this, new Object[]{EasyMap.call()});
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.fragment_new_discover);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView view_title = (TextView) findViewById(R.id.toolbar_content);
        view_title.setText("发现");
        findViewById(R.id.toolbar_back).setOnClickListener(new BackClickListener(DiscoverActivity.this));
        tabLayout = (SmartTabLayout) findViewById(R.id.new_discover_tab);
        viewPager = (ViewPager) findViewById(R.id.new_discover_pager);
        viewPager.addOnPageChangeListener(new TopicPageChangeListener(this));
        requestTopicTags();
    }

    @Override
    public void updateUI(Object obj, int requestCode, int resultCode) {
        switch (resultCode) {
            case 1:
                if (requestCode == HostSet.FIND_TOPIC_TAGS.getCode()) {
                    // Replaces the tag list with the response's "list" entry.
                    tabs = ((EasyMap) obj).getList("list");
                    for (EasyMap map : tabs) {
                        // Fragments are created without a topic id; only the first one gets an id
                        // below.
                        fragments.add(new TopicFragment());
                    }
                    viewPager.setAdapter(new DiscoverPagerAdapter(getSupportFragmentManager()));
                    tabLayout.setViewPager(viewPager);
                    // A limit equal to the tab count keeps every page alive, so swiping back does
                    // not recreate a fragment.
                    viewPager.setOffscreenPageLimit(tabs.size());
                    // With an empty tag list no page is shown and no topic id is set.
                    if (tabs.size() > 0) {
                        viewPager.setCurrentItem(0);
                        fragments.get(0).setTopicId(tabs.get(0).getInt("id", 0));
                    }
                }
                break;
        }
    }

    public class DiscoverPagerAdapter extends FragmentPagerAdapter {
        public DiscoverPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            // The count follows tabs, so getItem relies on fragments having at least as many
            // entries.
            return tabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs.get(position).getString("name");
        }
    }
}
