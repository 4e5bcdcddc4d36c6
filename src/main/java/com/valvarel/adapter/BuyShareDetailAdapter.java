/*
 * Turns one GetShareResult into a scrolling buy-share detail page. setData flattens it into typed
 * Item rows: a header, one row per share content block, then a footer with likes, tags and
 * comments. appendTopics later adds rows that each hold up to two recommended topics.
 * getItemViewType hands each row's type code to onCreateViewHolder, which picks the holder, and
 * onBindViewHolder then fills the holder by its class. Click handlers read the shareResult field
 * to build the referral extras for the goods page, and comment taps either post a delete request
 * or ask the hosting BuyShareDetailActivity for a reply popup.
 */
package com.valvarel.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.Comment;
import com.valvarel.model.ShareContent;
import com.valvarel.model.ShareMark;
import com.valvarel.model.Tag;
import com.valvarel.model.TopicItem;
import com.valvarel.model.User;
import com.valvarel.model.result.GetShareResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.main.BuyShareCommentActivity;
import com.valvarel.ui.main.BuyShareDetailActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.FlowAdapter;
import com.valvarel.view.FlowLayout;
import com.valvarel.view.TagFlowLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BuyShareDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private BaseActivity activity;
    private LayoutInflater inflater;
    private GetShareResult shareResult;
    /**
     * Rows in display order; each row's type is one of the codes 1, 2, 4, 5 or 6, and its data
     * must be the class that onBindViewHolder casts it to for that code.
     */
    private List<Item> items = new ArrayList<>();
    /**
     * Counts topic items, not rows: appending 5 topics adds 3 rows but raises this by 5; setData
     * resets it to 0.
     */
    private int totalCount = 0;

    public BuyShareDetailAdapter(BaseActivity activity, GetShareResult shareResult) {
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        // Rows are built before the adapter is attached, so no change notification is needed here.
        setData(shareResult);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 1:
                return new HeaderViewHolder(inflater.inflate(R.layout.item_buy_share_detail_header, null));
            case 2:
                return new PicTextViewHolder(inflater.inflate(R.layout.item_buy_share_pic_text, null));
            case 4:
                return new GoodsViewHolder(inflater.inflate(R.layout.item_buy_share_detail_goods, null));
            case 5:
                return new LikeViewHolder(inflater.inflate(R.layout.item_buy_share_like_tag, null));
            case 6:
                return new TopicPairViewHolder(inflater.inflate(R.layout.item_goods_recommend, null));
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Each branch casts the row data to the class that setData or appendTopics stored for that
        // row's type code.
        if (holder instanceof HeaderViewHolder) {
            HeaderViewHolder h = (HeaderViewHolder) holder;
            GetShareResult r = (GetShareResult) items.get(position).data;
            // Type 2 and type 1 each get their own label and a left line drawable; any other value
            // hides the label.
            if (r.buyShare.type == 2) {
                // 种草资讯
                h.typeText.setText("种草资讯");
                h.typeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_type_left_line_red, 0, 0, 0);
            } else if (r.buyShare.type == 1) {
                // 晒单推荐
                h.typeText.setText("晒单推荐");
                h.typeText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.share_type_left_line_orange, 0, 0, 0);
            } else {
                h.typeText.setVisibility(View.GONE);
            }
            // The update time is shown as month-day hour:minute.
            h.timeText.setText(CommonUtils.formatDate(r.buyShare.updateTime, "MM-dd HH:mm"));
            if (TextUtils.isEmpty(r.buyShare.title)) {
                h.titleText.setVisibility(View.GONE);
            } else {
                h.titleText.setText(r.buyShare.title);
            }
            // Avatar and nickname come from the post's user, not from the current login.
            ImageLoader.getInstance().displayImage(r.user.getHeadUrl(), h.avatarImage, ViewUtils.defaultOptions);
            h.nicknameText.setText(r.user.getNickName());
            h.summaryText.setText(r.buyShare.description);
        } else if (holder instanceof PicTextViewHolder) {
            PicTextViewHolder h = (PicTextViewHolder) holder;
            ShareContent content = (ShareContent) items.get(position).data;
            // Both branches set visibility explicitly because a recycled holder may still carry
            // the state of an earlier row.
            if (!TextUtils.isEmpty(content.data.picUrl)) {
                h.picImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(content.data.picUrl, h.picImage, ViewUtils.defaultOptions);
            } else {
                h.picImage.setVisibility(View.GONE);
            }
            if (TextUtils.isEmpty(content.data.content)) {
                h.descriptionText.setVisibility(View.GONE);
            } else {
                h.descriptionText.setVisibility(View.VISIBLE);
                h.descriptionText.setText(content.data.content);
            }
        } else if (holder instanceof GoodsViewHolder) {
            GoodsViewHolder h = (GoodsViewHolder) holder;
            ShareContent content = (ShareContent) items.get(position).data;
            ImageLoader.getInstance().displayImage(content.data.product.firstPic, h.goodsImage, ViewUtils.defaultOptions);
            h.goodsName.setText(content.data.product.name);
            h.goodsPrice.setText("¥" + CommonUtils.formatPrice(content.data.product.price));
            h.linkText.setText(content.data.supplier.getName());
            // The product id is stored as the view's tag so the shared onClick can read it back;
            // onClick unboxes it with (int), so the tag must be an Integer.
            h.includeGood.setTag(content.data.product.id);
            h.includeGood.setOnClickListener(this);
        } else if (holder instanceof LikeViewHolder) {
            LikeViewHolder h = (LikeViewHolder) holder;
            GetShareResult r = (GetShareResult) items.get(position).data;
            // like user
            if (!CommonUtils.isListEmpty(r.likeUserList)) {
                h.likeContainer.setVisibility(View.VISIBLE);
                // Clearing first stops a rebind from stacking a second set of avatars on the old
                // ones.
                h.likeContainer.removeAllViews();
                // Avatar slots are the screen width minus 21dp, divided by 39dp per avatar, minus
                // one slot kept for the count cell; on a 1080px screen at 3x density this is
                // (1080-63)/117 = 8, minus 1 = 7 avatars.
                int max = (ViewUtils.getActivityScreenWidth(activity) - ViewUtils.dpToPx(activity, 21)) / ViewUtils.dpToPx(activity, 39) - 1;
                for (int i = 0; i < max && i < r.likeUserList.size(); i++) {
                    View item = inflater.inflate(R.layout.item_like_user, null);
                    ImageView imageHead = (ImageView) item.findViewById(R.id.image_head);
                    ImageLoader.getInstance().displayImage(r.likeUserList.get(i).getHeadUrl(), imageHead, ViewUtils.defaultOptions);
                    h.likeContainer.addView(item);
                }
                // count
                View item = inflater.inflate(R.layout.item_like_user, null);
                item.findViewById(R.id.image_head).setVisibility(View.GONE);
                TextView txtCount = (TextView) item.findViewById(R.id.txt_count);
                txtCount.setVisibility(View.VISIBLE);
                // The count comes from likeCount, not from the list size; 98 shows "98", while 99
                // and above show "99+".
                txtCount.setText(r.likeCount < 99 ? String.valueOf(r.likeCount) : "99+");
                h.likeContainer.addView(item);
            } else {
                h.likeContainer.setVisibility(View.GONE);
            }
            // tags
            List<String> tags = new ArrayList<>();
            if (!CommonUtils.isListEmpty(r.tagList)) {
                for (ShareMark item : r.tagList) {
                    for (Tag t : item.tagList) {
                        String name;
                        if (item.type == 1) {
                            name = "品牌:" + t.getName(); // brand
                        } else if (item.type == 2) {
                            name = "类目:" + t.getName(); // category
                        } else {
                            name = t.getName();
                        }
                        tags.add(name);
                    }
                }
            }
            if (!CommonUtils.isListEmpty(tags)) {
                h.tagsContainer.setVisibility(View.VISIBLE);
                // A new FlowAdapter is built on every bind, so the flow always shows the current
                // row's tags.
                FlowAdapter<String> flowAdapter = new FlowAdapter<String>(tags) {
                    @Override
                    public View getView(FlowLayout parent, int position, String o) {
                        TextView txt = (TextView) LayoutInflater.from(activity).inflate(R.layout.view_mark, parent, false);
                        txt.setText(o);
                        return txt;
                    }
                };
                h.tagFlow.setMaxSelectCount(0);
                h.tagFlow.setAdapter(flowAdapter);
            } else {
                h.tagsContainer.setVisibility(View.GONE);
            }
            // comment list
            if (r.commentList == null || r.commentList.size() == 0) {
                h.emptyText.setVisibility(View.VISIBLE);
                h.allCommentsText.setVisibility(View.GONE);
                h.commentContainer.setVisibility(View.GONE);
            } else {
                h.emptyText.setVisibility(View.GONE);
                h.allCommentsText.setVisibility(View.VISIBLE);
                // The link goes to the shared onClick, which opens the full comment list for this
                // share.
                h.allCommentsText.setOnClickListener(this);
                h.commentContainer.setVisibility(View.VISIBLE);
                h.commentContainer.removeAllViews();
                // The current user is read once per bind and may be null; then names are left as
                // sent and comment taps do nothing.
                final User self = SharedPrefs.getUser(activity);
                for (int i = 0; i < r.commentList.size(); i++) {
                    View item = inflater.inflate(R.layout.item_buy_share_comment, null);
                    final Comment comment = r.commentList.get(i);
                    ImageLoader.getInstance().displayImage(comment.headPic, (ImageView) item.findViewById(R.id.circle_pic));
                    TextView nicknameTxt = (TextView) item.findViewById(R.id.txt_nickname);
                    String nickname = comment.nickname;
                    // The author's name becomes the self label when the ids match, and a reply
                    // target is added after the reply word, with the same rule. For example, if
                    // self is user 3, a comment by user 7 replying to user 3 shows "nickname 回复
                    // 我".
                    if (self != null && self.getId() == comment.userId) {
                        nickname = "我";
                    }
                    if (!TextUtils.isEmpty(comment.replyToUserNickname)) {
                        nickname += " 回复 ";
                        if (self != null && comment.replyToUserId == self.getId()) {
                            nickname += "我";
                        } else {
                            nickname += comment.replyToUserNickname;
                        }
                    }
                    nicknameTxt.setText(nickname);
                    TextView commentTxt = (TextView) item.findViewById(R.id.txt_comment);
                    // Comment text is capped at four lines in this preview.
                    commentTxt.setMaxLines(4);
                    commentTxt.setText(comment.content);
                    // The last comment hides its bottom divider.
                    if (i == r.commentList.size() - 1) {
                        item.findViewById(R.id.ll_bottom_line).setVisibility(View.GONE);
                    }
                    item.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (self == null)
                                return;
                            // own comment: offer deletion, otherwise reply to its author
                            if (comment.userId == self.getId()) {
                                final TextAlertDialog dialog = new TextAlertDialog(activity);
                                dialog.build().setContent("确定删除这条评论吗？").setSureText("确定");
                                dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.getDialog().dismiss();
                                        // After the dialog closes, a progress indicator shows and
                                        // the removal request is sent with the comment id, with
                                        // the activity passed to the request manager.
                                        activity.showProgress(-1);
                                        RequestManager.getInstance(activity).request(HostSet.REMOVE_SHARE_COMMENT, EasyMap.class, activity, comment.id);
                                    }
                                });
                                dialog.show();
                            } else {
                                // The host must be a BuyShareDetailActivity, or this cast throws.
                                BuyShareDetailActivity bActivity = (BuyShareDetailActivity) activity;
                                // The original nickname is passed, not the self label shown in the
                                // row.
                                bActivity.showReplyPopup(comment.userId, comment.nickname);
                            }
                        }
                    });
                    h.commentContainer.addView(item);
                }
            }
        } else if (holder instanceof TopicPairViewHolder) {
            TopicPairViewHolder h = (TopicPairViewHolder) holder;
            // appendTopics stores lists of one or two topics, so index 0 is always present.
            final List<TopicItem> topics = (List<TopicItem>) items.get(position).data;
            final TopicItem left = topics.get(0);
            ImageLoader.getInstance().displayImage(left.getIndexPic(), h.leftImage, ViewUtils.defaultOptions);
            h.leftName.setText(left.getName());
            h.leftPrice.setText("¥" + CommonUtils.formatPrice(left.getPrice()));
            h.leftContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The referral depends on the share type. Type 1 sends the share id as the
                    // only key. Type 2 sends "id_title", for example "42_abc", or the bare id when
                    // the title is empty. Any other type sends no refer extra and an empty key
                    // list.
                    Intent intent = new Intent(activity, GoodsActivity.class);
                    intent.putExtra("extra_goods_id", left.getId());
                    ArrayList<String> keys = new ArrayList<>();
                    if (shareResult.buyShare.type == 1) {
                        intent.putExtra("extra_refer", "PageDiscoverMainShareReco");
                        keys.add(shareResult.buyShare.id + "");
                    } else if (shareResult.buyShare.type == 2) {
                        intent.putExtra("extra_refer", "PageDiscoverMainNewsReco");
                        // 种草资讯点击的反馈key为ID_contentTitle
                        if (TextUtils.isEmpty(shareResult.buyShare.title))
                            keys.add(String.valueOf(shareResult.buyShare.id));
                        else
                            keys.add(shareResult.buyShare.id + "_" + shareResult.buyShare.title);
                    }
                    intent.putExtra("extra_key", keys);
                    activity.startActivity(intent);
                }
            });
            // A one-item pair, from an odd topic count, hides the right cell; it is shown again
            // explicitly because holders are recycled.
            if (topics.size() > 1) {
                final TopicItem right = topics.get(1);
                h.rightContainer.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(right.getIndexPic(), h.rightImage, ViewUtils.defaultOptions);
                h.rightName.setText(right.getName());
                h.rightPrice.setText("¥" + CommonUtils.formatPrice(right.getPrice()));
                h.rightContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The key rules match the left cell, but with the detail-page referral
                        // names.
                        Intent intent = new Intent(activity, GoodsActivity.class);
                        intent.putExtra("extra_goods_id", right.getId());
                        ArrayList<String> keys = new ArrayList<>();
                        if (shareResult.buyShare.type == 1) {
                            intent.putExtra("extra_refer", "PageDiscoverDetailShareReco");
                            keys.add(shareResult.buyShare.id + "");
                        } else if (shareResult.buyShare.type == 2) {
                            intent.putExtra("extra_refer", "PageDiscoverDetailNewsReco");
                            // 种草资讯详情点击的反馈key为ID_contentTitle
                            if (TextUtils.isEmpty(shareResult.buyShare.title))
                                keys.add(String.valueOf(shareResult.buyShare.id));
                            else
                                keys.add(shareResult.buyShare.id + "_" + shareResult.buyShare.title);
                        }
                        intent.putExtra("extra_key", keys);
                        activity.startActivity(intent);
                    }
                });
            } else {
                h.rightContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Rebuilds all rows and discards any appended topic rows. Content type 2 becomes a goods row
     * (code 4) and anything else a picture/text row (code 2). For example, three blocks with the
     * middle one of type 2 give header, 2, 4, 2, footer, which is five rows. No change
     * notification is sent here.
     */
    public void setData(GetShareResult data) {
        shareResult = data;
        items.clear();
        items.add(new Item(data, 1));
        // shareContentList is iterated directly, so it must not be null.
        for (int i = 0; i < data.shareContentList.size(); i++) {
            ShareContent content = data.shareContentList.get(i);
            if (content.type == 2) {
                // include good
                items.add(new Item(content, 4));
            } else {
                // plain text/image
                items.add(new Item(content, 2));
            }
        }
        items.add(new Item(data, 5));
        totalCount = 0;
    }

    /**
     * Topics are paired in order; the ++i in the check moves i past the second item of each pair.
     * For example, 5 topics give the pairs (0,1), (2,3) and (4), which is 3 new rows after the
     * existing ones.
     */
    public void appendTopics(List<TopicItem> topicList) {
        totalCount += topicList.size();
        for (int i = 0; i < topicList.size(); i++) {
            List<TopicItem> pair = new ArrayList<>();
            pair.add(topicList.get(i));
            if (++i < topicList.size()) {
                pair.add(topicList.get(i));
            }
            items.add(new Item(pair, 6));
        }
        // A full refresh is sent, not an insert range.
        notifyDataSetChanged();
    }

    public int getTotalCount() {
        // This is the number of topic items appended since the last setData.
        return totalCount;
    }

    /**
     * This is the shared handler for the goods row and the all-comments link, chosen by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.include_good:
                Intent intent = new Intent(activity, GoodsActivity.class);
                // Goods clicks use the detail referral names, with the same key rules as the topic
                // cells.
                intent.putExtra("extra_goods_id", (int) v.getTag());
                ArrayList<String> keys = new ArrayList<>();
                if (shareResult.buyShare.type == 1) {
                    intent.putExtra("extra_refer", "PageDiscoverDetailShare");
                    keys.add(shareResult.buyShare.id + "");
                } else if (shareResult.buyShare.type == 2) {
                    intent.putExtra("extra_refer", "PageDiscoverDetailNews");
                    // 种草资讯详情点击的反馈key为ID_contentTitle
                    if (TextUtils.isEmpty(shareResult.buyShare.title))
                        keys.add(String.valueOf(shareResult.buyShare.id));
                    else
                        keys.add(shareResult.buyShare.id + "_" + shareResult.buyShare.title);
                }
                intent.putExtra("extra_key", keys);
                activity.startActivity(intent);
                break;
            case R.id.txt_all_comments:
                Intent commentIntent = new Intent(activity, BuyShareCommentActivity.class);
                // The comment screen receives only the share id.
                commentIntent.putExtra("extra_id", shareResult.buyShare.id);
                activity.startActivity(commentIntent);
                break;
        }
    }

    /**
     * Pairs one row's data with its view type code; the adapter uses it as a raw type, so the
     * casts in onBindViewHolder are unchecked.
     */
    public class Item<T> {
        public T data;
        public int type;

        public Item(T data, int type) {
            this.data = data;
            this.type = type;
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarImage;
        public TextView nicknameText;
        public TextView timeText;
        public TextView titleText;
        public TextView summaryText;
        public TextView typeText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            // The row is inflated without a parent, so its width is fixed here to the screen
            // width.
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.getActivityScreenWidth(activity), ViewGroup.LayoutParams.WRAP_CONTENT));
            typeText = (TextView) itemView.findViewById(R.id.txt_type);
            timeText = (TextView) itemView.findViewById(R.id.txt_time);
            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            nicknameText = (TextView) itemView.findViewById(R.id.txt_nickname);
            summaryText = (TextView) itemView.findViewById(R.id.txt_des);
            avatarImage = (ImageView) itemView.findViewById(R.id.circle_pic);
        }
    }

    class PicTextViewHolder extends RecyclerView.ViewHolder {
        public TextView descriptionText;
        public ImageView picImage;

        public PicTextViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.getActivityScreenWidth(activity), ViewGroup.LayoutParams.WRAP_CONTENT));
            picImage = (ImageView) itemView.findViewById(R.id.image_pic);
            // The picture is made square at screen width by changing its params in place before
            // the first layout; the layout must place the image in a LinearLayout for this cast.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) picImage.getLayoutParams();
            params.width = ViewUtils.getActivityScreenWidth(activity);
            params.height = ViewUtils.getActivityScreenWidth(activity);
            descriptionText = (TextView) itemView.findViewById(R.id.txt_des);
        }
    }

    class GoodsViewHolder extends RecyclerView.ViewHolder {
        public TextView goodsName;
        public TextView goodsPrice;
        public TextView linkText;
        public ImageView goodsImage;
        public RelativeLayout includeGood;

        public GoodsViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.getActivityScreenWidth(activity), ViewGroup.LayoutParams.WRAP_CONTENT));
            goodsImage = (ImageView) itemView.findViewById(R.id.image_good_pic);
            goodsName = (TextView) itemView.findViewById(R.id.txt_goods_name);
            goodsPrice = (TextView) itemView.findViewById(R.id.txt_price);
            linkText = (TextView) itemView.findViewById(R.id.txt_link);
            includeGood = (RelativeLayout) itemView.findViewById(R.id.include_good);
        }
    }

    class LikeViewHolder extends RecyclerView.ViewHolder {
        public TagFlowLayout tagFlow;
        public LinearLayout likeContainer;
        public LinearLayout commentContainer;
        public LinearLayout tagsContainer;
        public TextView allCommentsText;
        public TextView emptyText;

        public LikeViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.getActivityScreenWidth(activity), ViewGroup.LayoutParams.WRAP_CONTENT));
            likeContainer = (LinearLayout) itemView.findViewById(R.id.ll_like);
            tagFlow = (TagFlowLayout) itemView.findViewById(R.id.flow_tag);
            tagsContainer = (LinearLayout) itemView.findViewById(R.id.ll_tags);
            allCommentsText = (TextView) itemView.findViewById(R.id.txt_all_comments);
            emptyText = (TextView) itemView.findViewById(R.id.txt_empty);
            commentContainer = (LinearLayout) itemView.findViewById(R.id.ll_comment);
        }
    }

    public class TopicPairViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout leftContainer;
        public LinearLayout rightContainer;
        public ImageView leftImage;
        public ImageView rightImage;
        public TextView leftName;
        public TextView rightName;
        public TextView leftPrice;
        public TextView rightPrice;

        public TopicPairViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewUtils.getActivityScreenWidth(activity), ViewGroup.LayoutParams.WRAP_CONTENT));
            // Each topic image is square with side (screen width - 40dp) / 2; on a 1080px screen
            // at 3x density this is (1080-120)/2 = 480px.
            int length = (ViewUtils.getActivityScreenWidth(activity) - ViewUtils.dpToPx(activity, 40)) / 2;
            leftContainer = (LinearLayout) itemView.findViewById(R.id.ll_left);
            rightContainer = (LinearLayout) itemView.findViewById(R.id.ll_right);
            leftImage = (ImageView) itemView.findViewById(R.id.image_left);
            LinearLayout.LayoutParams leftParams = (LinearLayout.LayoutParams) leftImage.getLayoutParams();
            leftParams.width = length;
            leftParams.height = length;
            leftImage.setLayoutParams(leftParams);
            rightImage = (ImageView) itemView.findViewById(R.id.image_right);
            LinearLayout.LayoutParams rightParams = (LinearLayout.LayoutParams) rightImage.getLayoutParams();
            rightParams.width = length;
            rightParams.height = length;
            rightImage.setLayoutParams(rightParams);
            leftName = (TextView) itemView.findViewById(R.id.txt_name_left);
            rightName = (TextView) itemView.findViewById(R.id.txt_name_right);
            leftPrice = (TextView) itemView.findViewById(R.id.txt_price_left);
            rightPrice = (TextView) itemView.findViewById(R.id.txt_price_right);
        }
    }
}
