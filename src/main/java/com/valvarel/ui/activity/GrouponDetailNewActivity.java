/*
 * Shows one group-buy item's detail screen: it loads the item from the server, draws it into a
 * list with a header and footer, and handles buying, favouriting, sale reminders, comments and
 * sharing to WeChat. mainCode inflates the header and footer, reads the post and user ids, binds
 * views and calls loadData. Every network reply comes back through updateUI, which tells requests
 * apart by request id. A detail reply replaces grouponResult and calls renderDetail, and most
 * click handlers then read that shared object. Message 0 on the handler is posted for items with
 * status 1; it is removed before each reload, on expiry and in onDestroy.
 */
package com.valvarel.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import com.valvarel.adapter.PayRuleAdapter;
import com.valvarel.model.Comment;
import com.valvarel.model.ItemPic;
import com.valvarel.model.Post;
import com.valvarel.model.PostExtData;
import com.valvarel.model.PostSubClass;
import com.valvarel.model.event.EventVipPaySuccess;
import com.valvarel.model.result.FindUserIDResult;
import com.valvarel.model.result.GetShareUrlResult;
import com.valvarel.model.result.GrouponResult;
import com.valvarel.model.result.UserAddressInfosResult;
import com.valvarel.util.BitmapUtil;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.ResultCode;
import com.valvarel.util.base.DialogBuilder;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;
import com.valvarel.view.CircleImageView;
import com.valvarel.view.GrouponSpecDialog;
import com.valvarel.view.LoginPromptPopup;
import com.valvarel.view.ReplyPopup;
import com.valvarel.view.ShareDialog;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

public class GrouponDetailNewActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener, PayRuleAdapter.PayRuleBinder, ShareDialog.ShareListener {
    private List<Object> itemPics;
    private PayRuleAdapter picAdapter;
    SwipeRefreshLayout swipeRefresh;
    CircleImageView headImage;
    ImageView backImage, leftImage, favImage, favBarImage, perPriceDesImage;
    ImageView loveImage, brokenLeftImage, brokenRightImage, endBgImage, endDeleteImage;
    ImageButton scrollButton;
    ObservableListView listView;
    RelativeLayout bottomLayout, detailLayout, wantBuyLayout, barLayout;
    LinearLayout priceLayout, priceAllLayout, favLayout,
            commentLayout, commentAllLayout;
    TextView nicknameView, descView, perPriceView, referPriceView,
            orderCountView, vipPriceView,
            titleTopView, onlyVipView, onlyNewView,
            freePostView, timeLeftView, domesticTipView, wantBuyTipView, vipBuyButton,
            dialogRemindButton, moreDescView, estimatePriceView, postagePriceView, referPriceTipView,
            referPriceNoteView, commentCountView, arrivalTimeView, subclassView, sourceView, sourceLinkView;
    ArrayList<String> picUrls = new ArrayList<String>();
    GrouponResult grouponResult = new GrouponResult();
    private int postId;
    private int userId;
    long serverTimeMillis;
    private boolean priceExpanded = false;
    private Handler handler = new GrouponHandler(this);
    int picSize;
    private int shareChannel;
    private ReplyPopup commentPopup;
    private GrouponSpecDialog buyPopup;
    TextView commentButton;
    TextView shareButton;
    TextView serviceButton;
    TextView followButton;
    TextView remindButton;

    View headerView, footerView;

    /**
     * Stores the channel in a field because the reply arrives later in updateUI, which sends to a
     * WeChat chat for 10 and to Moments for any other value. The progress shown here is dismissed
     * in that reply branch. It reads the loaded post's id and seller id. The share button gets its
     * listener only in renderDetail, so this runs only after a detail reply has been drawn.
     */
    private void requestShareUrl(int shareChannel) {
        this.shareChannel = shareChannel;
        showProgress(-1);
        EasyMap params = new EasyMap();
        params.put("item_id", grouponResult.post.id);
        params.put("seller_id", grouponResult.post.userId);
        params.put("share_channel_id", shareChannel);
        params.put("type", 6);
        RequestSender.getInstance(this).send(HostSet.GET_SHARE_ITEM_URL, GetShareUrlResult.class, this, params);
    }

    /**
     * Keeps the popup in commentPopup so that a successful CREATE_ITEM_COMMENT reply can dismiss
     * and reset it. The comment button passes -1 and an empty name, which the popup receives as
     * the reply target for a top-level comment.
     */
    final void showCommentDialog(int parentBuyerId, String parentBuyerName) {
        commentPopup = new ReplyPopup(this, postId, userId, parentBuyerId, parentBuyerName);
        commentPopup.showAtLocation(findViewById(R.id.rl_detail), Gravity.TOP, 0, 0);
        commentPopup.onShown();
    }

