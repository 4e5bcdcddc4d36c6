/*
 * Shows one group-buy post as a scrolling list. A header holds the cover picture, price, countdown
 * and badges, each item picture gets its own row, and a footer holds the price breakdown, source,
 * options and comments. Loading starts in mainCode through loadUserInfoCaches, which requests the
 * post detail. Every network reply comes back through updateUI, which branches on the HostSet
 * code, stores the GrouponResult and calls bindDetail to fill the views. A Handler ticks once a
 * second from the server's clock and switches the buy button between upcoming, buyable and
 * expired. onClick handles all page clicks: it checks login, then sends favourite, reminder,
 * comment and tracking requests or opens the chat, gallery, order and share flows, whose replies
 * also land in updateUI.
 */
package com.valvarel.ui.product;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.SimpleListAdapter;
import com.valvarel.model.CommentOld;
import com.valvarel.model.ItemPic;
import com.valvarel.model.Post;
import com.valvarel.model.PostExtData;
import com.valvarel.model.PostSubClass;
import com.valvarel.model.User;
import com.valvarel.model.event.EventVipPaySuccess;
import com.valvarel.model.result.FindUserIDResult;
import com.valvarel.model.result.GetShareUrlResult;
import com.valvarel.model.result.GrouponResult;
import com.valvarel.model.result.UserAddressInfosResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.GalleryActivity;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.ui.message.ChatActivity;
import com.valvarel.ui.purchase.SubmitOrderActivity;
import com.valvarel.ui.user.vip.VIPPayActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.BitmapUtils;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.FileUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.ChooseSubclassPopup;
import com.valvarel.view.CircleImageView;
import com.valvarel.view.ItemCommentPopup;
import com.valvarel.view.LoginPromptPopup;
import com.valvarel.view.TopicSharePopup;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own pull-to-refresh listener, row binder for the picture list and share-target
 * listener, and it overrides the base class's onClick and updateUI. Because of that, every view
 * that registers "this" as a click listener ends up in the onClick switch below.
 */
