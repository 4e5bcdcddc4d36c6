/*
 * Feeds a RecyclerView whose position 0 is one large header and whose later rows are promotion
 * news items. On every bind, the header is rebuilt from the HomeResult given at construction. The
 * banner, icon grid, promotions, sale activities or their fallback image, chosen items, group buys
 * and live shopping are each shown only when their data are present, and each gets its own child
 * adapter. Every link click set here opens JumpActivity with the target URL under TARGET_KEY. The
 * banner auto-advances through a Timer that bumps the static page index on a background thread and
 * hands the page change to bannerHandler. The news rows come from setPromotionList and
 * addPromotionList, and stopBannerTimers ends the rotation.
 */
package com.valvarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.FineApplication;
import com.valvarel.R;
import com.valvarel.model.home.HomeGroup;
import com.valvarel.model.home.PromotionNews;
import com.valvarel.model.home.SaleActivityImage;
import com.valvarel.model.home.SaleActivityItem;
import com.valvarel.model.result.HomeResult;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.ui.main.HomeFragment2;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import me.relex.circleindicator.CircleIndicator;

public class HomeAdapter extends RecyclerView.Adapter implements View.OnTouchListener {
    /**
     * View type of the single header at position 0; every other position gets TYPE_PROMOTION.
     */
    public static final int TYPE_TOP = 1;
    public static final int TYPE_PROMOTION = 2;
    private HomeFragment2 mainFragment;
    private Context context;
    private HomeResult homeResult;
    /**
     * News rows; the entry at index i is shown at adapter position i + 1, because the header takes
     * position 0.
     */
    private List<PromotionNews> promotionList = new ArrayList<>();
    /**
     * Created on the first bind that shows more than one banner and then kept, so each adapter has
     * at most one banner timer.
     */
    private Timer bannerTimer;
    private TimerTask bannerTask;
    /**
     * Static, so it is shared by every HomeAdapter and outlives any one adapter. The timer thread
     * and the page listener write it, and each header bind reads it to restore the banner
     * position.
     */
    private static int currentBannerPage=0;
    /**
     * Pixel width used to derive sale activity row heights: the screen width less 20 dp.
     */
    private int contentWidth;

    public HomeAdapter(HomeFragment2 mainFragment, Context context, HomeResult homeResult) {
        this.mainFragment = mainFragment;
        this.context = context;
        this.homeResult = homeResult;
        // For example, on a 1080 px wide screen where 20 dp converts to 60 px, contentWidth is
        // 1020.
        contentWidth = ViewUtils.getScreenWidth(FineApplication.instance) - ViewUtils.dpToPx(context, 20.0F);
    }