    /**
     * Rebuilds the comment section from nothing on each call; removeAllViews keeps refreshes from
     * stacking duplicate rows. A null or empty list gets a placeholder row whose clicks go to
     * onClick. The count label shows post.commentCount, the server total, and not the list size.
     * For example, a total of 12 with 5 loaded comments reads "(共12条评论)" and adds the "more" row.
     */
    private void showComments(List<Comment> commentList) {
        commentLayout.removeAllViews();
        if (commentList == null || commentList.size() == 0) {    // 没有评论的情形
            View noCommentLayout = LayoutInflater.from(this).inflate(R.layout.view_no_comment, null);
            noCommentLayout.setOnClickListener(this);
            commentLayout.addView(noCommentLayout);
            commentCountView.setText("");
        } else {
            commentCountView.setText("(共" + grouponResult.post.commentCount + "条评论)");
            for (Comment comment : commentList) {
                // A fresh row is inflated for each comment and added to commentLayout in list
                // order.
                View commentView = LayoutInflater.from(this).inflate(R.layout.view_comment_item, null);

                // 隐去最后一个Item的分隔线
                if (comment == commentList.get(commentList.size() - 1)) {
                    // The last element is found by reference comparison, so only the final row
                    // loses its divider.
                    commentView.findViewById(R.id.view_line).setVisibility(View.GONE);
                }

                // 记录该评论对应的用户Id及用户昵称
                commentView.setTag(R.id.tag_reply_id, comment.buyerId);
                // The author's id and nickname are stored on the row under two tag keys, so they
                // can be read back from the view later.
                commentView.setTag(R.id.tag_reply_name, comment.buyerNickname);

                ImageView headImage = (ImageView) commentView.findViewById(R.id.image_head);
                TextView nicknameView = (TextView) commentView.findViewById(R.id.txt_nickname);
                TextView timeView = (TextView) commentView.findViewById(R.id.txt_time);
                TextView commentView1 = (TextView) commentView.findViewById(R.id.txt_comment);

                String buyerNickname = comment.buyerNickname;
                // Comments written by the logged-in user show "我" (me) in place of their nickname.
                // A null user means no one is logged in, and then every nickname is shown as
                // written.
                if (UserManager.getUser(this) != null && UserManager.getUser(this).getId() == comment.buyerId) {
                    buyerNickname = "我";
                }

                if (TextUtils.isEmpty(comment.replyToUserNick)) {
                    // A comment with no reply target shows just the author. Otherwise it shows
                    // "author 回复 target" with the middle word in grey through Html.fromHtml. The
                    // target becomes "我" when the reply is aimed at the logged-in user.
                    nicknameView.setText(buyerNickname);
                } else {
                    if (UserManager.getUser(this) != null && comment.replyToUserId == UserManager.getUser(this).getId()) {
                        nicknameView.setText(Html.fromHtml(buyerNickname + " <font color='#999999'>回复</font> 我"));
                    } else {
                        nicknameView.setText(Html.fromHtml(buyerNickname + " <font color='#999999'>回复</font> " + comment.replyToUserNick));
                    }
                }

                timeView.setText(PriceFormatter.formatTime(comment.createTime));
                commentView1.setText(comment.content);

                ImageLoader.getInstance().displayImage(comment.buyerHeadPic, headImage, DisplayUtil.IMAGE_OPTIONS);

                // Each row gets its own listener bound to that row's Comment.
                commentView.setOnClickListener(new CommentItemClickListener(this, comment));
                commentLayout.addView(commentView);
            }

            // 所有评论未加载完时展示加载控件
            if (grouponResult.post.commentCount > grouponResult.commentList.size()) {
                // Appears only while the server total exceeds the loaded list, for example 12 > 5.
                // Its link is handled by the txt_more_comment case in onClick.
                View moreCommentView = LayoutInflater.from(this).inflate(R.layout.view_more_comment, null);
                moreCommentView.findViewById(R.id.txt_more_comment).setOnClickListener(this);
                commentLayout.addView(moreCommentView);
            }
        }
    }

    /**
     * Looks views up in three places: the activity layout, the inflated headerView and the
     * inflated footerView. headerView and footerView must be inflated before this runs, as
     * mainCode does. They are searched directly because they join the list only when renderDetail
     * adds them.
     */
    private void bindViews() {
        commentButton = (TextView) findViewById(R.id.txt_comment);
        shareButton = (TextView) findViewById(R.id.txt_share);
        serviceButton = (TextView) findViewById(R.id.txt_service);
        followButton = (TextView) findViewById(R.id.btn_follow);
        remindButton = (TextView) findViewById(R.id.txt_remind);
        bottomLayout = (RelativeLayout) findViewById(R.id.rl_bottom);
        listView = (ObservableListView) findViewById(R.id.lv_list);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        backImage = (ImageView) findViewById(R.id.image_back);
        favBarImage = (ImageView) findViewById(R.id.image_fav_bar);
        barLayout = (RelativeLayout) findViewById(R.id.rl_bar);
        scrollButton = (ImageButton) findViewById(R.id.detail_scroll);
        brokenLeftImage = (ImageView) findViewById(R.id.image_broken_left);
        brokenRightImage = (ImageView) findViewById(R.id.image_broken_right);
        loveImage = (ImageView) findViewById(R.id.image_love);
        endBgImage = (ImageView) findViewById(R.id.image_end_bg);
        endDeleteImage = (ImageView) findViewById(R.id.image_end_del);
        wantBuyTipView = (TextView) findViewById(R.id.txt_want_buy_tip);
        vipBuyButton = (TextView) findViewById(R.id.txt_vip_buy);
        dialogRemindButton = (TextView) findViewById(R.id.txt_dialog_remind);
        wantBuyLayout = (RelativeLayout) findViewById(R.id.rl_want_buy);
        detailLayout = (RelativeLayout) findViewById(R.id.rl_detail);

        // 绑定Header的控件
        leftImage = (ImageView) headerView.findViewById(R.id.image_first_pic);
        // Header controls: title, tags, price rows, favourite button, seller head and description.
        orderCountView = (TextView) headerView.findViewById(R.id.txt_order_count);
        titleTopView = (TextView) headerView.findViewById(R.id.txt_title);
        onlyVipView = (TextView) headerView.findViewById(R.id.txt_only_vip);
        onlyNewView = (TextView) headerView.findViewById(R.id.txt_only_new);
        freePostView = (TextView) headerView.findViewById(R.id.txt_free_post);
        perPriceView = (TextView) headerView.findViewById(R.id.txt_per_price);
        timeLeftView = (TextView) headerView.findViewById(R.id.txt_time_left);
        priceLayout = (LinearLayout) headerView.findViewById(R.id.ll_price);
        perPriceDesImage = (ImageView) headerView.findViewById(R.id.image_per_price_des);
        vipPriceView = (TextView) headerView.findViewById(R.id.txt_vip_price);
        domesticTipView = (TextView) headerView.findViewById(R.id.txt_guoneijia_tip);
        referPriceView = (TextView) headerView.findViewById(R.id.txt_refer_price);
        priceAllLayout = (LinearLayout) headerView.findViewById(R.id.ll_price_all);
        favImage = (ImageView) headerView.findViewById(R.id.image_fav);
        favLayout = (LinearLayout) headerView.findViewById(R.id.ll_fav);

        headImage = (CircleImageView) headerView.findViewById(R.id.detail_head);
        nicknameView = (TextView) headerView.findViewById(R.id.detail_nickname);
        descView = (TextView) headerView.findViewById(R.id.txt_des);
        moreDescView = (TextView) headerView.findViewById(R.id.txt_more_des);

        // Footer controls: price breakdown, source, arrival time, spec entry and the comment area.
        estimatePriceView = (TextView) footerView.findViewById(R.id.txt_estimate_price);
        postagePriceView = (TextView) footerView.findViewById(R.id.txt_postage_price);
        referPriceNoteView = (TextView) footerView.findViewById(R.id.txt_refer_price_shuoming);
        sourceView = (TextView) footerView.findViewById(R.id.txt_source);
        sourceLinkView = (TextView) footerView.findViewById(R.id.txt_source_link);
        arrivalTimeView = (TextView) footerView.findViewById(R.id.txt_arrival_time);
        referPriceTipView = (TextView) footerView.findViewById(R.id.txt_refer_price_tip);
        subclassView = (TextView) footerView.findViewById(R.id.txt_subclass);
        commentCountView = (TextView) footerView.findViewById(R.id.txt_comment_count);
        commentLayout = (LinearLayout) footerView.findViewById(R.id.ll_comment);
        commentAllLayout = (LinearLayout) footerView.findViewById(R.id.ll_comment_all);

        if (priceExpanded) {
            // Brings the price note image in line with priceExpanded, which starts false, so the
            // note starts hidden.
            perPriceDesImage.setVisibility(View.VISIBLE);
        } else {
            perPriceDesImage.setVisibility(View.GONE);
        }

        barLayout = (RelativeLayout) findViewById(R.id.rl_bar);

        // 实现渐现导航条
        barLayout.setBackgroundDrawable(new ColorDrawable(0));
        // 调整图片大小
        ViewGroup.LayoutParams layoutParams = leftImage.getLayoutParams();
        // ColorDrawable(0) is fully transparent, so the bar starts see-through. The first picture
        // is then sized to the screen width with an equal height, which makes it square. For
        // example, a 1080-pixel-wide screen gives 1080×1080, and picSize keeps that 1080.
        layoutParams.width = DisplayUtil.getScreenSize(((Context) this)).x;
        picSize = layoutParams.width;
        layoutParams.height = picSize;
        leftImage.setLayoutParams(layoutParams);
        // Scroll events of the list go to ScrollCallbacks, which gets this activity.
        listView.setScrollViewCallbacks(new ScrollCallbacks(this));
    }

