/*
 * Runs a one-time swipeable intro of four images, with a dot indicator and buttons to enter the
 * main screen, log in or register. At launch it checks a stored flag and goes straight to
 * MainActivity if the guide has already been seen. Every exit path sets that flag and then
 * finishes the activity, so the guide does not appear on the next start.
 */
package com.valvarel.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.util.base.UserManager;
import com.umeng.message.PushAgent;

public class GuideActivity extends Activity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * There is one pager page per drawable, and pageCount is taken from this array's length.
     */
    private int[] guideImages = new int[]{
            R.mipmap.guide_p1,
            R.mipmap.guide_p2,
            R.mipmap.guide_p3,
            R.mipmap.guide_p4
    };

    private ViewPager pager;
    private RadioGroup indicatorGroup;
    private TextView goButton;
    private TextView goSkipButton;
    private TextView registerButton;
    private TextView loginButton;
    private View[] pages;
    private int pageCount;

    private View createPage(int resId) {
        View item = getLayoutInflater().inflate(R.layout.item_guide, null);
        ImageView guideImg = (ImageView) item.findViewById(R.id.item_gallery_img);
        guideImg.setImageResource(resId);
        return item;
    }

    @Override
    public void onClick(View v) {
        // The flag is set before the switch, so any click routed here, including an unknown id,
        // marks the guide as seen; finish() below runs after every branch.
        UserManager.setGuideShown(this, true);
        switch (v.getId()) {
            case R.id.gallery_go:
            case R.id.gallery_go_x:
                startActivity(new Intent(this, MainActivity.class));
                break;
            case R.id.gallery_login:
                startActivity(new Intent(this, LoginActivity.class).putExtra("is_need_go_mainactiity",true));
                break;
            case R.id.gallery_register:
                startActivity(new Intent(this, RegisterActivity.class));
                break;
            default:
                break;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);

        // Called before the guide check, so it runs on every launch, including the redirect case.
        PushAgent.getInstance(this).onAppStart();

        if (UserManager.isGuideShown(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            pageCount = guideImages.length;
            goButton = (TextView) findViewById(R.id.gallery_go);
            goSkipButton = (TextView) findViewById(R.id.gallery_go_x);
            goButton.setOnClickListener(this);
            goSkipButton.setOnClickListener(this);

            registerButton = (TextView) findViewById(R.id.gallery_register);
            registerButton.setOnClickListener(this);
            loginButton = (TextView) findViewById(R.id.gallery_login);
            loginButton.setOnClickListener(this);

            pager = (ViewPager) findViewById(R.id.gallery_pager);
            indicatorGroup = (RadioGroup) findViewById(R.id.gallery_group);
            ((RadioButton) indicatorGroup.getChildAt(0)).setChecked(true);

            // Pages are inflated once and reused; the adapter only attaches and detaches these
            // same views.
            pages = new View[pageCount];
            for (int i = 0; i < pageCount; ++i) {
                pages[i] = createPage(guideImages[i]);
            }

            pager.setAdapter(new GuidePagerAdapter());
            pager.addOnPageChangeListener(this);
            // Tapping the last image opens the main screen and, like the buttons, sets the guide
            // flag and finishes.
            pages[pageCount - 1].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserManager.setGuideShown(GuideActivity.this, true);
                    startActivity(new Intent(GuideActivity.this, MainActivity.class));
                    finish();
                }
            });
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int arg0) {
        ((RadioButton) indicatorGroup.getChildAt(arg0)).setChecked(true);
        // The go button is swapped for the skip-styled one only on the last page; every other page
        // restores the normal button.
        if (arg0 == pageCount - 1) {
            goButton.setVisibility(View.GONE);
            goSkipButton.setVisibility(View.VISIBLE);
        } else {
            goButton.setVisibility(View.VISIBLE);
            goSkipButton.setVisibility(View.GONE);
        }
    }

    private class GuidePagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages[position]);
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The page view itself serves as the adapter's key object, which is why
            // isViewFromObject can compare the two by identity.
            container.addView(pages[position], 0);
            return pages[position];
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }
    }
}