    @Override
    public int getItemCount() {
        // The extra 1 is the header, so an empty promotion list still yields one row.
        return promotionList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_TOP;
        } else {
            return TYPE_PROMOTION;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_TOP) {
            return new HomeTopViewHolder(LayoutInflater.from(context).inflate(R.layout.view_home_top, parent, false));
        } else if (viewType == TYPE_PROMOTION) {
            return new PromotionViewHolder(LayoutInflater.from(context).inflate(R.layout.item_promotion_news, parent, false));
        }
        // Only reached for a view type that getItemViewType never returns.
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HomeTopViewHolder) {
            final HomeTopViewHolder holder_ = (HomeTopViewHolder) holder;

            // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so
            // bgColor must be a valid colour string.
            if (this.homeResult.indexCss != null && !TextUtils.isEmpty(this.homeResult.indexCss.bgColor)) {
                holder_.activityLayout.setBackgroundColor(Color.parseColor(this.homeResult.indexCss.bgColor));
            } else {
                // Clears any colour left on a reused holder by an earlier bind.
                holder_.activityLayout.setBackground(null);
            }

            if (homeResult.boardList != null && homeResult.boardList.size() > 0) {
                holder_.bannerLayout.setVisibility(View.VISIBLE);
                holder_.bannerPager.setAdapter(new BoardPagerAdapter(context, homeResult.boardList));
                holder_.bannerIndicator.setViewPager(holder_.bannerPager);
                // Routes banner touches to onTouch, which toggles the fragment's pull-to-refresh.
                holder_.bannerPager.setOnTouchListener(this);
                // With the limit equal to the banner count, no banner page is destroyed while
                // swiping.
                holder_.bannerPager.setOffscreenPageLimit(homeResult.boardList.size());  //缓冲页数

                // Restores the page saved in the static index, so a rebuilt header resumes where
                // the rotation or the user left it.
                holder_.bannerPager.setCurrentItem(currentBannerPage, true);
                holder_.bannerPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        // Records both manual swipes and timer-driven changes, so the next tick
                        // continues from the page now showing.
                        currentBannerPage = position;
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {

                    }
                });

                // The timer is started at most once per adapter, and only for two or more banners;
                // a single banner never rotates.
                if (bannerTimer == null && homeResult != null && homeResult.boardList.size() > 1) {
                    bannerTimer = new Timer();
                    if (bannerTask == null) {
                        bannerTask = new TimerTask() {

                            @Override
                            public void run() {
                                // Runs on the Timer's own thread, not the UI thread, and wraps
                                // around: with 3 banners the index goes 0, 1, 2, 0.
                                currentBannerPage++;
                                if (currentBannerPage >= homeResult.boardList.size()) {
                                    currentBannerPage = 0;
                                }
                                // Views must not be touched from the timer thread, so the holder
                                // and the current banner count travel in a Message to
                                // bannerHandler.
                                Message msg = new Message();
                                msg.obj = holder_;
                                msg.what = 0;
                                msg.arg1 = homeResult.boardList.size();
                                bannerHandler.sendMessage(msg);
                            }
                        };
                    }
                    // The first tick comes 5 seconds after scheduling, and later ticks every 5
                    // seconds.
                    bannerTimer.schedule(bannerTask, 5000, 5000);
                }

            } else {
                holder_.bannerLayout.setVisibility(View.GONE);
            }

            // The wrapper object, its inner list and at least one icon must all be present before
            // the grid is shown.
            if (homeResult.iconList != null && homeResult.iconList.iconList != null && homeResult.iconList.iconList.size() > 0) {
                holder_.iconList.setVisibility(View.VISIBLE);
                // Only the background view's visibility is set here; the bg URL itself is not
                // loaded in this method.
                if (!TextUtils.isEmpty(homeResult.iconList.bg)) {
                    holder_.iconBgImage.setVisibility(View.VISIBLE);
                } else {
                    holder_.iconBgImage.setVisibility(View.GONE);
                }
                // indexCss may be missing here too, as in the background colour check above.
                holder_.iconList.setAdapter(new IconAdapter(context, homeResult.iconList.iconList, homeResult.indexCss != null ? homeResult.indexCss.fontColor : null));
            } else {
                holder_.iconList.setVisibility(View.GONE);
            }

            if (homeResult.promotion != null && homeResult.promotion.promotionList != null && homeResult.promotion.promotionList.size() > 0) {
                holder_.promotionLayout.setVisibility(View.VISIBLE);
                // The "more" link is hidden when there is no moreUrl; otherwise its click reads
                // the URL from homeResult when tapped.
                if (TextUtils.isEmpty(homeResult.promotion.moreUrl)) {
                    holder_.promotionMoreText.setVisibility(View.GONE);
                } else {
                    holder_.promotionMoreText.setVisibility(View.VISIBLE);
                    holder_.promotionMoreText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = (new Intent(context, JumpActivity.class)).putExtra(JumpActivity.TARGET_KEY, homeResult.promotion.moreUrl);
                            context.startActivity(i);
                        }
                    });
                }
                // This list scrolls horizontally through the layout manager set in the holder
                // constructor.
                holder_.promotionRecycler.setAdapter(new PromotionAdapter(context, homeResult.promotion.promotionList));
            } else {
                holder_.promotionLayout.setVisibility(View.GONE);
            }

            // Either the sale activity grid or the single fallback activity image is shown, never
            // both; the grid wins whenever sale items exist.
            if (homeResult.saleActivityItemList != null && homeResult.saleActivityItemList.size() > 0) {
                float saleItemHeight = 0;

                holder_.saleActivityList.setVisibility(View.VISIBLE);
                holder_.activityImage.setVisibility(View.GONE);

                final List<SaleActivityImage> saleImages = new ArrayList<>();
                for (SaleActivityItem saleActivityItem : homeResult.saleActivityItemList) {

                    // The grid has 6 columns. An item with 1 image spans all 6, 2 images span 3
                    // each, 3 images span 2 each, and any other count keeps 6, so each image fills
                    // a row.
                    int span = 6;
                    // Items with a null or empty image list add neither images nor height.
                    if (saleActivityItem.imageList != null && !saleActivityItem.imageList.isEmpty()) {
                        if (saleActivityItem.imageList.size() == 2) {
                            span = 3;
                        } else if (saleActivityItem.imageList.size() == 3) {
                            span =2;
                        }
                        // Adds one row's height. The width is divided by the image count first,
                        // then by the item's aspect ratio. For example, contentWidth 1000 with 2
                        // images and aspect_ratio 2 adds 1000 / 2 / 2 = 250.
                        saleItemHeight += contentWidth / saleActivityItem.imageList.size() / saleActivityItem.aspect_ratio;
                        for (SaleActivityImage saleImage : saleActivityItem.imageList) {
                            // Span and ratio are written onto the image objects held by
                            // homeResult, so the span lookup and SaleActivityAdapter read them
                            // from there.
                            saleImage.span = span;
                            saleImage.ratio = saleActivityItem.aspect_ratio;
                            saleImages.add(saleImage);
                        }
                    }

                }
                // Fixes the grid to the summed row heights, truncated to whole pixels.
                holder_.saleActivityList.getLayoutParams().height = (int) saleItemHeight;

                // Six columns let 1, 2 or 3 images share a row evenly.
                GridLayoutManager saleLayoutManager = new GridLayoutManager(context, 6);
                saleLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int i) {
                        // The grid position matches the index in the flattened saleImages list,
                        // since both follow the same order.
                        return saleImages.get(i).span;
                    }
                });
                holder_.saleActivityList.setLayoutManager(saleLayoutManager);

                holder_.saleActivityList.setAdapter(new SaleActivityAdapter(context, saleImages));

            } else {
                holder_.saleActivityList.setVisibility(View.GONE);
                // The fallback image appears only when there are no sale items and a picture URL
                // is configured.
                if (homeResult.indexCssConfig != null && !TextUtils.isEmpty(homeResult.indexCssConfig.picUrl)) {
                    holder_.activityImage.setVisibility(View.VISIBLE);

                    // The image height is 20/75 of the screen width, computed in integers; for
                    // example, 1080 * 20 / 75 = 288 px.
                    int height = ViewUtils.getScreenWidth(FineApplication.instance) * 20 / 75;
                    holder_.activityImage.getLayoutParams().height = height;
                    ViewUtils.displayImage(homeResult.indexCssConfig.picUrl, holder_.activityImage);

                    holder_.activityImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With an empty targetUrl the click does nothing.
                            if (!TextUtils.isEmpty(homeResult.indexCssConfig.targetUrl)) {
                                context.startActivity(new Intent(context, JumpActivity.class).putExtra(JumpActivity.TARGET_KEY, homeResult.indexCssConfig.targetUrl));
                            }

                        }
                    });

                } else {
                    holder_.activityImage.setVisibility(View.GONE);
                }

            }

            // The three-column grid and its fixed two-row height come from the holder constructor.
            if (homeResult.carefulChosenList != null && homeResult.carefulChosenList.size() > 0) {
                holder_.carefulChosenRecycler.setVisibility(View.VISIBLE);
                holder_.carefulChosenRecycler.setAdapter(new CarefulChosenAdapter(context, homeResult.carefulChosenList));

            } else {
                holder_.carefulChosenRecycler.setVisibility(View.GONE);
            }

            // The wrapper, its list and at least one group must be present. The list is checked
            // before ended groups are pruned below.
            if (homeResult.groupInfo != null && homeResult.groupInfo.groupList != null && homeResult.groupInfo.groupList.size() > 0) {
                holder_.groupLayout.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(homeResult.groupInfo.moreUrl)) {
                    holder_.groupMoreText.setVisibility(View.GONE);
                } else {
                    holder_.groupMoreText.setVisibility(View.VISIBLE);
                    holder_.groupMoreText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, JumpActivity.class);
                            intent.putExtra(JumpActivity.TARGET_KEY, homeResult.groupInfo.moreUrl);
                            context.startActivity(intent);
                        }
                    });
                }

                //把已经结束的拼团删掉
                if (homeResult.groupInfo.groupList != null) {
                    // Removes entries from homeResult's own list, so pruned groups stay gone on
                    // later binds and the pager gets only the remaining ones.
                    Iterator<HomeGroup> iter = homeResult.groupInfo.groupList.iterator();
                    while (iter.hasNext()) {
                        HomeGroup homeGroup = iter.next();
                        // endTime is parsed to milliseconds and compared with now. A group whose
                        // end equals the current millisecond has 0 remaining and is removed.
                        long remainingMillis = CommonUtils.parseTimestamp(homeGroup.endTime) - new Date().getTime();
                        if (remainingMillis <= 0) {
                            iter.remove();
                        }
                    }
                }

                holder_.groupPager.setAdapter(new HomeGroupPagerAdapter(context, homeResult.groupInfo.groupList));
                holder_.groupPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                    // Tells the group pager adapter which page is now showing, so it refreshes
                    // that page's countdown. The cast matches the adapter set just above.
                    @Override
                    public void onPageSelected(int position) {
                        ((HomeGroupPagerAdapter) holder_.groupPager.getAdapter()).refreshCountdown(position);
                    }

                    @Override
                    public void onPageScrolled(int arg0, float arg1, int arg2) {

                    }

                    @Override
                    public void onPageScrollStateChanged(int arg0) {

                    }
                });
                holder_.groupIndicator.setViewPager(holder_.groupPager);
            } else {
                holder_.groupLayout.setVisibility(View.GONE);
            }

            // The wrapper, its list and at least one live item must be present; the "more" link
            // follows the same moreUrl rule as the promotion section.
            if (homeResult.shoppingLiveInfo != null && homeResult.shoppingLiveInfo.shoppingLiveList != null && homeResult.shoppingLiveInfo.shoppingLiveList.size() > 0) {
                holder_.liveLayout.setVisibility(View.VISIBLE);
                if (TextUtils.isEmpty(homeResult.shoppingLiveInfo.moreUrl)) {
                    holder_.liveMoreText.setVisibility(View.GONE);
                } else {
                    holder_.liveMoreText.setVisibility(View.VISIBLE);
                    holder_.liveMoreText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = (new Intent(context, JumpActivity.class)).putExtra(JumpActivity.TARGET_KEY, homeResult.shoppingLiveInfo.moreUrl);
                            context.startActivity(i);
                        }
                    });
                }
                holder_.liveRecycler.setAdapter(new ShoppingLiveAdapter(context, homeResult.shoppingLiveInfo.shoppingLiveList));
            } else {
                holder_.liveLayout.setVisibility(View.GONE);
            }

        } else if (holder instanceof PromotionViewHolder) {
            PromotionViewHolder holder_ = (PromotionViewHolder) holder;
            // Shifts by one to skip the header, so adapter position 1 maps to promotionList index
            // 0.
            final PromotionNews promotion = promotionList.get(position - 1);
            // promotion.source is dereferenced here, so each news item needs a non-null source.
            ViewUtils.displayImage(promotion.source.picUrl, holder_.sourceImage);
            holder_.sourceText.setText(promotion.source.name);
            // Only the first picture is shown, when the list holds one.
            ViewUtils.displayImage(promotion.picUrls != null && promotion.picUrls.size() > 0 ? promotion.picUrls.get(0) : null, holder_.picImage);
            holder_.titleText.setText(promotion.title);
            holder_.infoText.setText(promotion.description);
            // updateTime is shown as a relative description produced by CommonUtils rather than as
            // a raw time.
            holder_.timeText.setText(CommonUtils.getRelativeTimeDescription(promotion.updateTime));
            // The "more" view opens moreTargetUrl, while the picture and the description both open
            // targetUrl; the title and source are not clickable.
            holder_.moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, JumpActivity.class);
                    i.putExtra(JumpActivity.TARGET_KEY, promotion.moreTargetUrl);
                    context.startActivity(i);
                }
            });
            holder_.picImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, JumpActivity.class);
                    i.putExtra(JumpActivity.TARGET_KEY, promotion.targetUrl);
                    context.startActivity(i);
                }
            });
            holder_.infoText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(context, JumpActivity.class);
                    i.putExtra(JumpActivity.TARGET_KEY, promotion.targetUrl);
                    context.startActivity(i);
                }
            });
        }
    }


    /**
     * Looks up every header view once per holder and fixes layout managers and heights there, so
     * onBindViewHolder only fills in data.
     */
    class HomeTopViewHolder extends RecyclerView.ViewHolder {
        View activityLayout;
        View bannerLayout;
        View iconLayout;
        View promotionLayout;
        View carefulChosenLayout;
        View groupLayout;
        View liveLayout;
        ViewPager bannerPager;
        CircleIndicator bannerIndicator;
        ImageView activityImage;
        RecyclerView iconList;
        ImageView iconBgImage;
        RecyclerView saleActivityList;
        View promotionMoreText;
        RecyclerView promotionRecycler;
        RecyclerView carefulChosenRecycler;
        ViewPager groupPager;
        CircleIndicator groupIndicator;
        View groupMoreText;
        View liveMoreText;
        RecyclerView liveRecycler;

        public HomeTopViewHolder(View itemView) {
            super(itemView);
            activityLayout = itemView.findViewById(R.id.ll_activity);
            bannerLayout = itemView.findViewById(R.id.view_banner);
            iconLayout = itemView.findViewById(R.id.view_icon);
            promotionLayout = itemView.findViewById(R.id.ll_promotion);
            carefulChosenLayout = itemView.findViewById(R.id.ll_careful_chosen);
            groupLayout = itemView.findViewById(R.id.ll_group);
            liveLayout = itemView.findViewById(R.id.ll_live);
            bannerPager = (ViewPager) itemView.findViewById(R.id.vp_banner);
            bannerIndicator = (CircleIndicator) itemView.findViewById(R.id.indicator_banner);
            activityImage = (ImageView) itemView.findViewById(R.id.image_activity);
            iconList = (RecyclerView) itemView.findViewById(R.id.rv_icon);
            // The icon grid shows five icons per row.
            GridLayoutManager layoutManager = new GridLayoutManager(context, 5);
            iconList.setLayoutManager(layoutManager);
            iconBgImage = (ImageView) itemView.findViewById(R.id.image_icon_bg);
            saleActivityList = (RecyclerView) itemView.findViewById(R.id.rv_sale_activity);
            promotionMoreText = itemView.findViewById(R.id.txt_promotion_more);
            promotionRecycler = (RecyclerView) itemView.findViewById(R.id.rv_promotion);
            promotionRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
            carefulChosenRecycler = (RecyclerView) itemView.findViewById(R.id.rv_chosen);
            GridLayoutManager carefulLayoutManager = new GridLayoutManager(context, 3);
            carefulChosenRecycler.setLayoutManager(carefulLayoutManager);
            // Sized for two rows of chosen items, using the width CarefulChosenAdapter reports,
            // plus 6 dp.
            int carefulItemHeight = CarefulChosenAdapter.getItemWidth()*2 + ViewUtils.dpToPx(FineApplication.instance, 6.0F);
            carefulChosenRecycler.getLayoutParams().height = carefulItemHeight;
            groupPager = (ViewPager) itemView.findViewById(R.id.vp_group);
            groupIndicator = (CircleIndicator) itemView.findViewById(R.id.indicator_group);
            groupMoreText = itemView.findViewById(R.id.txt_group_more);
            liveMoreText = itemView.findViewById(R.id.txt_live_more);
            liveRecycler = (RecyclerView) itemView.findViewById(R.id.rv_live);
            GridLayoutManager liveLayoutManager = new GridLayoutManager(context, 2);
            liveRecycler.setLayoutManager(liveLayoutManager);
            // Integer steps: half of the screen width less 32 dp, scaled by 432/504, plus 8 dp.
            // For example, 1080 px with 32 dp = 96 px and 8 dp = 24 px gives 984 / 2 = 492, then
            // 492 * 432 / 504 = 421, then 421 + 24 = 445.
            int liveItemHeight = (ViewUtils.getScreenWidth(FineApplication.instance)-ViewUtils.dpToPx(context,32.0F))/2*432/504+ ViewUtils.dpToPx(context, 8.0F);
            // Room for exactly two rows of the two-column live grid.
            liveRecycler.getLayoutParams().height = liveItemHeight*2;
        }
    }

    /**
     * Holds one news row's views, looked up once when the row is inflated.
     */
    class PromotionViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView sourceImage;
        private ImageView picImage;
        private TextView sourceText;
        private TextView timeText;
        private TextView titleText;
        private TextView infoText;
        private View moreView;

        public PromotionViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            sourceImage = (ImageView) itemView.findViewById(R.id.image_source);
            picImage = (ImageView) itemView.findViewById(R.id.image_pic);
            sourceText = (TextView) itemView.findViewById(R.id.txt_source);
            timeText = (TextView) itemView.findViewById(R.id.txt_time);
            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            infoText = (TextView) itemView.findViewById(R.id.txt_info);
            moreView = itemView.findViewById(R.id.view_more);
        }
    }

    /**
     * Keeps the passed list object itself, so later addPromotionList calls append to the caller's
     * list. notifyDataSetChanged rebinds every row, including the header.
     */
    public void setPromotionList(List<PromotionNews> list) {
        promotionList = list;
        notifyDataSetChanged();
    }

    /**
     * Appends to whichever list setPromotionList last stored. The full refresh also reruns the
     * header bind, including group pruning.
     */
    public void addPromotionList(List<PromotionNews> list) {
        promotionList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Created with no Looper argument, so messages run on the thread that built the adapter; the
     * timer's page changes are applied here.
     */
    private Handler bannerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // arg1 carries the banner count at send time, so the modulo keeps the page within
                // 0 to arg1 - 1 before the smooth scroll.
                case 0:
                    ((HomeTopViewHolder) msg.obj).bannerPager.setCurrentItem(currentBannerPage % msg.arg1, true);
                    break;
            }
        }

    };

    /**
     * Cancelling the task stops its future runs, and cancelling the Timer discards any scheduled
     * work and ends its thread.
     */
    public void stopBannerTimers() {
        if (bannerTask != null) {
            bannerTask.cancel();
        }
        if (bannerTimer != null) {
            bannerTimer.cancel();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Pull-to-refresh is turned off while a finger is on the banner so that horizontal swipes
        // are not taken as a refresh. It is turned back on when ACTION_UP or ACTION_CANCEL arrives.
        if (event.getAction() != MotionEvent.ACTION_UP && event.getAction() != MotionEvent.ACTION_CANCEL) {
            mainFragment.swipeRefreshLayout.setEnabled(false);
        } else {
            mainFragment.swipeRefreshLayout.setEnabled(true);
        }
        // Returning false leaves the event unconsumed, so the ViewPager still receives it and
        // swipes as usual.
        return false;
    }
}
