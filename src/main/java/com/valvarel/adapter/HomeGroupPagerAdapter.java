/*
 * Builds one page per group in the constructor. Each page shows the image, title, group price, a
 * struck-through single-buy price and a countdown to the group's end time, and a tap opens
 * JumpActivity with the group's target URL. Pages are kept for the adapter's lifetime and only
 * attached to or removed from the pager, so instantiateItem and destroyItem never inflate.
 * refreshCountdown restarts one page's timer from the current time.
 */
package com.valvarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.valvarel.R;
import com.valvarel.model.home.HomeGroup;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeGroupPagerAdapter extends PagerAdapter {

    private List<View> pageViews = new ArrayList<>();

    private Context context;

    private List<HomeGroup> groups;

    public HomeGroupPagerAdapter(final Context context, List<HomeGroup> groups) {
        this.context = context;
        this.groups = groups;
        // A null list leaves no pages and a count of zero.
        if (groups == null) {
            return;
        }
        for (int i = 0; i < groups.size(); i++) {
            final HomeGroup group = groups.get(i);
            View view = LayoutInflater.from(context).inflate(R.layout.item_home_group, null);

            ImageView image = (ImageView) view.findViewById(R.id.image_pic);
            ViewUtils.displayImage(group.imageUrl, image);

            CountdownView countdownView = (CountdownView) view.findViewById(R.id.count_down);
            // The countdown runs for the difference between the parsed end time and
            // Date.getTime(), which is in milliseconds.
            countdownView.start(CommonUtils.parseTimestamp(group.endTime) - new Date().getTime());

            TextView titleText = (TextView) view.findViewById(R.id.txt_title);
            titleText.setText(group.title);

            TextView priceText = (TextView) view.findViewById(R.id.txt_group_price);
            priceText.setText(CommonUtils.formatPrice(Integer.valueOf(group.proupPrice)));

            TextView priceText2 = (TextView) view.findViewById(R.id.txt_single_price);
            priceText2.setText("单买价：￥" + CommonUtils.formatPrice(Integer.valueOf(group.price)));
            // setFlags replaces the paint's flags, so antialiasing is set again after the
            // strike-through.
            priceText2.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
            priceText2.getPaint().setAntiAlias(true);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, JumpActivity.class);
                    intent.putExtra(JumpActivity.TARGET_KEY, group.targetUrl);
                    context.startActivity(intent);
                }
            });

            pageViews.add(view);
        }
    }

    public void refreshCountdown(int index) {
        // Indexes past the last page are ignored.
        if (pageViews == null || pageViews.size() <= index) {
            return;
        }
        View view = pageViews.get(index);
        CountdownView countdownView = (CountdownView) view.findViewById(R.id.count_down);
        countdownView.start(CommonUtils.parseTimestamp(groups.get(index).endTime) - new Date().getTime());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(pageViews.get(position));
    }

    @Override
    public int getCount() {
        return pageViews == null ? 0 : pageViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The page is inserted at child index 0. The same View is returned as the key that
        // isViewFromObject compares.
        container.addView(pageViews.get(position), 0);
        return pageViews.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object arg1) {
        return view == arg1;
    }

}