    /**
     * Sends every control's clicks to onClick, which switches on the view id. This runs from
     * renderDetail on every render, so the buttons respond only once item data exists. Setting the
     * same listener again on a refresh simply replaces it.
     */
    private void bindClickListeners() {
        backImage.setOnClickListener(this);
        perPriceView.setOnClickListener(this);
        favLayout.setOnClickListener(this);
        favBarImage.setOnClickListener(this);
        sourceLinkView.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        subclassView.setOnClickListener(this);
        serviceButton.setOnClickListener(this);
        followButton.setOnClickListener(this);
        remindButton.setOnClickListener(this);

        vipBuyButton.setOnClickListener(this);
        dialogRemindButton.setOnClickListener(this);
        endDeleteImage.setOnClickListener(this);
        scrollButton.setOnClickListener(this);
    }

    /**
     * Copies grouponResult into the views. picUrls is rebuilt with the first picture at index 0
     * and item pictures after it. Item i therefore sits at index i+1, which matches the tag
     * bindItemView puts on each item image.
     */
    private void renderDetail() {
        if (null != grouponResult) {
            bindClickListeners();
            Post post = grouponResult.post;
            picUrls.clear();
            picUrls.add(post.firstPic);
            for (ItemPic pic : grouponResult.post.itemPics) {
                picUrls.add(pic.picUrl);
            }

            // The item list, header, footer and adapter are created only on the first render.
            // Later renders keep the existing adapter and its list. The header and footer are
            // added before setAdapter, which older ListView versions require.
            if (picAdapter == null) {
                itemPics = new ArrayList<Object>();
                itemPics.addAll(grouponResult.post.itemPics);

                listView.addHeaderView(headerView);
                listView.addFooterView(footerView);
                picAdapter = new PayRuleAdapter(this, itemPics, R.layout.view_groupon_detail_item, new int[]{R.id.image_item, R.id.txt_item_des}, this);
                listView.setAdapter(picAdapter);
            }

            // The server time is kept in milliseconds and later passed to the spec dialog.
            serverTimeMillis = PriceFormatter.toMillis(grouponResult.serverTime);

            if (post.status == 1) {
                // Message 0 is sent only for status 1. requestGroupon removes a pending one first,
                // so refreshes don't stack messages.
                handler.sendEmptyMessage(0);
            }

            ImageLoader.getInstance().displayImage(post.headPic, headImage, DisplayUtil.IMAGE_OPTIONS);
            ImageLoader.getInstance().displayImage(post.firstPic, leftImage, DisplayUtil.IMAGE_OPTIONS);

            leftImage.setOnClickListener(new PicClickListener(this));
            nicknameView.setText(post.nickname + " 推荐");

            if (post.orderCount == 0) {
                // A zero order count hides the "已拼N件" label, and any other count shows it. For
                // example, 8 shows "已拼8件".
                orderCountView.setVisibility(View.GONE);
            } else {
                orderCountView.setVisibility(View.VISIBLE);
                orderCountView.setText("已拼" + String.valueOf(post.orderCount) + "件");
            }

            if (post.isFavorite) {
                // The header and bar favourite icons are always set together so that they match.
                favImage.setBackgroundResource(R.drawable.details_body_collect_h);
                favBarImage.setBackgroundResource(R.drawable.details_body_collect1_h);
            } else {
                favImage.setBackgroundResource(R.drawable.details_body_collect_n);
                favBarImage.setBackgroundResource(R.drawable.details_body_collect1_n);
            }

            titleTopView.setText(post.title);
            descView.setText(post.description);

            if (grouponResult.post.isPostageFress == 1) {
                // The free-postage tag shows only when the flag equals 1.
                freePostView.setVisibility(View.VISIBLE);
            } else {
                freePostView.setVisibility(View.GONE);
            }

            PostExtData postExtData = post.postExtData;
            TextView vipPriceView = (TextView) findViewById(R.id.txt_vip_price);
            // vipPrice is boxed, so null and values of zero or below both hide the VIP row. The
            // shown VIP price includes international postage. For example, a VIP price of 100 plus
            // postage of 20 is formatted from 120.
            if (postExtData.vipPrice != null && postExtData.vipPrice > 0) {
                vipPriceView.setText("VIP价格:￥" + PriceFormatter.formatPrice(postExtData.vipPrice + postExtData.internationalPostage));
            } else {
                vipPriceView.setVisibility(View.GONE);
            }

            // The headline price is estimatePrice plus internationalPostage, while the footer
            // shows the two parts on their own. For example, 199 and 30 show ￥229 in the header,
            // with ￥199 and ￥30 in the footer.
            perPriceView.setText("￥" + PriceFormatter.formatPrice(postExtData.estimatePrice + postExtData.internationalPostage));
            estimatePriceView.setText("￥" + PriceFormatter.formatPrice(postExtData.estimatePrice));
            postagePriceView.setText("￥" + PriceFormatter.formatPrice(postExtData.internationalPostage));

            if (postExtData.referPrice > 0) {
                String refer = "￥" + PriceFormatter.formatPrice(postExtData.referPrice);
                // A positive reference price is drawn struck through and copied into the footer
                // note. Zero or below shows "国内无售" (not sold domestically) in both places and
                // hides the two domestic price tips.
                referPriceView.setText(refer);
                referPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                referPriceView.getPaint().setAntiAlias(true);
                ((TextView) findViewById(R.id.txt_refer_price_shuoming)).setText(refer);
            } else {
                referPriceView.setText("国内无售");
                // 隐藏国内价提示
                ((TextView) findViewById(R.id.txt_refer_price_shuoming)).setText("国内无售");
                findViewById(R.id.txt_guoneijia_tip).setVisibility(View.GONE);
                findViewById(R.id.txt_refer_price_tip).setVisibility(View.GONE);
            }

            // The arrival time is shown as a count of days.
            arrivalTimeView.setText(postExtData.arrivalTime + "天");

            String source = TextUtils.isEmpty(postExtData.source) ? "" : postExtData.source;
            // A null or empty source shows as blank text.
            sourceView.setText(source);

            // 来源链接
            if (TextUtils.isEmpty(postExtData.buyChannel)) {
                // An empty buy channel hides the source row. A value starting with "http" shows
                // the generic "点击链接" (click link) label, and any other value is shown as written.
                sourceLinkView.setVisibility(View.GONE);
            } else {
                sourceLinkView.setVisibility(View.VISIBLE);
                if (postExtData.buyChannel.startsWith("http")) {
                    sourceLinkView.setOnClickListener(this);
                    sourceLinkView.setText("点击链接");
                } else {
                    sourceLinkView.setText(postExtData.buyChannel);
                }
            }

            // 判断商品规格的存在性
            if (grouponResult.postSubClassList != null && grouponResult.postSubClassList.size() > 0) {
                // The spec entry shows only when the item has at least one subclass.
                subclassView.setVisibility(View.VISIBLE);
            } else {
                subclassView.setVisibility(View.GONE);
            }

            // 是否新用户专享
            if (grouponResult.post.postAuthorityAttr != null && grouponResult.post.postAuthorityAttr.onlyNew == 1) {
                // onlyNew == 1 marks the item for new users only. The buy button is also greyed
                // out when this user already has orders, with userOrderCount > 0.
                onlyNewView.setVisibility(View.VISIBLE);
            } else {
                onlyNewView.setVisibility(View.GONE);
            }

            if (grouponResult.post.postAuthorityAttr != null && grouponResult.post.postAuthorityAttr.onlyNew == 1 && grouponResult.userOrderCount > 0) {
                followButton.setEnabled(false);
                followButton.setBackgroundColor(getResources().getColor(R.color.div_grey));
                followButton.setText("新用户专享");
            }

            // 是否vip专享
            if (grouponResult.post.postAuthorityAttr != null && grouponResult.post.postAuthorityAttr.onlyVip == 1) {
                // onlyVip == 1 blocks any user whose userLevel is not 2; level 2 is the value set
                // after a VIP payment. This check runs after the new-user one, so its "VIP专享" text
                // wins when both apply.
                onlyVipView.setVisibility(View.VISIBLE);
            } else {
                onlyVipView.setVisibility(View.GONE);
            }
            if (grouponResult.post.postAuthorityAttr != null && grouponResult.post.postAuthorityAttr.onlyVip == 1 && grouponResult.userLevel != 2) {
                followButton.setEnabled(false);
                followButton.setBackgroundColor(getResources().getColor(R.color.div_grey));
                followButton.setText("VIP专享");
            }

            if (grouponResult.post.status == 2 || grouponResult.post.status == 3 || isOutOfStock()) {
                // Status 2 or 3, or no stock left, switches to the expired look. showExpired
                // removes message 0, so an item with status 1 but no stock ends with no pending
                // message.
                showExpired();
            }

            showComments(grouponResult.commentList);
        }
    }