public class GrouponDetailNewActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, SimpleListAdapter.OnListItemBindListener,
        TopicSharePopup.TopicListener {

    /**
     * Views from the activity layout itself. bindViews looks them up once and they stay valid for
     * the activity's life.
     */
    TextView        commentText;
    TextView        shareText;
    TextView        serviceText;
    TextView        followButton;
    TextView        remindText;
    RelativeLayout  bottomLayout;
    ObservableListView   listView;
    SwipeRefreshLayout   swipeLayout;
    ImageView            backImage;
    ImageButton          scrollButton;
    ImageView            favBarImage;
    RelativeLayout       barLayout;
    ImageView            brokenLeftImage;
    ImageView            brokenRightImage;
    ImageView            loveImage;
    ImageView            endBgImage;
    ImageView            endDeleteImage;

    TextView        wantBuyTipText;
    TextView        vipBuyText;
    TextView        dialogRemindText;
    RelativeLayout  wantBuyLayout;

    RelativeLayout  detailLayout;

    /**
     * headerView is inflated in mainCode before bindViews runs, so the fields below it can be
     * looked up inside it. Later it is attached as the list header on the first bind.
     */
    View            headerView;
    ImageView       firstPicImage;
    TextView        orderCountText;
    TextView        titleText;
    TextView        onlyVipText;
    TextView        onlyNewText;
    TextView        freePostText;
    TextView        perPriceText;
    TextView        timeLeftText;

    LinearLayout    priceLayout;
    LinearLayout    priceAllLayout;
    LinearLayout    favLayout;
    ImageView       perPriceDesImage;
    TextView        vipPriceText;
    TextView        domesticTipText;
    TextView        referPriceText;
    ImageView       favImage;
    CircleImageView headImage;
    TextView        nicknameText;
    TextView        descriptionText;
    TextView        moreDescriptionText;
    
    /**
     * footerView is inflated and attached the same way as the header. It holds the price
     * breakdown, source, options entry and comment section.
     */
    View            footerView;

    TextView        estimatePriceText;
    TextView        postagePriceText;
    TextView        sourceText;
    TextView        sourceLinkText;
    TextView        arrivalTimeText;
    TextView        referPriceTipText;
    TextView        subclassText;
    TextView        commentCountText;
    LinearLayout    commentLayout;
    LinearLayout    commentAllLayout;
    
    TextView        referPriceNoteText;

    /**
     * Stays null until the first successful detail reply. bindDetail uses that null as its signal
     * to attach header and footer and create the adapter exactly once.
     */
    private SimpleListAdapter   adapter;
    /**
     * Backing rows for the adapter. onItemBind casts each entry to ItemPic, so only item pictures
     * may be added here.
     */
    private List<Object>        itemList;
    /**
     * Kept so that the comment-success reply in updateUI can close the popup and its keyboard.
     */
    private ItemCommentPopup    commentPopup;
    /**
     * Kept so that showSubClassPopup can refuse to open a second option chooser while one is still
     * showing.
     */
    private ChooseSubclassPopup buyPopup;

    /**
     * Read from the "post_id" and "user_id" intent extras. Both stay 0 unless the intent carries
     * both. They go into the detail, like and comment requests.
     */
    private int                         postId;
    private int                         userId;
    /**
     * Remembered by requestShareUrl so that the share-URL reply knows which WeChat scene to post
     * to. Value 10 becomes scene 0; any other value becomes scene 1.
     */
    private int                         shareChannel;
    /**
     * Starts as an empty instance. Each successful detail reply replaces it, and the timer, click
     * handlers and reply handlers all read its post fields.
     */
    private GrouponResult               grouponResult             = new GrouponResult();
    /**
     * Gallery URL list. The cover picture sits at index 0 and item picture i at index i + 1, which
     * is why the row click listeners pass position + 1.
     */
    private ArrayList<String>           imageUrls                 = new ArrayList<>();
    /**
     * Whether the price explanation image is shown. togglePriceDes flips it, and bindViews applies
     * it when the views are bound.
     */
    private boolean                     priceDesVisible           = false;
    /**
     * Server clock in milliseconds. It is taken from the detail reply and advanced by 1000 on each
     * tick, so the countdown never reads the device clock.
     */
    private long                        serverTime;
    /**
     * Screen width in pixels. The cover picture is sized to a square of this side, and it is also
     * the scroll distance over which the top bar fades in.
     */
    private int                         screenWidth;

    /**
     * Runs the once-a-second countdown. Each message 0 re-evaluates the post's state against
     * serverTime and, unless the group-buy has ended, schedules the next tick.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 0 is ever sent. Every removeMessages(0) call in this class cancels the
            // pending tick.
            if (msg.what == 0) {
                String formatted = null;
                long beginTime = CommonUtils.parseTimestamp(grouponResult.post.beginTime);
                // Before the begin time, the countdown shows the time until opening and the button
                // is disabled as "coming soon".
                if (beginTime > serverTime) {
                    formatted = CommonUtils.formatCountdownHtml(beginTime, serverTime);
                    showUpcomingState();
                } else {
                    // Once the begin time has passed, the helper formats the time left until
                    // endTime. Its ended text is the same literal that showExpiredState writes.
                    formatted = CommonUtils.formatSpellOrderRemaining(grouponResult.post.endTime,
                                                                      serverTime);
                    // When the countdown reaches its end the chain stops. status is set to 2 so
                    // later checks treat the post as expired, and the method returns before
                    // setting text or scheduling another tick.
                    if ("拼单已结束".equalsIgnoreCase(formatted)) {
                        removeMessages(0);
                        grouponResult.post.status = 2;
                        showExpiredState();
                        return;
                    } else {
                        // Re-applied on every tick, so the new-user and VIP restrictions inside
                        // showBuyableState must be checked there too, or the next tick would
                        // re-enable the button.
                        showBuyableState();
                    }
                }
                // The formatted strings may carry HTML markup, so they go through Html.fromHtml
                // rather than straight to setText.
                timeLeftText.setText(Html.fromHtml(formatted));
                // The local copy of the server clock moves forward by exactly the delay used
                // below. For example, a server time of 10:00:00 reads 10:00:05 after five ticks.
                serverTime += 1000;
                sendEmptyMessageDelayed(0, 1000);
            }
        }
    };

    /**
     * Remembers the channel, shows a blocking progress indicator and asks the server for a
     * shareable link to this post. The GET_SHARE_ITEM_URL branch of updateUI sends the actual
     * WeChat message.
     */
    private void requestShareUrl(int shareChannelId) {
        shareChannel = shareChannelId;
        showProgress(-1);
        EasyMap params = new EasyMap();
        params.put("item_id", grouponResult.post.id);
        params.put("seller_id", grouponResult.post.userId);
        params.put("share_channel_id", shareChannelId);
        params.put("type", 6);
        RequestManager.getInstance(this).request(
                HostSet.GET_SHARE_ITEM_URL, GetShareUrlResult.class, this, new Object[]{params});
    }

    /**
     * Opens the comment editor anchored to the detail layout and raises the keyboard. The comment
     * button passes -1 and "" for a new top-level comment; a comment row passes the author's id
     * and name for a reply.
     */
    private void showCommentDialog(int replyToUserId, String replyToNickname) {
        commentPopup = new ItemCommentPopup(this, postId, userId, replyToUserId, replyToNickname);
        commentPopup.showAtLocation((View) this.findViewById(R.id.rl_detail), Gravity.TOP, 0, 0);
        commentPopup.showKeyboard();
    }
    
    /**
     * Rebuilds the footer's comment list from scratch on each bind. The only caller passes
     * grouponResult.commentOldList, and the total count shown comes from post.commentCount, not
     * from the list size.
     */
    private void renderComments(List<CommentOld> commentList) {
        // Cleared first because bindDetail runs again after refreshes, comment creation and
        // deletion; without this the rows would pile up.
        commentLayout.removeAllViews();
        // An empty or null list shows a placeholder view and blanks the count text. The
        // placeholder's clicks go to onClick.
        if (commentList == null || commentList.size() == 0) {
            View emptyCommentView = LayoutInflater.from(this).inflate(
                    R.layout.view_no_comment, null);
            emptyCommentView.setOnClickListener(this);
            commentLayout.addView(emptyCommentView);
            commentCountText.setText("");
            return ;
        }
        // Shows the server's total count, which may be larger than the number of comments included
        // in this reply.
        commentCountText.setText("(共" + grouponResult.post.commentCount + "条评论)");
        for (final CommentOld comment : commentList) {
            View view = LayoutInflater.from(this).inflate(R.layout.view_comment_item, null);
            // Compares references to find the last entry and hides its divider line, so only rows
            // that have a row below them get a separator.
            if (comment == commentList.get(commentList.size() - 1)) {
                view.findViewById(R.id.view_line).setVisibility(View.GONE);
            }

            // The author's id and name are stored on the row view so that the shared click
            // listener can read them back when the row is tapped.
            view.setTag(R.id.tag_reply_id, comment.buyerId);
            view.setTag(R.id.tag_reply_name, comment.buyerNickname);
            ImageView headImage = (ImageView) view.findViewById(R.id.image_head);
            TextView nicknameText = (TextView) view.findViewById(R.id.txt_nickname);
            TextView timeText = (TextView) view.findViewById(R.id.txt_time);
            TextView contentText = (TextView) view.findViewById(R.id.txt_comment);

            CharSequence nickName = comment.buyerNickname;
            // If the logged-in user wrote the comment, their name is replaced with the literal
            // "我".
            if(SharedPrefs.getUser(this) != null && SharedPrefs.getUser(this).getId() == comment.buyerId){
                nickName = "我";
            }

            // A reply renders as "author 回复 target" with the middle word in grey. The target also
            // becomes "我" when it is the logged-in user.
            if (!TextUtils.isEmpty(comment.replyToUserNick)){
                if(SharedPrefs.getUser(this) != null && comment.replyToUserId == SharedPrefs.getUser(this).getId()){
                    nickName = Html.fromHtml(nickName + " <font color='#999999'>回复</font> " + "我");
                } else{
                    nickName = Html.fromHtml(nickName + " <font color='#999999'>回复</font> " + comment.replyToUserNick);
                }
            }
            
            nicknameText.setText(nickName);
            timeText.setText(CommonUtils.getTimeAgo(comment.createTime));
            contentText.setText(comment.content);
            ImageLoader.getInstance().displayImage(
                    comment.buyerHeadPic, headImage, ViewUtils.defaultOptions);

            // Tapping a row does nothing when logged out. On the user's own comment it asks to
            // confirm deletion; on anyone else's it opens a reply to that author.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final User user = SharedPrefs.getUser(GrouponDetailNewActivity.this);
                    if(user == null)
                        return;

                    // The tag holds an int boxed as Object, so it is converted through its string
                    // form before being compared with the current user's id.
                    if(Integer.valueOf(v.getTag(R.id.tag_reply_id).toString()) == user.getId()){
                        final TextAlertDialog dialog = new TextAlertDialog(GrouponDetailNewActivity.this);
                        dialog.build()
                                .setContent("确定删除这条评论吗？")
                                .setSureText("确定");

                        // Confirming closes the dialog, shows progress and sends the removal. The
                        // REMOVE_ITEM_COMMENT branch of updateUI shows a tip and reloads the
                        // detail, which re-renders this list.
                        dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.getDialog().dismiss();
                                showProgress(-1);

                                EasyMap params = new EasyMap();
                                params.put("id", comment.id);
                                params.put("item_id", comment.itemId);
                                params.put("seller_id", comment.sellerId);
                                RequestManager.getInstance(GrouponDetailNewActivity.this).request(
                                        HostSet.REMOVE_ITEM_COMMENT, EasyMap.class, GrouponDetailNewActivity.this,
                                        new Object[]{params});
                            }
                        });
                        dialog.show();
                    }else{
                        int replyId = Integer.valueOf(v.getTag(R.id.tag_reply_id).toString());
                        showCommentDialog(replyId, v.getTag(R.id.tag_reply_name).toString());
                    }
                }
            });

            commentLayout.addView(view);
        }
        // A link to the full comment screen is added only when the server reports more comments
        // than it sent. For example, a count of 12 with 3 comments in the reply adds the link.
        if (grouponResult.post.commentCount > grouponResult.commentOldList.size()) {
            View moreView = LayoutInflater.from(this).inflate(R.layout.view_more_comment, null);
            TextView moreText = (TextView) moreView.findViewById(R.id.txt_more_comment);
            moreText.setOnClickListener(this);
            commentLayout.addView(moreView);
        }
    }
    
    /**
     * Looks up every view from the activity, header and footer, sizes the cover picture and
     * installs the scroll callback that drives the top bar. mainCode must inflate headerView and
     * footerView before calling this.
     */
    private void bindViews() {
        commentText = (TextView) this.findViewById(R.id.txt_comment);
        shareText = (TextView) this.findViewById(R.id.txt_share);
        serviceText = (TextView) this.findViewById(R.id.txt_service);
        followButton = (TextView) this.findViewById(R.id.btn_follow);
        remindText = (TextView) this.findViewById(R.id.txt_remind);
        bottomLayout = (RelativeLayout) this.findViewById(R.id.rl_bottom);
        listView = (ObservableListView) this.findViewById(R.id.lv_list);
        swipeLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe);
        backImage = (ImageView) this.findViewById(R.id.image_back);
        favBarImage = (ImageView) this.findViewById(R.id.image_fav_bar);
        barLayout = (RelativeLayout) this.findViewById(R.id.rl_bar);
        scrollButton = (ImageButton) this.findViewById(R.id.detail_scroll);
        
        brokenLeftImage = (ImageView) this.findViewById(R.id.image_broken_left);
        brokenRightImage = (ImageView) this.findViewById(R.id.image_broken_right);
        loveImage = (ImageView) this.findViewById(R.id.image_love);
        endBgImage = (ImageView) this.findViewById(R.id.image_end_bg);
        endDeleteImage = (ImageView) this.findViewById(R.id.image_end_del);
        wantBuyTipText = (TextView) this.findViewById(R.id.txt_want_buy_tip);
        vipBuyText = (TextView) this.findViewById(R.id.txt_vip_buy);
        dialogRemindText = (TextView) this.findViewById(R.id.txt_dialog_remind);
        wantBuyLayout = (RelativeLayout) this.findViewById(R.id.rl_want_buy);
        detailLayout = (RelativeLayout) this.findViewById(R.id.rl_detail);
        
        firstPicImage = (ImageView) headerView.findViewById(R.id.image_first_pic);
        orderCountText = (TextView) headerView.findViewById(R.id.txt_order_count);
        titleText = (TextView) headerView.findViewById(R.id.txt_title);
        onlyVipText = (TextView) headerView.findViewById(R.id.txt_only_vip);
        onlyNewText = (TextView) headerView.findViewById(R.id.txt_only_new);
        freePostText = (TextView) headerView.findViewById(R.id.txt_free_post);
        perPriceText = (TextView) headerView.findViewById(R.id.txt_per_price);
        timeLeftText = (TextView) headerView.findViewById(R.id.txt_time_left);
        priceLayout = (LinearLayout) headerView.findViewById(R.id.ll_price);
        perPriceDesImage = (ImageView) headerView.findViewById(R.id.image_per_price_des);
        vipPriceText = (TextView) headerView.findViewById(R.id.txt_vip_price);
        domesticTipText = (TextView) headerView.findViewById(R.id.txt_guoneijia_tip);
        referPriceText = (TextView) headerView.findViewById(R.id.txt_refer_price);
        priceAllLayout = (LinearLayout) headerView.findViewById(R.id.ll_price_all);
        favImage = (ImageView) headerView.findViewById(R.id.image_fav);
        favLayout = (LinearLayout) headerView.findViewById(R.id.ll_fav);
        headImage = (CircleImageView) headerView.findViewById(R.id.detail_head);
        nicknameText = (TextView) headerView.findViewById(R.id.detail_nickname);
        descriptionText = (TextView) headerView.findViewById(R.id.txt_des);
        moreDescriptionText = (TextView) headerView.findViewById(R.id.txt_more_des);
        
        estimatePriceText = (TextView) footerView.findViewById(R.id.txt_estimate_price);
        postagePriceText = (TextView) footerView.findViewById(R.id.txt_postage_price);
        referPriceNoteText = (TextView) footerView.findViewById(R.id.txt_refer_price_shuoming);
        sourceText = (TextView) footerView.findViewById(R.id.txt_source);
        sourceLinkText = (TextView) footerView.findViewById(R.id.txt_source_link);
        arrivalTimeText = (TextView) footerView.findViewById(R.id.txt_arrival_time);
        referPriceTipText = (TextView) footerView.findViewById(R.id.txt_refer_price_tip);
        subclassText = (TextView) footerView.findViewById(R.id.txt_subclass);
        commentCountText = (TextView) footerView.findViewById(R.id.txt_comment_count);
        commentLayout = (LinearLayout) footerView.findViewById(R.id.ll_comment);
        commentAllLayout = (LinearLayout) footerView.findViewById(R.id.ll_comment_all);

        // Applies the initial state of the price explanation image. The flag starts false, so the
        // image starts hidden.
        if(priceDesVisible)
            perPriceDesImage.setVisibility(View.VISIBLE);
        else
            perPriceDesImage.setVisibility(View.GONE);

        // The top bar starts fully transparent over the cover picture. The scroll callback below
        // darkens it.
        barLayout.setBackgroundDrawable(new ColorDrawable(0x00000000));

        // The cover picture is forced to a square as wide as the screen. screenWidth is saved here
        // for the scroll fade.
        ViewGroup.LayoutParams params = firstPicImage.getLayoutParams();
        params.width = ViewUtils.getScreenSize(this).x;
        screenWidth = params.width;
        params.height = screenWidth;
        firstPicImage.setLayoutParams(params);

        // Of the scroll callbacks, only onScrollChanged does any work. It updates the bar colour,
        // which favourite icon is shown, the back icon and the scroll-to-top button.
        listView.setScrollViewCallbacks(new ObservableScrollViewCallbacks() {
            @Override
            public void onDownMotionEvent() {

            }

            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
                // From one screen width of scroll onward, the bar stays at alpha 0xd8 (216) and
                // the favourite icon moves from the header into the bar.
                if (scrollY >= screenWidth) {
                    barLayout.setBackgroundDrawable(new ColorDrawable(0xd8000000));
                    favBarImage.setVisibility(View.VISIBLE);
                    favImage.setVisibility(View.GONE);
                } else {
                    // Below that point the alpha grows linearly up to 216. Multiplying before
                    // dividing keeps integer precision; for example, a screen width of 1080 and a
                    // scrollY of 540 give alpha 108.
                    int alpha = 216 * scrollY / screenWidth;
                    barLayout.setBackgroundDrawable(new ColorDrawable(Color.argb(alpha, 0x00, 0x00, 0x00)));
                    favBarImage.setVisibility(View.GONE);
                    favImage.setVisibility(View.VISIBLE);
                }

                // At the very top the back icon uses its variant for the transparent bar; any
                // scroll switches it to the other variant.
                if(scrollY == 0)
                    ((ImageView) GrouponDetailNewActivity.this.findViewById(R.id.image_back)).setImageResource(R.drawable.details_nav_back_n);
                else
                    ((ImageView) GrouponDetailNewActivity.this.findViewById(R.id.image_back)).setImageResource(R.drawable.details_nav_back1_n);

                // The scroll-to-top button appears only after scrolling two full activity heights;
                // for example, 3600 pixels for a height of 1800.
                if(scrollY >= ViewUtils.getActivityScreenHeight(GrouponDetailNewActivity.this) * 2)
                    scrollButton.setVisibility(View.VISIBLE);
                else
                    scrollButton.setVisibility(View.GONE);
            }

            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {

            }
        });
    }

    /**
     * Points every tappable control at onClick. It runs on every bind, and setting the same
     * listener again simply replaces it.
     */
    private void bindClickListeners() {
        backImage.setOnClickListener(this);
        perPriceText.setOnClickListener(this);
        favLayout.setOnClickListener(this);
        favBarImage.setOnClickListener(this);
        sourceLinkText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        commentText.setOnClickListener(this);
        subclassText.setOnClickListener(this);
        serviceText.setOnClickListener(this);
        followButton.setOnClickListener(this);
        remindText.setOnClickListener(this);
        vipBuyText.setOnClickListener(this);
        dialogRemindText.setOnClickListener(this);
        endDeleteImage.setOnClickListener(this);
        scrollButton.setOnClickListener(this);
    }

    /**
     * Fills every header, footer and bottom-bar view from grouponResult. It runs after each
     * successful detail reply, so each step sets both the shown and the hidden case wherever a
     * later load could differ.
     */
    private void bindDetail() {
        if (grouponResult != null) {
            bindClickListeners();

            Post post = grouponResult.post;

            // The gallery list is rebuilt on every bind so that it matches the current reply. The
            // cover picture goes first, then the item pictures in order.
            imageUrls.clear();
            imageUrls.add(post.firstPic);
            for(ItemPic itemPic : grouponResult.post.itemPics){
                imageUrls.add(itemPic.picUrl);
            }

            // Header, footer and adapter are attached only once. ListView requires headers to be
            // added before setAdapter on older platform versions, and adding them again would
            // duplicate them.
            if (adapter == null) {
                itemList = new ArrayList<>();
                itemList.addAll(grouponResult.post.itemPics);
                listView.addHeaderView(headerView);
                listView.addFooterView(footerView);
                adapter = new SimpleListAdapter(this, itemList, R.layout.view_groupon_detail_item, new int[]{
                        R.id.image_item, R.id.txt_item_des
                }, this);
                listView.setAdapter(adapter);
            }

            // Resets the local clock to the server time in this reply. A tick chain starts only
            // for status 1; requestGrouponDetail already cancelled any previous chain, so two
            // chains never run at once.
            serverTime = CommonUtils.parseTimestamp(grouponResult.serverTime);
            if (post.status == 1) {
                timerHandler.sendEmptyMessage(0);
            }

            ImageLoader.getInstance().displayImage(post.headPic, headImage, ViewUtils.defaultOptions);

            ImageLoader.getInstance().displayImage(post.firstPic, firstPicImage,
                    ViewUtils.defaultOptions);
            
            // Opens the gallery at index 0, the cover picture, with the full URL list.
            firstPicImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(GrouponDetailNewActivity.this, GalleryActivity.class)
                            .putStringArrayListExtra("extra_url_list", imageUrls)
                            .putExtra("extra_position", 0);
                    go(intent);
                }
            });

            nicknameText.setText(post.nickname + " 推荐");
            
            // The sold count is hidden when it is zero; otherwise it is shown as "已拼N件".
            if(post.orderCount == 0){
                orderCountText.setVisibility(View.GONE);
            }else{
                orderCountText.setVisibility(View.VISIBLE);
                orderCountText.setText("已拼" + String.valueOf(post.orderCount) + "件");
            }
            
            // Both favourite icons, the one in the header and the one in the bar, are kept in the
            // same state. The favourite replies in updateUI switch them together.
            if(post.isFavorite) {
                favImage.setBackgroundResource(R.drawable.details_body_collect_h);
                favBarImage.setBackgroundResource(R.drawable.details_body_collect1_h);
            }else {
                favImage.setBackgroundResource(R.drawable.details_body_collect_n);
                favBarImage.setBackgroundResource(R.drawable.details_body_collect1_n);
            }

            titleText.setText(post.title);

            descriptionText.setText(post.description);
            
            // Only the value 1 shows the free-postage badge.
            if (grouponResult.post.isPostageFress == 1) {
                freePostText.setVisibility(View.VISIBLE);
            } else {
                freePostText.setVisibility(View.GONE);
            }

            PostExtData postExtData = post.postExtData;

            // Looks up the activity-level view by id rather than using the field. This view is
            // only hidden, never re-shown, when there is no VIP price.
            TextView vipPriceText = (TextView) this.findViewById(R.id.txt_vip_price);
            // The VIP price includes international postage; for example, a VIP price of 80 and
            // postage of 15 display as the formatted value of 95.
            if (postExtData.vipPrice != null && postExtData.vipPrice > 0) {
                vipPriceText.setText("VIP价格:￥" + CommonUtils.formatPrice(postExtData.vipPrice
                        + postExtData.internationalPostage));
            } else {
                vipPriceText.setVisibility(View.GONE);
            }

            // The header price is the estimated price plus international postage. The footer shows
            // the two parts separately; for example, 100 and 20 show as 120 in the header, and 100
            // and 20 in the footer.
            perPriceText.setText("￥"
                    + CommonUtils.formatPrice(postExtData.estimatePrice
                    + postExtData.internationalPostage));
            estimatePriceText.setText("￥"
                    + CommonUtils.formatPrice(postExtData.estimatePrice));
            postagePriceText.setText("￥"
                    + CommonUtils.formatPrice(postExtData.internationalPostage));

            // A positive reference price is shown struck through in the header and as plain text
            // in the footer note. Without one, both read "国内无售" and the two reference-price tips
            // are hidden.
            if (postExtData.referPrice > 0) {
                String referPrice = "￥"
                        + CommonUtils.formatPrice(postExtData.referPrice);
                referPriceText.setText(referPrice);
                // setFlags replaces every paint flag, so anti-aliasing has to be turned back on
                // right after setting the strike-through.
                referPriceText.getPaint().setFlags(
                        Paint.STRIKE_THRU_TEXT_FLAG);
                referPriceText.getPaint().setAntiAlias(true);
                TextView referText = (TextView)this.findViewById(
                        R.id.txt_refer_price_shuoming);
                referText.setText(referPrice);
            } else {
                referPriceText.setText("国内无售");
                TextView referText = (TextView)this.findViewById(
                        R.id.txt_refer_price_shuoming);
                referText.setText("国内无售");

                this.findViewById(R.id.txt_guoneijia_tip)
                        .setVisibility(View.GONE);
                this.findViewById(R.id.txt_refer_price_tip)
                        .setVisibility(View.GONE);
            }

            // Arrival time is shown as a number of days.
            arrivalTimeText.setText(postExtData.arrivalTime + "天");

            String source = "";
            if (!TextUtils.isEmpty(postExtData.source)) {
                source = postExtData.source;
            }
            sourceText.setText(source);

            // An empty buy channel hides the source link. A value starting with "http" becomes a
            // tappable "点击链接" that onClick opens in WebActivity; any other value is shown as plain
            // text.
            if (TextUtils.isEmpty(postExtData.buyChannel)) {
                sourceLinkText.setVisibility(View.GONE);
            } else {
                sourceLinkText.setVisibility(View.VISIBLE);
                if (postExtData.buyChannel.startsWith("http")) {
                    sourceLinkText.setOnClickListener(this);
                    sourceLinkText.setText("点击链接");
                } else {
                    sourceLinkText.setText(postExtData.buyChannel);
                }
            }

            // The option entry in the footer is shown only when the post has sub-classes to choose
            // from.
            if (grouponResult.postSubClassList != null
                    && grouponResult.postSubClassList.size() > 0) {
                subclassText.setVisibility(View.VISIBLE);
            } else {
                subclassText.setVisibility(View.GONE);
            }
            
            if(grouponResult.post.postAuthorityAttr != null && grouponResult.post.postAuthorityAttr.onlyNew == 1){
                onlyNewText.setVisibility(View.VISIBLE);
            }else{
                onlyNewText.setVisibility(View.GONE);
            }
            
            // A new-user-only post is locked for anyone with a previous order. The VIP check below
            // runs after this one, so when both apply the button reads "VIP专享".
            if(grouponResult.post.postAuthorityAttr != null && grouponResult.post.postAuthorityAttr.onlyNew == 1
                    && grouponResult.userOrderCount > 0){
                followButton.setEnabled(false);
                followButton.setBackgroundColor(getResources().getColor(R.color.div_grey));
                followButton.setText("新用户专享");
            }

            if(grouponResult.post.postAuthorityAttr != null && grouponResult.post.postAuthorityAttr.onlyVip == 1){
                onlyVipText.setVisibility(View.VISIBLE);
            }else{
                onlyVipText.setVisibility(View.GONE);
            }
            
            // A VIP-only post is locked unless userLevel is 2, the same value the VIP-payment
            // event writes.
            if (grouponResult.post.postAuthorityAttr != null && grouponResult.post.postAuthorityAttr.onlyVip == 1 && grouponResult.userLevel != 2) {
                followButton.setEnabled(false);
                followButton.setBackgroundColor(getResources().getColor(R.color.div_grey));
                followButton.setText("VIP专享");
            }

            // Status 2 or 3, or every option out of stock, forces the expired look.
            // showExpiredState also cancels the tick that may have just been started above.
            if (grouponResult.post.status == 2 || grouponResult.post.status == 3 || isSoldOut()) {
                showExpiredState();
            }

            renderComments(grouponResult.commentOldList);
        }
    }
    
    /**
     * Entry point for the first load, for pull-to-refresh and for the 1024 activity result. It
     * always reloads the detail, and it fetches address and ID data only when its cache file is
     * missing and a user is logged in.
     */
    private void loadUserInfoCaches() {
        requestGrouponDetail();
        // If reading a cache throws, the exception is printed and that fetch is skipped, because
        // the check below never runs.
        try{
            Object addressObject = FileUtils.readObjectFromPath(getFilesDir()
                    + "/.com.first/address.cache");
            if(addressObject == null && getCurrentUser() != null){
                RequestManager.getInstance(this).request(
                        HostSet.FIND_USER_ADDRESS_INFOS, UserAddressInfosResult.class, this,
                        new Object[]{new EasyMap()});
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        try{
            Object idOjb = FileUtils.readObjectFromPath(getFilesDir()
                    + "/.com.first/id.cache");
            if(idOjb == null && getCurrentUser() != null){
                RequestManager.getInstance(this).request(
                        HostSet.FIND_USER_ID_INFO, FindUserIDResult.class, this,
                        new Object[]{new EasyMap()});
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Cancels the running countdown before asking for fresh data, so the next bindDetail can start
     * a single new chain.
     */
    private void requestGrouponDetail() {
        timerHandler.removeMessages(0);
        EasyMap params = new EasyMap();
        params.put("id", postId);
        params.put("user_id", userId);
        // Logged-in users hit GET_GROUPON and anonymous users hit GET_GROUPON_DETAIL. updateUI
        // treats both replies the same way.
        if(SharedPrefs.getUser(this) != null)
            RequestManager.getInstance(this).request(
                    HostSet.GET_GROUPON, GrouponResult.class, this, new Object[]{params});
        else
            RequestManager.getInstance(this).request(
                    HostSet.GET_GROUPON_DETAIL, GrouponResult.class, this, new Object[]{params});
    }

    /**
     * Before the begin time the buy button is visible but disabled and the reminder button is
     * hidden.
     */
    private void showUpcomingState() {
        followButton.setVisibility(View.VISIBLE);
        followButton.setEnabled(false);
        followButton.setBackgroundColor(getResources().getColor(R.color.div_grey));
        followButton.setText("即将开启");
        remindText.setVisibility(View.GONE);
    }

    /**
     * Stops the countdown, disables the buy button with the "已过期" text and greys the header price.
     */
    private void showExpiredState() {
        timerHandler.removeMessages(0);
        followButton.setEnabled(false);
        followButton.setVisibility(View.VISIBLE);
        followButton.setBackgroundResource(R.color.line);
        followButton.setText("已过期");
        remindText.setVisibility(View.GONE);
        perPriceText.setTextColor(getResources().getColor(R.color.line));
        timeLeftText.setText("拼单已结束");
    }

    /**
     * Re-enables the buy button as "立即拼单" on each tick, then reapplies the same new-user and VIP
     * locks as bindDetail, in the same order.
     */
    private void showBuyableState() {
        remindText.setVisibility(View.GONE);
        
        followButton.setVisibility(View.VISIBLE);
        followButton.setEnabled(true);
        followButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        followButton.setText("立即拼单");

        if(grouponResult.post.postAuthorityAttr != null && grouponResult.post.postAuthorityAttr.onlyNew == 1
                && grouponResult.userOrderCount > 0){
            followButton.setEnabled(false);
            followButton.setBackgroundColor(getResources().getColor(R.color.div_grey));
            followButton.setText("新用户专享");
        }
        
        if (grouponResult.post.postAuthorityAttr != null && grouponResult.post.postAuthorityAttr.onlyVip == 1 && grouponResult.userLevel != 2) {
            followButton.setEnabled(false);
            followButton.setBackgroundColor(getResources().getColor(R.color.div_grey));
            followButton.setText("VIP专享");
        }
    }
    
    /**
     * Reflects post.isLike on the reminder button. The like replies in updateUI set the flag first
     * and then call this method.
     */
    private void updateRemindState() {
        if(grouponResult.post.isLike) {
            remindText.setBackgroundColor(getResources().getColor(R.color.grey_line));
            remindText.setText("已开启提醒");
        }else {
            remindText.setBackgroundColor(getResources().getColor(R.color.groupon_remind_btn));
            remindText.setText("我想买");
        }
    }

    /**
     * Flips the flag and applies it, so the header price tap toggles the explanation image on and
     * off.
     */
    private void togglePriceDes() {
        priceDesVisible = !priceDesVisible;
        perPriceDesImage.setVisibility(priceDesVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the "want to buy" bar with texts chosen by userLevel. Its buttons lead to txt_vip_buy,
     * image_end_del and txt_dialog_remind in onClick, and each of them hides the bar again.
     */
    private void showWantBuyBar() {
        wantBuyLayout.setVisibility(View.VISIBLE);
        wantBuyLayout.setOnClickListener(this);
        endDeleteImage.setOnClickListener(this);
        vipBuyText.setOnClickListener(this);
        TextView dialogRemindText = (TextView) this.findViewById(R.id.txt_dialog_remind);
        dialogRemindText.setOnClickListener(this);
        if(grouponResult.userLevel == 2) {
            wantBuyTipText.setText(R.string.want_buy_vip_tip);
            vipBuyText.setText(R.string.want_buy_vip);
        }else{
            wantBuyTipText.setText(R.string.want_buy_normal_tip);
            vipBuyText.setText(R.string.want_buy_normal);
        }
    }

    private void hideWantBuyBar() {
        wantBuyLayout.setVisibility(View.GONE);
    }

    /**
     * Returns early when the chooser is already showing, so repeated taps cannot stack popups.
     * Each opening gets the current serverTime.
     */
    private void showSubClassPopup() {
        if(buyPopup != null && buyPopup.isShowing())
            return;

        buyPopup = new ChooseSubclassPopup(this, grouponResult, 1, serverTime);
        buyPopup.showAtLocation((View) this.findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
    }

    /**
     * With no sub-classes, the post counts as sold out only when its stock is known and exactly 0.
     * With sub-classes, it is sold out only when every sub-class has a known stock of 0 or less.
     */
    private boolean isSoldOut() {
        if(grouponResult.postSubClassList == null || grouponResult.postSubClassList.size() == 0) {
            return grouponResult.post.stock != null && grouponResult.post.stock == 0;
        } else{
            // Any sub-class with null or positive stock ends the loop as available. For example,
            // stocks [0, null] give false and stocks [0, -1] give true.
            for(PostSubClass postSubClass : grouponResult.postSubClassList){
                if(postSubClass.stock != null && postSubClass.stock <= 0)
                    continue;
                else
                    return false;
            }
            return true;
        }
    }

    /**
     * Plays the two halves of the broken-heart animation when a favourite is removed. Both halves
     * are hidden when the right half's animation ends, so the left half is assumed to finish no
     * later.
     */
    private void playBrokenAnimation() {
        final View leftView = this.findViewById(R.id.image_broken_left);
        final View rightView = this.findViewById(R.id.image_broken_right);
        final Animation rightAni = AnimationUtils.loadAnimation(this, R.anim.anim_rotate_right);
        rightAni.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                leftView.setVisibility(View.GONE);
                rightView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        Animation leftAni = AnimationUtils.loadAnimation(this, R.anim.anim_rotate_left);
        leftView.setVisibility(View.VISIBLE);
        rightView.setVisibility(View.VISIBLE);
        leftView.startAnimation(leftAni);
        rightView.startAnimation(rightAni);
    }

    /**
     * Shows the heart, plays the scale animation once and hides the heart again when it ends. It
     * runs after a favourite is created.
     */
    private void playLoveAnimation() {
        final View loveView = this.findViewById(R.id.image_love);
        Animation scaleAnim = AnimationUtils.loadAnimation(this, R.anim.anim_love_scale);
        scaleAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loveView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        loveView.setVisibility(View.VISIBLE);
        loveView.startAnimation(scaleAnim);
    }


    private void scrollToTop() {
        listView.smoothScrollToPosition(0);
    }

    /**
     * Share target from the share popup. Channel 10 later posts to the WeChat chat scene.
     */
    @Override
    public void onFriendClick() {
        requestShareUrl(10);
    }

    /**
     * Binds one picture row. The image tag is position + 1, which is the matching index in
     * imageUrls, and a tap opens the gallery there.
     */
    @Override
    public void onItemBind(SimpleListAdapter.ListItemHolder holder, Object item, int position) {
        ItemPic itemPic = (ItemPic) itemList.get(position);

        final ImageView image = holder.images.get(0);
        image.setTag(position + 1);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is always an Integer set just above, so the cast to int succeeds; the
                // emptiness check only guards its string form.
                if(!TextUtils.isEmpty(v.getTag().toString())){
                    int position = (int)v.getTag();
                    Intent intent = new Intent(GrouponDetailNewActivity.this, GalleryActivity.class)
                            .putStringArrayListExtra("extra_url_list", imageUrls)
                            .putExtra("extra_position", position);
                    go(intent);
                }
            }
        });
        TextView desText = holder.texts.get(0);
        if (TextUtils.isEmpty(itemPic.description)) {
            desText.setVisibility(View.GONE);
        } else {
            desText.setVisibility(View.VISIBLE);
            desText.setText(itemPic.description);
        }
        // Captured so that the asynchronous load can tell whether this ImageView still belongs to
        // the same row when the bitmap arrives.
        final int tagPosition = position + 1;
        ImageLoader.getInstance().loadImage(itemPic.picUrl, ViewUtils.defaultOptions,
                new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(final String picUrl, View view, Bitmap bitmap) {
                // A recycled view carries a different tag by the time a late bitmap arrives.
                // Skipping it keeps one row's picture out of another row.
                if (!Integer.valueOf(tagPosition).equals(image.getTag())) {
                    return;
                }
                // Sizes the image to the bitmap's aspect at full width instead of handing the
                // bitmap to a fixed-size view.
                ViewUtils.setImageFitWidth(GrouponDetailNewActivity.this, image, bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }

    /**
     * The other share target; any channel other than 10, here 11, posts to the WeChat timeline
     * scene.
     */
    @Override
    public void onGroupClick() {
        requestShareUrl(11);
    }
    
    /**
     * Registers for EventBus, inflates header and footer before bindViews needs them, reads the
     * ids, wires the pull-to-refresh and starts the first load. onDestroy undoes the registration.
     */
    @Override
    protected void mainCode(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_groupon_detail_new);
        actionbar.hide();
        
        headerView = LayoutInflater.from(this).inflate(R.layout.view_detail_header, null);
        footerView = LayoutInflater.from(this).inflate(R.layout.view_detail_footer, null);

        Intent intent = getIntent();
        // Both extras must be present; otherwise postId and userId keep their default 0.
        if (intent != null
                && intent.hasExtra("post_id")
                && intent.hasExtra("user_id")) {
            postId = intent.getIntExtra("post_id", 0);
            userId = intent.getIntExtra("user_id", 0);
        }
        
        bindViews();
        swipeLayout.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        swipeLayout.setOnRefreshListener(this);

        loadUserInfoCaches();
    }

    /**
     * Only request code 1024 with RESULT_OK reloads the page and the user caches. Every other
     * result is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1024 && resultCode == Activity.RESULT_OK) {
            loadUserInfoCaches();
        }
    }

    /**
     * Single click dispatcher for this screen. Most actions first check for a logged-in user and
     * show a login prompt anchored to the bottom bar when there is none.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        LoginPromptPopup loginPromptPopup;
        switch (v.getId()) {
            case R.id.txt_comment:
            case R.id.ll_shafa:
                if (SharedPrefs.getUser(this) == null) {
                    loginPromptPopup = new LoginPromptPopup(this);
                    loginPromptPopup.showAtLocation((View) this.findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                } else {
                    // -1 and "" mark a new top-level comment rather than a reply.
                    showCommentDialog(-1, "");
                }
                break;
            case R.id.txt_more_comment:
                intent = new Intent(GrouponDetailNewActivity.this, CommentActivity.class);
                intent.putExtra("ITEM_ID", postId);
                intent.putExtra("USER_ID", userId);
                startActivity(intent);
                break;
            case R.id.txt_share:
                if (SharedPrefs.getUser(this) == null) {
                    loginPromptPopup = new LoginPromptPopup(this);
                    loginPromptPopup.showAtLocation((View) this.findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                } else {
                    // Opens the share sheet. The listener callbacks onFriendClick and onGroupClick
                    // continue the flow.
                    TopicSharePopup.create(this).setListener(this).show(bottomLayout);
                }
                break;
            case R.id.txt_service:
                if (SharedPrefs.getUser(this) == null) {
                    loginPromptPopup = new LoginPromptPopup(this);
                    loginPromptPopup.showAtLocation((View) this.findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                } else {
                    // Sends a tracking event tagged with this post, then opens customer-service
                    // chat carrying the post's id, title, picture, price and URL. The price is
                    // formatted the same way as the header price.
                    EasyMap pvcParams = new EasyMap();
                    pvcParams.put("code", 1009);
                    pvcParams.put("biz_json", "{post_id:" + postId + "}");
                    RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, new Object[]{pvcParams});
                    
                    Intent chatIntent = new Intent(this, ChatActivity.class);
                    chatIntent.putExtra("head", grouponResult.serviceUser.headPic);
                    chatIntent.putExtra("chatName", "" + grouponResult.serviceUser.userId);
                    chatIntent.putExtra("nickName", grouponResult.serviceUser.nickname);
                    chatIntent.putExtra("order_id", grouponResult.post.id);
                    chatIntent.putExtra("order_title", grouponResult.post.title);
                    chatIntent.putExtra("order_pic", grouponResult.post.firstPic);
                    chatIntent.putExtra("order_price", "￥" + CommonUtils.formatPrice(
                            grouponResult.post.postExtData.estimatePrice +
                                    grouponResult.post.postExtData.internationalPostage));
                    chatIntent.putExtra("order_uid", grouponResult.post.userId);
                    chatIntent.putExtra("message_type", "track");
                    chatIntent.putExtra("item_url", grouponResult.url);
                    chatIntent.putExtra("queueName", "shouqian");
                    go(chatIntent);
                }
                break;
            case R.id.txt_remind:
                if (getCurrentUser() == null) {
                    loginPromptPopup = new LoginPromptPopup(this);
                    loginPromptPopup.showAtLocation((View) this.findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                } else {
                    EasyMap params = new EasyMap();
                    params.put("id", postId);
                    params.put("user_id", userId);
                    params.put("type", 6);
                    // When a reminder is already set, the tap removes it directly. Otherwise the
                    // want-buy bar opens, and the actual CREATE_LIKE request is sent from its
                    // remind button.
                    if(grouponResult.post.isLike) {
                        RequestManager.getInstance(this).request(HostSet.REMOVE_LIKE, EasyMap.class, this, new Object[]{params});
                    }else {
                        showWantBuyBar();
                    }
                }
                break;
            case R.id.ll_fav:
            case R.id.image_fav_bar:
                if (SharedPrefs.getUser(this) == null) {
                    loginPromptPopup = new LoginPromptPopup(this);
                    loginPromptPopup.showAtLocation((View) this.findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                } else {
                    if (grouponResult == null) {
                        return;
                    }
                    // The favourite state changes only when the server replies: updateUI flips
                    // isFavorite and the icons. Each direction also sends its own tracking event.
                    if (grouponResult.post.isFavorite) {
                        EasyMap params = new EasyMap();
                        params.put("item_id", grouponResult.post.id);
                        RequestManager.getInstance(this).request(HostSet.REMOVE_ITEM_FAVORITE, EasyMap.class, this, new Object[]{params});

                        EasyMap pvcParams = new EasyMap();
                        pvcParams.put("code", 1013);
                        pvcParams.put("biz_json", "{post_id:" + postId + "}");
                        RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, new Object[]{pvcParams});
                    } else {
                        EasyMap params = new EasyMap();
                        params.put("seller_id", grouponResult.post.userId);
                        params.put("item_id", grouponResult.post.id);
                        params.put("type", 6);
                        RequestManager.getInstance(this).request(HostSet.CREATE_ITEM_FAVORITE, EasyMap.class, this, new Object[]{params});

                        EasyMap pvcParams = new EasyMap();
                        pvcParams.put("code", 1005);
                        pvcParams.put("biz_json", "{post_id:" + postId + "}");
                        RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, new Object[]{pvcParams});
                    }
                }
                break;
            case R.id.image_back:
                finish();
                break;
            case R.id.detail_scroll:
                scrollToTop();
                break;
            case R.id.txt_subclass: {
                if (SharedPrefs.getUser(this) == null) {
                    loginPromptPopup = new LoginPromptPopup(this);
                    loginPromptPopup.showAtLocation((View) this.findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                } else {
                    showSubClassPopup();
                }
                break;
            }
            case R.id.btn_follow: {
                if (SharedPrefs.getUser(this) == null) {
                    loginPromptPopup = new LoginPromptPopup(this);
                    loginPromptPopup.showAtLocation((View) this.findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                } else {
                    // Posts with sub-classes always go through the option chooser, and the code
                    // below runs only for posts without them.
                    boolean hasSubClass = false;
                    if (grouponResult.postSubClassList != null
                            && grouponResult.postSubClassList.size() > 0) {
                        hasSubClass = true;
                        showSubClassPopup();
                    }
                    if (!hasSubClass) {
                        // For shippingType 3, the first purchase shows a one-time notice. Its
                        // dismiss button stores the shown flag and then starts the same order as
                        // the direct path, and the return keeps the order from starting twice.
                        if (!SharedPrefs.isZhiyouTipShown(this) && grouponResult.post.shippingType
                                == 3) {
                            final TextAlertDialog dialog = new TextAlertDialog(GrouponDetailNewActivity
                                    .this).build().setContent("您正在购买“直邮”商品,此类商品的到货时间更短哦")
                                    .setTitle("温馨提醒");
                            dialog.getCancelView().setText("我知道了");
                            dialog.getCancelView().setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    SharedPrefs.setZhiyouTipShown
                                            (GrouponDetailNewActivity.this, true);
                                    Intent intent = new Intent(GrouponDetailNewActivity.this, SubmitOrderActivity.class);
                                    intent.putExtra("param_count_array", new int[]{1});
                                    intent.putExtra("param_groupon_detail", grouponResult);
                                    intent.putExtra("param_item_type", 1);
                                    startActivity(intent);
                                }
                            });
                            dialog.show();
                            return;
                        }
                        // Starts the order with a quantity array of {1}, the whole detail result
                        // and item type 1.
                        intent = new Intent(GrouponDetailNewActivity.this, SubmitOrderActivity.class);
                        intent.putExtra("param_count_array", new int[]{1});
                        intent.putExtra("param_groupon_detail", grouponResult);
                        intent.putExtra("param_item_type", 1);
                        startActivity(intent);
                    }
                }
                break;
            }
            case R.id.txt_vip_buy:
                hideWantBuyBar();
                // A user at level 2 goes to MainActivity with the "goAssistant" flag; everyone
                // else goes to the VIP payment screen.
                if (grouponResult.userLevel == 2) {
                    intent = new Intent(this, MainActivity.class);
                    intent.putExtra("goAssistant", true);
                    go(intent);
                } else {
                    intent = new Intent(this, VIPPayActivity.class).putExtra("vip_pay", true);
                    go(intent);
                }
                break;
            case R.id.image_end_del:
                hideWantBuyBar();
                break;
            // Hides the bar and asks the server to create the reminder. The CREATE_LIKE reply sets
            // isLike and updates the button.
            case R.id.txt_dialog_remind: {
                hideWantBuyBar();
                EasyMap params = new EasyMap();
                params.put("id", postId);
                params.put("user_id", userId);
                params.put("type", 6);
                RequestManager.getInstance(this).request(HostSet.CREATE_LIKE, EasyMap.class, this, new Object[]{params});
                break;
            }
            // Sends a tracking event and then opens the buy channel in WebActivity. The link is
            // only made tappable in bindDetail when the channel starts with "http".
            case R.id.txt_source_link: {
                EasyMap pvcParams = new EasyMap();
                pvcParams.put("code", 1008);
                pvcParams.put("biz_json", "{post_id:" + postId + "}");
                RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, new Object[]{pvcParams});
                
                String url = grouponResult.post.postExtData.buyChannel;
                intent = new Intent(this, WebActivity.class);
                intent.putExtra("url", url);
                go(intent);
                break;
            }
            case R.id.txt_per_price:
                togglePriceDes();
                break;
            default:
                break;
        }
    }

    /**
     * Cancels any pending tick so the handler stops touching views after destruction, and
     * unregisters the subscriber registered in mainCode.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timerHandler.removeMessages(0);
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus calls this on the main thread after a VIP payment. Raising userLevel changes later
     * want-buy and VIP-buy choices, but the buy button keeps its lock until the next bind or tick.
     */
    public void onEventMainThread(EventVipPaySuccess event) {
        grouponResult.userLevel = 2;
    }

    /**
     * Pull-to-refresh reloads everything. The detail reply branch in updateUI stops the spinner.
     */
    @Override
    public void onRefresh() {
        loadUserInfoCaches();
    }

    /**
     * Callback for every request this screen sends, matched by api code. The two cache replies
     * return before the general failure handling, so a failure of either one is silent.
     */
    @Override
    public void updateUI(Object result, int apiId, int resultCode) {
        // On success the address list is written to the cache file that loadUserInfoCaches checks,
        // so later visits skip this request.
        if(HostSet.FIND_USER_ADDRESS_INFOS.getCode() == apiId) {
            if(resultCode == 1) {
                UserAddressInfosResult addressInfosResult = (UserAddressInfosResult) result;
                try {
                    FileUtils.writeObjectToFile(addressInfosResult.list, getFilesDir() + "/.com.first/address.cache");
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            return;
        }

        if(HostSet.FIND_USER_ID_INFO.getCode() == apiId) {
            if(1 == resultCode){
                FindUserIDResult idResult = (FindUserIDResult) result;
                // The ID list is cached only when it is non-empty. An empty reply leaves the file
                // missing, so the request is repeated on the next load.
                if(idResult.idNumberList != null && idResult.idNumberList.size() > 0){
                    try {
                        FileUtils.writeObjectToFile(idResult.idNumberList, getFilesDir() + "/.com.first/id.cache");
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            return ;
        }

        // Any other failed request dismisses progress and shows the result, which is treated as a
        // message string.
        if (resultCode != 1) {
            this.dismissProgress();
            this.showTips((String) result);
        }else {
            // A successful detail reply stops the refresh spinner and progress, replaces
            // grouponResult and re-binds the whole page.
            if (HostSet.GET_GROUPON.getCode() == apiId || HostSet.GET_GROUPON_DETAIL.getCode() == apiId) {
                if(swipeLayout.isRefreshing())
                    swipeLayout.setRefreshing(false);
                this.dismissProgress();
                if (1 == resultCode){
                    grouponResult = (GrouponResult) result;
                    bindDetail();
                }
            }
            // The favourite is confirmed by the server only now, so the flag, both icons and the
            // heart animation all change here together.
            if(HostSet.CREATE_ITEM_FAVORITE.getCode() == apiId) {
                grouponResult.post.isFavorite = true;
                favImage.setBackgroundResource(R.drawable.details_body_collect_h);
                favBarImage.setBackgroundResource(R.drawable.details_body_collect1_h);
                playLoveAnimation();
            }
            if(HostSet.REMOVE_ITEM_FAVORITE.getCode() == apiId) {
                grouponResult.post.isFavorite = false;
                favImage.setBackgroundResource(R.drawable.details_body_collect_n);
                favBarImage.setBackgroundResource(R.drawable.details_body_collect1_n);
                playBrokenAnimation();
            }
            // Builds a WeChat web-page message from the share URL, the post title and description,
            // and a thumbnail taken from the cover picture or the app icon. Each channel also
            // sends its own tracking event.
            if(HostSet.GET_SHARE_ITEM_URL.getCode() == apiId) {
                dismissProgress();
                GetShareUrlResult shareUrlResult = (GetShareUrlResult) result;
                if(shareChannel == 10) {
                    // 微信好友分享统计
                    EasyMap pvcParams = new EasyMap();
                    pvcParams.put("code", 1006);
                    pvcParams.put("biz_json", "{post_id:" + postId + "}");
                    RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, new Object[]{pvcParams});
                    
                    WXWebpageObject webPage = new WXWebpageObject();
                    webPage.webpageUrl = shareUrlResult.url;
                    com.tencent.mm.opensdk.modelmsg.WXMediaMessage msg = new com.tencent.mm.opensdk.modelmsg.WXMediaMessage();
                    msg.title = grouponResult.post.title;
                    msg.description = grouponResult.post.description;
                    msg.mediaObject = webPage;
                    // loadImageSync fetches the cover synchronously on the calling thread before
                    // the thumbnail is made from it.
                    Bitmap bitmap = null;
                    if(!TextUtils.isEmpty(grouponResult.post.firstPic))
                        bitmap = BitmapUtils.createThumbnail(ImageLoader.getInstance().loadImageSync(grouponResult.post.firstPic));
                    else
                        bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_share);
                    msg.setThumbImage(bitmap);
                    com.tencent.mm.opensdk.openapi.IWXAPI api = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(this,
                            "YOUR_WECHAT_APP_ID");
                    com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req req = new com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req();
                    // The current time in milliseconds gives each share request its own
                    // transaction string.
                    req.transaction = "" + System.currentTimeMillis();
                    req.message = msg;
                    // Scene 0 is the WeChat chat scene (WXSceneSession); the timeline branch below
                    // uses scene 1 (WXSceneTimeline).
                    req.scene = 0;
                    api.sendReq(req);
                }else {
                    // 微信朋友圈分享统计
                    EasyMap pvcParams = new EasyMap();
                    pvcParams.put("code", 1007);
                    pvcParams.put("biz_json", "{post_id:" + postId + "}");
                    RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, new Object[]{pvcParams});
                    
                    WXWebpageObject webPage = new WXWebpageObject();
                    webPage.webpageUrl = shareUrlResult.url;
                    com.tencent.mm.opensdk.modelmsg.WXMediaMessage msg = new com.tencent.mm.opensdk.modelmsg.WXMediaMessage();
                    msg.title = grouponResult.post.title;
                    msg.description = grouponResult.post.description;
                    msg.mediaObject = webPage;
                    Bitmap bitmap = null;
                    if(!TextUtils.isEmpty(grouponResult.post.firstPic))
                        bitmap = BitmapUtils.createThumbnail(ImageLoader.getInstance().loadImageSync(grouponResult.post.firstPic));
                    else
                        bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon_share);
                    msg.setThumbImage(bitmap);
                    com.tencent.mm.opensdk.openapi.IWXAPI api = com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(this,
                            "YOUR_WECHAT_APP_ID");
                    com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req req = new com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req();
                    req.transaction = "" + System.currentTimeMillis();
                    req.message = msg;
                    req.scene = 1;
                    api.sendReq(req);
                }
            }

            // After a comment is posted, the editor and its keyboard are closed if still open, and
            // the detail is reloaded so that the new comment and count appear.
            if(HostSet.CREATE_ITEM_COMMENT.getCode() == apiId) {
                dismissProgress();
                if(commentPopup != null && commentPopup.isShowing()) {
                    commentPopup.dismiss();
                    commentPopup.hideKeyboard();
                }
                showTips("评论成功");
                requestGrouponDetail();
            }

            // Deletion also reloads the whole detail rather than removing the row locally.
            if(HostSet.REMOVE_ITEM_COMMENT.getCode() == apiId) {
                dismissProgress();
                showTips("删除评论成功");
                requestGrouponDetail();
            }

            // Reminder replies set isLike and restyle the button without reloading the page.
            if(HostSet.CREATE_LIKE.getCode() == apiId) {
                grouponResult.post.isLike = true;
                updateRemindState();
                showTips("开售提醒成功，拼单再次开启时我们会以短信方式提醒您！");
            }
            if(HostSet.REMOVE_LIKE.getCode() == apiId) {
                grouponResult.post.isLike = false;
                updateRemindState();
                showTips("取消开售提醒成功！");
            }
        }
    }
}
