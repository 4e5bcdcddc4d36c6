/*
 * Builds the home entry screen: a search bar whose hint comes from the app config, buttons for
 * subscriptions and categories, and a pager with a single tab that hosts HomeFragment2. For a
 * logged-in user it asks SUBSCRIBE_MESSAGE whether there is news, and updateUI shows or hides a
 * dot on the subscribe button from the reply. The same check runs again whenever an
 * EventUpdateMainActivityUI event arrives on the EventBus. The fragment registers for events in
 * onCreate and unregisters in onDestroy. Selecting a page sends a tracking request only when
 * tagPages holds an entry for that position.
 */
package com.valvarel.ui.main;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.kotlin.activities.CategoryActivity;
import com.valvarel.kotlin.activities.SearchActivity;
import com.valvarel.model.event.EventUpdateMainActivityUI;
import com.valvarel.model.result.FindTagPagesResult;
import com.valvarel.ui.base.BaseFragment;
import com.valvarel.ui.mine.SubscribeActivity;
import com.valvarel.util.AppConfig;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.LoginPromptPopup;
import com.ogaclejapan.smarttablayout.SmartTabLayout;

import de.greenrobot.event.EventBus;

/**
 * 首页 - 入口
 *
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener {

    private SmartTabLayout tabLayout;
    private ViewPager viewPager;
    private ImageView subscribeDot;
    private LinearLayout defaultLayout;
    private FindTagPagesResult tagPages;
    public View loadingView;
    public View errorView;
    public View reloadView;

    /**
     * Installs a one-tab adapter, with one title and one empty tag, and then runs the first
     * subscribe-message check.
     */
    private void setupPager() {
        viewPager.setAdapter(new TabPagerAdapter(getChildFragmentManager(), new String[]{"精选"}, new String[]{""}));
        loadSubscribeMessage();
    }

    private void loadSubscribeMessage() {
        // Skipped entirely when no user is logged in, so the dot keeps whatever state it last had.
        if (getUser() != null) {
            EasyMap params = new EasyMap();
            String lastTime = SharedPrefs.getSubscribeMessage(getActivity());
            // The stored last time is sent only when one exists; otherwise the request goes out
            // with no parameters.
            if (!TextUtils.isEmpty(lastTime)) {
                params.put("last_time", lastTime);
            }
            RequestManager.getInstance(getActivity()).request(HostSet.SUBSCRIBE_MESSAGE, EasyMap.class, this, params);
        }
    }

    @Override
    protected View mainCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_out, container, false);

        loadingView = view.findViewById(R.id.loading);
        errorView = view.findViewById(R.id.error);
        reloadView = view.findViewById(R.id.reload);

        TextView title = (TextView) view.findViewById(R.id.discover_title);
        String defaultSearch = "搜索你想要的商品";
        // Each link in the config chain may be null, and an empty display key also falls back to
        // the built-in hint.
        if (AppConfig.config != null && AppConfig.config.defaultSearchTerm != null &&
                !TextUtils.isEmpty(AppConfig.config.defaultSearchTerm.displayKey)) {
            defaultSearch = AppConfig.config.defaultSearchTerm.displayKey;
        }
        title.setText(defaultSearch);
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                go(SearchActivity.class);
            }
        });
        view.findViewById(R.id.image_subscribe).setOnClickListener(this);
        subscribeDot = (ImageView) view.findViewById(R.id.image_subscribe_new);

        tabLayout = (SmartTabLayout) view.findViewById(R.id.follows_tab);
        viewPager = (ViewPager) view.findViewById(R.id.follows_pager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Guards against a null tagPages and against a position past its list, so the
                // tracking request is sent only for a known tag page.
                if (tagPages != null && position < tagPages.list.size()) {
                    int id = tagPages.list.get(position).id;
                    // The tracking parameters name the index page and the menu area, with the
                    // selected tag page's id as the object id.
                    EasyMap params = EasyMap.call().chainPut("page", "index").chainPut("area_alias", "index_menu").chainPut("object_type", "menu").chainPut("object_id", id);
                    RequestManager.getInstance(getActivity()).request(HostSet.TRACK_INDEX_CLICK, EasyMap.class, HomeFragment.this, params);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        defaultLayout = (LinearLayout) view.findViewById(R.id.ll_default);
        view.findViewById(R.id.image_category).setOnClickListener(this);
        setupPager();
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_subscribe:
                // A logged-in user goes to the subscriptions screen and the dot is hidden right
                // away. Anyone else gets the login prompt anchored at the bottom of the pager.
                if (getUser() != null) {
                    go(SubscribeActivity.class);
                    subscribeDot.setVisibility(View.GONE);
                } else {
                    new LoginPromptPopup(getActivity()).showAtLocation(viewPager, Gravity.BOTTOM, 0, 0);
                }
                break;
            case R.id.image_category:
                go(CategoryActivity.class);
                break;
            default:
                break;
        }
    }

    /**
     * The page count comes from titles, and each page title is the title at that index.
     * FragmentPagerAdapter calls getItem only for a position that has no fragment yet, so each
     * page gets its own new HomeFragment2.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {
        String[] titles;
        String[] tags;

        public TabPagerAdapter(FragmentManager fm, String[] titles, String[] tags) {
            super(fm);
            this.titles = titles;
            this.tags = tags;
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public Fragment getItem(int position) {
            return new HomeFragment2();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here pairs with unregister in onDestroy, so events stop reaching the
        // fragment once it is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by EventBus on the main thread because of its method name. It re-checks subscribe
     * messages so the dot reflects the latest state.
     */
    public void onEventMainThread(EventUpdateMainActivityUI ui) {
        loadSubscribeMessage();
    }

    @Override
    public void updateUI(Object data, int requestCode, int errorCode) {
        // Only a successful subscribe-message reply changes the dot. A missing "subscribe" value
        // counts as 0 and hides it.
        if (requestCode == HostSet.SUBSCRIBE_MESSAGE.getCode() && errorCode == 1) {
            EasyMap map = (EasyMap) data;
            if (map.getInt("subscribe", 0) == 1) {
                subscribeDot.setVisibility(View.VISIBLE);
            } else {
                subscribeDot.setVisibility(View.GONE);
            }
        }
    }
}