    private void loadData() {
        // Always requests the detail. The address and id lists are requested only when their cache
        // file reads back null and a user is logged in. Cache read errors are printed and
        // swallowed, so they never block the detail load. This runs from mainCode, from
        // pull-to-refresh and after a 1024 activity result.
        requestGroupon();
        // 请求快递用到的相关信息
        try {
            if (CacheUtil.readObject(CacheUtil.getRootDir() + "/.com.first/address.cache") == null) {
                if (this.getCurrentUser() != null) {
                    RequestSender.getInstance(this).send(HostSet.FIND_USER_ADDRESS_INFOS, UserAddressInfosResult.class, this, new EasyMap());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (CacheUtil.readObject(CacheUtil.getRootDir() + "/.com.first/id.cache") == null) {
                if (this.getCurrentUser() != null) {
                    RequestSender.getInstance(this).send(HostSet.FIND_USER_ID_INFO, FindUserIDResult.class, this, new EasyMap());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void requestGroupon() {
        // Removes any pending message 0 before the reload, because renderDetail may post a new
        // one. Logged-in users hit GET_GROUPON and guests hit GET_GROUPON_DETAIL, with the same id
        // and user_id parameters.
        handler.removeMessages(0);
        EasyMap params = new EasyMap();
        params.put("id", postId);
        params.put("user_id", userId);
        if (UserManager.getUser(this) != null) {
            RequestSender.getInstance(this).send(HostSet.GET_GROUPON, GrouponResult.class, this, params);
        } else {
            RequestSender.getInstance(this).send(HostSet.GET_GROUPON_DETAIL, GrouponResult.class, this, params);
        }
    }

    final void showNotStarted() {
        // Makes the buy button visible but greyed out and disabled, with the text "即将开启" (opening
        // soon), and hides the reminder button.
        followButton.setVisibility(View.VISIBLE);
        followButton.setEnabled(false);
        followButton.setBackgroundColor(getResources().getColor(R.color.div_grey));
        followButton.setText("即将开启");
        remindButton.setVisibility(View.GONE);
    }

    final void showExpired() {
        // Stops message 0 first, then disables the buy button, greys the price and marks the deal
        // as ended.
        handler.removeMessages(0);
        followButton.setEnabled(false);
        followButton.setVisibility(View.VISIBLE);
        followButton.setBackgroundResource(R.color.line);
        followButton.setText("已过期");
        remindButton.setVisibility(View.GONE);

        perPriceView.setTextColor(getResources().getColor(R.color.line));
        timeLeftView.setText("拼单已结束");
    }

    final void showBuyEnabled() {
        // Enables buying, then applies the new-user and VIP limits again so they override the
        // "立即拼单" (buy now) state. These are the same two checks renderDetail uses.
        remindButton.setVisibility(View.GONE);
        followButton.setVisibility(View.VISIBLE);
        followButton.setEnabled(true);
        followButton.setBackgroundColor(getResources().getColor(R.color.colorAccent));
        followButton.setText("立即拼单");

        // 判断你是不是有新用户的标签并且有单子的话置灰按钮
        if (grouponResult.post.postAuthorityAttr != null && grouponResult.post.postAuthorityAttr.onlyNew == 1 && grouponResult.userOrderCount > 0) {
            // This user already has an order on a new-users-only item, so the button goes back to
            // disabled.
            followButton.setEnabled(false);
            followButton.setBackgroundColor(getResources().getColor(R.color.div_grey));
            followButton.setText("新用户专享");
        }

        // 判断你是否是非vip并且有vip属性的情况
        if (grouponResult.post.postAuthorityAttr != null && grouponResult.post.postAuthorityAttr.onlyVip == 1 && grouponResult.userLevel != 2) {
            // A user who is not VIP (userLevel != 2) on a VIP-only item is blocked again.
            followButton.setEnabled(false);
            followButton.setBackgroundColor(getResources().getColor(R.color.div_grey));
            followButton.setText("VIP专享");
        }
    }

    private void updateRemindButton() {
        if (grouponResult.post.isLike) {
            remindButton.setBackgroundColor(getResources().getColor(R.color.grey_line));
            remindButton.setText("已开启提醒");
        } else {
            remindButton.setBackgroundColor(getResources().getColor(R.color.groupon_remind_btn));
            remindButton.setText("我想买");
        }
    }

    private void togglePriceDes() {
        // Flips the flag and sets the price note image to match it.
        priceExpanded = !priceExpanded;
        if (priceExpanded) {
            perPriceDesImage.setVisibility(View.VISIBLE);
        } else {
            perPriceDesImage.setVisibility(View.GONE);
        }
    }

    private void showWantBuyTip() {
        // Shows the "want to buy" overlay with its listeners. VIP users (level 2) get the VIP tip
        // and button text; everyone else gets the normal pair. Choosing remind in it sends
        // CREATE_LIKE from onClick.
        wantBuyLayout.setVisibility(View.VISIBLE);
        wantBuyLayout.setOnClickListener(this);
        endDeleteImage.setOnClickListener(this);
        vipBuyButton.setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_dialog_remind)).setOnClickListener(this);
        if (grouponResult.userLevel == 2) {
            wantBuyTipView.setText(R.string.want_buy_vip_tip);
            vipBuyButton.setText(R.string.want_buy_vip);
        } else {
            wantBuyTipView.setText(R.string.want_buy_normal_tip);
            vipBuyButton.setText(R.string.want_buy_normal);
        }
    }

    private void hideWantBuyTip() {
        // Hides the "want to buy" overlay again.
        wantBuyLayout.setVisibility(View.GONE);
    }

    private void showSubClassDialog() {
        // A new spec dialog is built only when none is showing, so repeated taps don't stack
        // dialogs. It gets the whole result, mode 1 and the server time.
        if (buyPopup == null || !buyPopup.isShowing()) {
            buyPopup = new GrouponSpecDialog(this, grouponResult, 1, serverTimeMillis);
            buyPopup.showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
        }
    }

    private boolean isOutOfStock() {
        // With subclasses, the item counts as sold out only when every subclass has a non-null
        // stock of zero or below; a null stock counts as available. For example, stocks [0, null]
        // return false and [0, 0] return true.
        if (grouponResult.postSubClassList != null && grouponResult.postSubClassList.size() != 0) {
            // 多规格，只有都是售完的才会显示售完
            for (PostSubClass psc : grouponResult.postSubClassList) {
                if (psc.stock == null || psc.stock > 0) {
                    return false;
                }
            }
            return true;
        } else {
            // Without subclasses, only a post stock of exactly 0 counts as sold out; null means in
            // stock.
            return grouponResult.post.stock != null && grouponResult.post.stock == 0;
        }
    }

    private void playBrokenAnimation() {
        // Both broken-heart halves are made visible and started together. The listener is attached
        // to the right-hand animation only and is given both views.
        final View leftBroken = findViewById(R.id.image_broken_left);
        final View rightBroken = findViewById(R.id.image_broken_right);
        Animation rightAnim = AnimationUtils.loadAnimation(this, R.anim.anim_rotate_right);
        rightAnim.setAnimationListener(new BrokenAnimationListener(this, leftBroken, rightBroken));
        Animation leftAnim = AnimationUtils.loadAnimation(this, R.anim.anim_rotate_left);
        leftBroken.setVisibility(View.VISIBLE);
        rightBroken.setVisibility(View.VISIBLE);
        leftBroken.startAnimation(leftAnim);
        rightBroken.startAnimation(rightAnim);
    }

    private void playLoveAnimation() {
        // The heart is made visible before its scale animation starts; LoveAnimationListener gets
        // the view.
        final View loveView = findViewById(R.id.image_love);
        Animation loveAnim = AnimationUtils.loadAnimation(this, R.anim.anim_love_scale);
        loveAnim.setAnimationListener(new LoveAnimationListener(this, loveView));
        loveView.setVisibility(View.VISIBLE);
        loveView.startAnimation(loveAnim);
    }

    private void scrollToTop() {
        // Smooth-scrolls the list back to its first row.
        listView.smoothScrollToPosition(0);
    }

    @Override
    public void shareToSession() {
        // Channel 10 is the WeChat chat channel in updateUI's share branch.
        requestShareUrl(10);
    }

    @Override
    public void shareToTimeline() {
        // Channel 11 falls into updateUI's "other" branch, which shares to Moments.
        requestShareUrl(11);
    }

    @Override
    public void bindItemView(final PayRuleAdapter.PayRuleHolder holder, Object obj, int position) {
        final ItemPic item = (ItemPic) itemPics.get(position);
        final ImageView ivItem = holder.imageViews.get(0);
        ivItem.setTag(position + 1);

        ivItem.setOnClickListener(new ItemPicClickListener(this));

        TextView textView = holder.textViews.get(0);
        if (TextUtils.isEmpty(item.description)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(item.description);
        }
        ImageLoader.getInstance().loadImage(item.picUrl, DisplayUtil.IMAGE_OPTIONS, new PicLoadListener(this, ivItem));
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        // Registers with EventBus, which onDestroy undoes. The header and footer are inflated
        // before bindViews because it searches them. Both extras must be present; otherwise postId
        // and userId stay 0.
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_groupon_detail_new);
        actionbar.hide();
        headerView = LayoutInflater.from(this).inflate(R.layout.view_detail_header, null);
        footerView = LayoutInflater.from(this).inflate(R.layout.view_detail_footer, null);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("post_id") && intent.hasExtra("user_id")) {
            postId = intent.getIntExtra("post_id", 0);
            userId = intent.getIntExtra("user_id", 0);
        }
        bindViews();
        swipeRefresh.setColorSchemeResources(R.color.swipe_a, R.color.swipe_b, R.color.swipe_c, R.color.swipe_d);
        swipeRefresh.setOnRefreshListener(this);
        loadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1024 returning RESULT_OK reloads the whole page.
        if (requestCode == 1024 && resultCode == RESULT_OK) {
            loadData();
        }
    }

    @Override
    public void onClick(View v) {
        // Routes every click by view id. Most actions first check for a logged-in user and show
        // LoginPromptPopup when there is none.
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.txt_service:
                if (UserManager.getUser(this) == null) {
                    new LoginPromptPopup(this).showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                } else {
                    // Records a PVC event with code 1009, then opens the chat with the service
                    // user and the item details. The price sent is the same estimate-plus-postage
                    // total as the headline.
                    EasyMap params = new EasyMap();
                    params.put("code", 1009);
                    params.put("biz_json", "{post_id:" + postId + "}");
                    RequestSender.getInstance(this).send(HostSet.CREATE_PVC, EasyMap.class, this, params);
                    Intent intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("head", grouponResult.serviceUser.headPic);
                    intent.putExtra("chatName", grouponResult.serviceUser.userId + "");
                    intent.putExtra("nickName", grouponResult.serviceUser.nickname);
                    intent.putExtra("order_id", grouponResult.post.id);
                    intent.putExtra("order_title", grouponResult.post.title);
                    intent.putExtra("order_pic", grouponResult.post.firstPic);
                    intent.putExtra("order_price", "￥" + PriceFormatter.formatPrice(grouponResult.post.postExtData.estimatePrice + grouponResult.post.postExtData.internationalPostage));
                    intent.putExtra("order_uid", grouponResult.post.userId);
                    intent.putExtra("message_type", "track");
                    intent.putExtra("item_url", grouponResult.url);
                    intent.putExtra("queueName", "shouqian");
                    go(intent);
                }
                break;
            case R.id.txt_comment:
            case R.id.ll_shafa:
                if (UserManager.getUser(this) == null) {
                    new LoginPromptPopup(this).showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                } else {
                    showCommentDialog(-1, "");
                }
                break;
            case R.id.txt_share:
                if (UserManager.getUser(this) == null) {
                    new LoginPromptPopup(this).showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                } else {
                    ShareDialog.with(this).setShareListener(this).showAt(bottomLayout);
                }
                break;
            case R.id.btn_follow:
                if (UserManager.getUser(this) == null) {
                    new LoginPromptPopup(this).showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                } else {
                    // Items with subclasses go to the spec dialog instead. The break here leaves
                    // the switch and skips the direct order below.
                    if (grouponResult.postSubClassList != null && grouponResult.postSubClassList.size() > 0) {
                        showSubClassDialog();
                        break;
                    }
                    // shippingType 3 items show a one-time direct-mail notice until UserManager
                    // reports it was shown. DialogConfirmListener handles the confirm button.
                    // Otherwise SubmitOrderActivity opens with a count array of {1} and item type
                    // 1.
                    if (!UserManager.isDirectMailTipShown(this) && grouponResult.post.shippingType == 3) {
                        DialogBuilder dialog = new DialogBuilder(this).create().setMessage("您正在购买“直邮”商品,此类商品的到货时间更短哦").setTitle("温馨提醒");
                        dialog.getConfirmButton().setText("我知道了");
                        dialog.getConfirmButton().setOnClickListener(new DialogConfirmListener(this, dialog));
                        dialog.show();
                    } else {
                        Intent intent = new Intent(this, SubmitOrderActivity.class);
                        intent.putExtra("param_count_array", new int[]{1});
                        intent.putExtra("param_groupon_detail", grouponResult);
                        intent.putExtra("param_item_type", 1);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.txt_remind:
                if (getCurrentUser() == null) {
                    new LoginPromptPopup(this).showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                } else {
                    // With a reminder already set, it is removed at once. Without one, the overlay
                    // appears, and creating the reminder waits for the user's choice there.
                    EasyMap params = new EasyMap();
                    params.put("id", postId);
                    params.put("user_id", userId);
                    params.put("type", 6);
                    if (grouponResult.post.isLike) {
                        RequestSender.getInstance(this).send(HostSet.REMOVE_LIKE, EasyMap.class, this, params);
                    } else {
                        showWantBuyTip();
                    }
                }
                break;
            case R.id.image_fav_bar:
            case R.id.ll_fav:
                if (UserManager.getUser(this) == null) {
                    new LoginPromptPopup(this).showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                } else {
                    // Toggles the favourite state. Removing logs PVC code 1013 and adding logs
                    // code 1005. The icons and animation change only when updateUI gets the
                    // success reply.
                    if (grouponResult != null) {
                        if (grouponResult.post.isFavorite) {
                            EasyMap params = new EasyMap();
                            params.put("item_id", grouponResult.post.id);
                            RequestSender.getInstance(this).send(HostSet.REMOVE_ITEM_FAVORITE, EasyMap.class, this, params);

                            EasyMap requestParams = new EasyMap();
                            requestParams.put("code", 1013);
                            requestParams.put("biz_json", "{post_id:" + postId + "}");
                            RequestSender.getInstance(this).send(HostSet.CREATE_PVC, EasyMap.class, this, requestParams);
                        } else {
                            EasyMap params = new EasyMap();
                            params.put("seller_id", grouponResult.post.userId);
                            params.put("item_id", grouponResult.post.id);
                            params.put("type", 6);
                            RequestSender.getInstance(this).send(HostSet.CREATE_ITEM_FAVORITE, EasyMap.class, this, params);

                            EasyMap requestParams = new EasyMap();
                            requestParams.put("code", 1005);
                            requestParams.put("biz_json", "{post_id:" + postId + "}");
                            RequestSender.getInstance(this).send(HostSet.CREATE_PVC, EasyMap.class, this, requestParams);
                        }
                    }
                }
                break;
            case R.id.detail_scroll:
                scrollToTop();
                break;
            case R.id.image_end_del:
                hideWantBuyTip();
                break;
            case R.id.txt_vip_buy:
                hideWantBuyTip();
                // VIP users (level 2) are sent to MainActivity with goAssistant set; everyone else
                // goes to VIP payment.
                if (grouponResult.userLevel == 2) {
                    // 是vip，弹助理框
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("goAssistant", true);
                    go(intent);
                } else {
                    go(new Intent(this, VIPPayActivity.class).putExtra("vip_pay", true));
                }
                break;
            case R.id.txt_dialog_remind:
                hideWantBuyTip();
                // The reminder is created here, and the button updates only when the CREATE_LIKE
                // reply arrives.
                EasyMap params = new EasyMap();
                params.put("id", postId);
                params.put("user_id", userId);
                params.put("type", 6);
                RequestSender.getInstance(this).send(HostSet.CREATE_LIKE, EasyMap.class, this, params);
                break;
            case R.id.txt_per_price:
                // Tapping the price shows or hides its explanation image.
                togglePriceDes();
                break;
            case R.id.txt_source_link:
                EasyMap requestParams = new EasyMap();
                // Logs PVC code 1008, then opens the buy channel value in WebActivity.
                requestParams.put("code", 1008);
                requestParams.put("biz_json", "{post_id:" + postId + "}");
                RequestSender.getInstance(this).send(HostSet.CREATE_PVC, EasyMap.class, this, requestParams);
                String buyChannel = grouponResult.post.postExtData.buyChannel;
                Intent webIntent = new Intent(this, WebActivity.class);
                webIntent.putExtra("url", buyChannel);
                go(webIntent);
                break;
            case R.id.txt_subclass:
                if (UserManager.getUser(this) == null) {
                    new LoginPromptPopup(this).showAtLocation(findViewById(R.id.rl_bottom), Gravity.CENTER, 0, 0);
                } else {
                    showSubClassDialog();
                }
                break;
            case R.id.txt_more_comment:
                // Opens the full comment list for this post id and user id.
                Intent moreCommentIntent = new Intent(this, CommentActivity.class);
                moreCommentIntent.putExtra("ITEM_ID", postId);
                moreCommentIntent.putExtra("USER_ID", userId);
                startActivity(moreCommentIntent);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending message 0 is removed so the handler doesn't act on a finished activity, and the
        // activity leaves EventBus.
        handler.removeMessages(0);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread after a VIP payment. It only raises userLevel to 2, which later
     * button and overlay checks read. Views already drawn are not redrawn here.
     */
    public void onEventMainThread(EventVipPaySuccess event) {
        grouponResult.userLevel = 2;
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    @Override
    public void updateUI(final Object data, int requestId, int resultId) {
        // The two cache requests are checked before the failure branch. They write their list only
        // on result 1 and ignore failures without a message. An empty id list is not cached, so it
        // will be requested again.
        if (HostSet.FIND_USER_ADDRESS_INFOS.getCode() == requestId) {
            if (1 == resultId) {
                final UserAddressInfosResult result = (UserAddressInfosResult) data;
                try {
                    CacheUtil.writeObject(result.list, CacheUtil.getRootDir() + "/.com.first/address.cache");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (HostSet.FIND_USER_ID_INFO.getCode() == requestId) {
            if (1 == resultId) {
                final FindUserIDResult result = (FindUserIDResult) data;
                if (null != result.idNumberList && result.idNumberList.size() > 0) {
                    try {
                        CacheUtil.writeObject(result.idNumberList, CacheUtil.getRootDir() + "/.com.first/id.cache");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (1 != resultId) {
            // Any other failed request dismisses progress and shows data, which is then a message
            // string.
            dismissProgress();
            showTips((String) data);
        } else {
            // On success several independent ifs run, one per request id.
            if (HostSet.GET_GROUPON.getCode() == requestId || HostSet.GET_GROUPON_DETAIL.getCode() == requestId) {
                if (swipeRefresh.isRefreshing()) {
                    // The refresh spinner is stopped before the new detail replaces grouponResult
                    // and is drawn.
                    swipeRefresh.setRefreshing(false);
                }
                dismissProgress();
                if (1 == resultId) {
                    grouponResult = (GrouponResult) data;
                    renderDetail();
                }
            }

            if (HostSet.CREATE_ITEM_FAVORITE.getCode() == requestId) {
                // Server confirmed the favourite: set the flag, switch both icons and play the
                // heart.
                grouponResult.post.isFavorite = true;
                favImage.setBackgroundResource(R.drawable.details_body_collect_h);
                favBarImage.setBackgroundResource(R.drawable.details_body_collect1_h);
                playLoveAnimation();
            }

            if (HostSet.REMOVE_ITEM_FAVORITE.getCode() == requestId) {
                // Server confirmed the removal: clear the flag, reset both icons and play the
                // broken-heart animation.
                grouponResult.post.isFavorite = false;
                favImage.setBackgroundResource(R.drawable.details_body_collect_n);
                favBarImage.setBackgroundResource(R.drawable.details_body_collect1_n);
                playBrokenAnimation();
            }

            if (HostSet.GET_SHARE_ITEM_URL.getCode() == requestId) {
                // Builds a WeChat web-page message from the share URL and the post's title and
                // description. Channel 10 logs PVC 1006 and targets a chat; any other channel logs
                // 1007 and targets Moments.
                dismissProgress();
                GetShareUrlResult result = (GetShareUrlResult) data;
                if (shareChannel == 10) {
                    // 分享给朋友
                    EasyMap params = new EasyMap();
                    // Logs PVC code 1006 for a share to a WeChat chat.
                    params.put("code", 1006);
                    params.put("biz_json", "{post_id:" + postId + "}");
                    RequestSender.getInstance(this).send(HostSet.CREATE_PVC, EasyMap.class, this, params);
                    // 生成对应的分享

                    // 初始化一个WXWebpageObject，填写url
                    WXWebpageObject webpage = new WXWebpageObject();
                    // The page URL comes from the server reply.
                    webpage.webpageUrl = result.url;

                    // 用WXWebpageObject对象初始化一个WXMediaMessage对象
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    // Title and description come from the loaded post.
                    msg.title = grouponResult.post.title;
                    msg.description = grouponResult.post.description;

                    if (!TextUtils.isEmpty(grouponResult.post.firstPic)) {
                        // loadImageSync fetches the first picture before it is shrunk by
                        // BitmapUtil.toThumbnail. With no first picture, the bundled share icon is
                        // used.
                        msg.setThumbImage(BitmapUtil.toThumbnail(ImageLoader.getInstance().loadImageSync(grouponResult.post.firstPic)));
                    } else {
                        msg.setThumbImage(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_share));
                    }

                    // 构造一个Req
                    IWXAPI api = WXAPIFactory.createWXAPI(this, ResultCode.WX_APP_ID);

                    // The transaction is the current time in milliseconds, written as a string.
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = "" + System.currentTimeMillis();
                    req.message = msg;
                    // WXSceneSession sends to a chat.
                    req.scene = SendMessageToWX.Req.WXSceneSession;

                    // 调用api接口发送数据到微信
                    api.sendReq(req);
                } else {
                    // 分享至朋友圈
                    EasyMap params = new EasyMap();
                    // Logs PVC code 1007 for a share to Moments.
                    params.put("code", 1007);
                    params.put("biz_json", "{post_id:" + postId + "}");
                    RequestSender.getInstance(this).send(HostSet.CREATE_PVC, EasyMap.class, this, params);

                    // 生成对应的分享
                    // 初始化一个WXWebpageObject，填写url
                    WXWebpageObject webpage = new WXWebpageObject();
                    // The page URL comes from the server reply.
                    webpage.webpageUrl = result.url;

                    // 用WXWebpageObject对象初始化一个WXMediaMessage对象
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    // Title and description come from the loaded post.
                    msg.title = grouponResult.post.title;
                    msg.description = grouponResult.post.description;

                    if (!TextUtils.isEmpty(grouponResult.post.firstPic)) {
                        // The same thumbnail rule as in the chat branch.
                        msg.setThumbImage(BitmapUtil.toThumbnail(ImageLoader.getInstance().loadImageSync(grouponResult.post.firstPic)));
                    } else {
                        msg.setThumbImage(BitmapFactory.decodeResource(getResources(), R.mipmap.icon_share));
                    }

                    // 构造一个Req
                    IWXAPI api = WXAPIFactory.createWXAPI(this, ResultCode.WX_APP_ID);

                    // The transaction is the current time in milliseconds, written as a string.
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = "" + System.currentTimeMillis();
                    req.message = msg;
                    // WXSceneTimeline posts to Moments.
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;

                    // 调用api接口发送数据到微信
                    api.sendReq(req);
                }
            }

            if (HostSet.CREATE_ITEM_COMMENT.getCode() == requestId) {
                // A new comment closes and resets the open reply popup, then reloads the detail so
                // the comment list includes it.
                dismissProgress();
                if (commentPopup != null && commentPopup.isShowing()) {
                    commentPopup.dismiss();
                    commentPopup.reset();
                }
                showTips("评论成功");
                requestGroupon();
            }

            if (HostSet.REMOVE_ITEM_COMMENT.getCode() == requestId) {
                // After a deletion the detail is reloaded so the list drops the comment.
                dismissProgress();
                showTips("删除评论成功");
                requestGroupon();
            }

            if (HostSet.CREATE_LIKE.getCode() == requestId) {
                // Reminder set: update the flag and the button, then confirm by text.
                grouponResult.post.isLike = true;
                updateRemindButton();
                showTips("开售提醒成功，拼单再次开启时我们会以短信方式提醒您！");
            }

            if (HostSet.REMOVE_LIKE.getCode() == requestId) {
                // Reminder removed: clear the flag and restore the "我想买" button.
                grouponResult.post.isLike = false;
                updateRemindButton();
                showTips("取消开售提醒成功！");
            }
        }
    }
}
