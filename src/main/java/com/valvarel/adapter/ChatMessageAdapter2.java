/*
 * Renders a group chat as a RecyclerView list of Easemob messages, using the right layout when the
 * sender equals the stored user's id and the left one otherwise. For other senders, bindMessage
 * reads the extension attributes message_type, sender_info and data. These select plain text, a
 * profile card (3), a goods list with a reason (4) or a single goods card (5), built by the
 * private view builders into the row's order container. Image and voice messages get a thumbnail
 * or a voice control. Rows still sending are polled every 500 ms by a Timer kept per message id in
 * sendingTimers until the status becomes SUCCESS or FAIL.
 */
package com.valvarel.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.util.DateUtils;
import com.valvarel.R;
import com.valvarel.model.ChatGoods;
import com.valvarel.model.ChatUser;
import com.valvarel.model.User;
import com.valvarel.model.result.GoodsListResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.common.ShowPhotosActivity;
import com.valvarel.ui.message.GroupChatFragment;
import com.valvarel.ui.product.GrouponPersonalDetailActivity;
import com.valvarel.ui.purchase.OrderDetailActivity;
import com.valvarel.ui.user.AssistantProfileActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.SmileUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyLog;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.JsonUtils;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 聊天消息adapter
 */
public class ChatMessageAdapter2 extends RecyclerView.Adapter implements View.OnClickListener {
    /**
     * Read once in the constructor; its id decides which messages count as the user's own, and its
     * head URL is the avatar for them.
     */
    private User currentUser;

    /**
     * The fragment's host, used for inflating views, starting activities and posting work to the
     * UI thread.
     */
    private BaseActivity activity;
    private GroupChatFragment chatFragment;
    private List<EMMessage> messages;

    /**
     * Keyed by message id so rebinding a row replaces the polling timer for the same message
     * instead of adding a second one.
     */
    private Map<String, Timer> sendingTimers = new Hashtable<>();

    /**
     * One holder type serves both layouts; order is a container whose children are replaced on
     * each bind with a profile or goods card.
     */
    public static class GroupChatViewHolder extends RecyclerView.ViewHolder {
        public TextView time;
        public TextView content;
        public ImageView head;
        public ImageView img;

        public FrameLayout order;

        public ProgressBar progressBar;

        // voice
        public View voice;
        public TextView voiceLength;
        public ImageView voiceImg;

        public GroupChatViewHolder(View v) {
            super(v);
            time = (TextView) v.findViewById(R.id.chat_group_time);
            content = (TextView) v.findViewById(R.id.chat_group_content);
            head = (ImageView) v.findViewById(R.id.chat_group_head);
            img = (ImageView) v.findViewById(R.id.chat_group_img);

            order = (FrameLayout) v.findViewById(R.id.chat_group_order);

            progressBar = (ProgressBar) v.findViewById(R.id.chat_group_progressBar);

            // voice
            voice = v.findViewById(R.id.chat_group_voice);
            voiceLength = (TextView) v.findViewById(R.id.chat_group_voice_len);
            voiceImg = (ImageView) v.findViewById(R.id.chat_group_voice_img);
        }
    }

    /**
     * Type 4 parses goodsText as a GoodsListResult, shows its reason and adds one clickable item
     * per goods; unparsable text leaves the list empty. Type 5 parses a single ChatGoods, shows
     * the footer instead of the reason, and makes the whole card open the order detail with the
     * goods id. Any other type returns the card unfilled.
     */
    private View buildGoodsView(int type, String goodsText) {
        View view = activity.getLayoutInflater().inflate(R.layout.view_chat_goods, null);
        LinearLayout goodsList = (LinearLayout) view.findViewById(R.id.chat_goods_list);
        View foot = view.findViewById(R.id.chat_goods_foot);
        TextView desc = (TextView) view.findViewById(R.id.chat_goods_desc);
        if (type == 4) {
            foot.setVisibility(View.GONE);
            desc.setVisibility(View.VISIBLE);
            GoodsListResult result = JsonUtils.fromJson(goodsText, GoodsListResult.class);
            if (result != null) {
                List<ChatGoods> list = result.getList();
                String reason = result.getReason();
                desc.setText(reason);
                for (ChatGoods goods : list) {
                    goodsList.addView(buildGoodsItem(goods, true));
                }
            }
        } else if (type == 5) {
            foot.setVisibility(View.VISIBLE);
            desc.setVisibility(View.GONE);
            final ChatGoods goods = JsonUtils.fromJson(goodsText, ChatGoods.class);
            goodsList.addView(buildGoodsItem(goods, false));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(activity, OrderDetailActivity.class)
                            .putExtra("extra_order_id", goods.getId()));
                }
            });
        }
        return view;
    }

    /**
     * The price is truncated to int before formatting and prefixed with ¥. Only items of a type 4
     * list, where emptyFrom is true, get a click handler.
     */
    private View buildGoodsItem(final ChatGoods goods, final boolean emptyFrom) {
        View view = activity.getLayoutInflater().inflate(R.layout.view_chat_goods_item, null);
        ImageView goodsPic = (ImageView) view.findViewById(R.id.goods_item_pic);
        ImageLoader.getInstance().displayImage(goods.getPicUrl(), goodsPic, ViewUtils.defaultOptions);
        TextView goodsTitle = (TextView) view.findViewById(R.id.goods_item_title);
        goodsTitle.setText(goods.getTitle());
        TextView goodsFrom = (TextView) view.findViewById(R.id.goods_item_from);
        goodsFrom.setText(goods.getSource());
        TextView goodsPrice = (TextView) view.findViewById(R.id.goods_item_price);
        goodsPrice.setText("¥" + CommonUtils.formatPrice((int) goods.getPrice()));
        if (emptyFrom) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click first posts a CREATE_PVC request with code 1014 and biz_json such
                    // as {post_id:42} for goods id 42. It then opens the personal groupon detail
                    // without waiting for the response.
                    EasyMap map = new EasyMap();
                    map.put("code", 1014);
                    map.put("biz_json", "{post_id:" + goods.getId() + "}");
                    RequestManager.getInstance(activity).post(HostSet.CREATE_PVC, EasyMap.class, activity,
                            new Object[] { map });
                    activity.startActivity(new Intent(activity, GrouponPersonalDetailActivity.class).putExtra(
                            "post_id", goods.getId()).putExtra("user_id", Integer.valueOf(goods.getUserId())));
                }
            });
        }
        return view;
    }

    /**
     * Shows the sender's nickname, avatar and introduction; a click opens AssistantProfileActivity
     * with the user id parsed to an Integer.
     */
    private View buildProfileView(final ChatUser chatUser) {
        View view = activity.getLayoutInflater().inflate(R.layout.view_chat_profile, null);
        TextView name = (TextView) view.findViewById(R.id.chat_profile_name);
        name.setText(chatUser.getNickName());
        CircleImageView head = (CircleImageView) view.findViewById(R.id.chat_profile_head);
        ImageLoader.getInstance().displayImage(chatUser.getHeadUrl(), head, ViewUtils.defaultOptions);
        TextView content = (TextView) view.findViewById(R.id.chat_profile_content);
        content.setText(chatUser.getIntroduce());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.startActivity(new Intent(activity, AssistantProfileActivity.class).putExtra(
                        AssistantProfileActivity.EXTRA_ID, Integer.valueOf(chatUser.getUserId())));
            }
        });
        return view;
    }

    /**
     * The fragment must already be attached to a BaseActivity, because the activity and the stored
     * user are taken from it here and kept for the adapter's lifetime.
     */
    public ChatMessageAdapter2(GroupChatFragment chatFragment, List<EMMessage> messages) {
        this.messages = messages;
        this.chatFragment = chatFragment;
        this.activity = (BaseActivity) chatFragment.getActivity();
        this.currentUser = SharedPrefs.getUser(activity);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        EasyLog.logInfoFormat("chat view position is %d", position);
        // 1 when the sender equals the current user's id as a string, else 0; each call is logged.
        return messages.get(position).getFrom().equals(currentUser.getId() + "") ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createGroupChatViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((GroupChatViewHolder) holder, position);
    }

    public void bindMessage(final GroupChatViewHolder holder, int position) {
        int extMsgType = 0;
        String extMsgData = null;
        ChatUser senderChatUser = null;

        final EMMessage message = messages.get(position);
        int itemType = getItemViewType(position);
        // Only type 0 rows, sent by others, read extension attributes; own messages keep
        // extMsgType 0 and render as plain text, image or voice.
        if (itemType == 0) {
            try {
                // A missing attribute or a non-numeric message_type throws, and the catch resets
                // the row to plain rendering. data is read only for types above 3.
                extMsgType = Integer.valueOf(message.getStringAttribute("message_type"));
                senderChatUser = JsonUtils.fromJson(message.getStringAttribute("sender_info"), ChatUser.class);
                if (extMsgType > 3) {
                    extMsgData = message.getStringAttribute("data");
                }
                // Downgrades to plain text when a card's payload cannot be parsed: type 3 without
                // sender info, or type 5 whose data is no ChatGoods. Type 4 is not checked here,
                // because buildGoodsView handles an unparsable list.
                if ((extMsgType == 3 && senderChatUser == null)
                        || (extMsgType == 5 && JsonUtils.fromJson(extMsgData, ChatGoods.class) == null)) {
                    extMsgType = 0;
                }
            } catch (Exception e) {
                EasyLog.logError("扩展字段不存在");
                extMsgType = 0;
                senderChatUser = null;
                extMsgData = null;
            }
            // Uses the launcher icon when no sender info was parsed.
            if (senderChatUser == null) {
                holder.head.setImageResource(R.mipmap.ic_launcher);
            } else {
                ImageLoader.getInstance().displayImage(senderChatUser.getHeadUrl(), holder.head,
                        ViewUtils.defaultOptions);
            }
        } else {
            ImageLoader.getInstance().displayImage(currentUser.getHeadUrl(), holder.head, ViewUtils.defaultOptions);
        }
        // A timestamp is shown for the first row and for any message that DateUtils does not
        // consider close enough to its predecessor.
        if (position == 0) {
            holder.time.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
            holder.time.setVisibility(View.VISIBLE);
        } else {
            EMMessage prev = messages.get(position - 1);
            if (prev == null || !DateUtils.isCloseEnough(message.getMsgTime(), prev.getMsgTime())) {
                holder.time.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
                holder.time.setVisibility(View.VISIBLE);
            } else {
                holder.time.setVisibility(View.GONE);
            }
        }
        // All four body views are hidden first because the holder may be recycled from a different
        // message type; each case below shows only its own.
        holder.order.setVisibility(View.GONE);
        holder.content.setVisibility(View.GONE);
        holder.img.setVisibility(View.GONE);
        holder.voice.setVisibility(View.GONE);
        switch (message.getType()) {
        case TXT:
            // Card types replace the text: the container is emptied of the previous card and the
            // new one is added. The break leaves the outer switch, so no text is shown.
            if (extMsgType > 2) {
                holder.order.setVisibility(View.VISIBLE);
                int count = holder.order.getChildCount();
                for (int i = 0; i < count; i++) {
                    holder.order.removeViewAt(i);
                }
                switch (extMsgType) {
                case 3:
                    holder.order.addView(buildProfileView(senderChatUser));
                    break;
                case 4:
                case 5:
                    holder.order.addView(buildGoodsView(extMsgType, extMsgData));
                    break;
                }
                break;
            }
            holder.content.setVisibility(View.VISIBLE);
            TextMessageBody txtBody = (TextMessageBody) message.getBody();
            Spannable span = SmileUtils.getSmiledText(activity, txtBody.getMessage());
            holder.content.setText(span, TextView.BufferType.SPANNABLE);
            break;
        case IMAGE:
            ImageMessageBody img = (ImageMessageBody) message.getBody();
            holder.img.setVisibility(View.VISIBLE);

            String path;
            if (!TextUtils.isEmpty(img.getThumbnailUrl()) && !img.getThumbnailUrl().equals("null"))
                path = img.getThumbnailUrl();
            else {
                path = ImageDownloader.Scheme.FILE.wrap(img.getLocalUrl());
            }
            // The image is loaded at a 120x120 target size. The path in the tag lets the callback
            // drop a bitmap that arrives after the holder was rebound to another image, and lets
            // onClick pass the path to the photo viewer.
            ImageSize imageSize = new ImageSize(120, 120);
            holder.img.setTag(path);
            ImageLoader.getInstance().loadImage(path, imageSize, ViewUtils.defaultOptions,
                    new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (imageUri.equals(holder.img.getTag())) {
                        holder.img.setImageBitmap(loadedImage);
                    }
                }
            });
            holder.img.setOnClickListener(this);
            break;
        case VOICE:
            holder.voice.setVisibility(View.VISIBLE);
            // A new AudioPlayManager for this message is attached on every bind.
            holder.voice.setOnClickListener(new AudioPlayManager(message, holder.voiceImg, this, chatFragment));
            VoiceMessageBody voice = (VoiceMessageBody) message.getBody();
            // The length is shown only when positive, followed by an apostrophe, e.g. 8 becomes
            // 8'.
            if (voice.getLength() > 0) {
                holder.voiceLength.setText(voice.getLength() + "\'");
            }
            break;
        }
        // INPROGRESS shows the progress bar and starts polling, replacing any earlier timer for the
        // same message id.
        // SUCCESS and FAIL just hide the bar.
        switch (message.status) {
        case INPROGRESS:
            holder.progressBar.setVisibility(View.VISIBLE);
            Timer oldTimer = sendingTimers.remove(message.getMsgId());
            if (oldTimer != null) {
                oldTimer.cancel();
            }
            // The task runs on the Timer's background thread with no delay and a 500 ms period;
            // view changes and map updates are posted to the UI thread.
            final Timer timer = new Timer();
            sendingTimers.put(message.getMsgId(), timer);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    EasyLog.logDebug(message.progress + "");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (message.status == EMMessage.Status.SUCCESS ||
                                    message.status == EMMessage.Status.FAIL) {
                                holder.progressBar.setVisibility(View.GONE);
                                timer.cancel();
                                // Removes the entry only if it still maps to this timer, so a
                                // newer timer registered by a later bind of the same message is
                                // kept.
                                if (sendingTimers.get(message.getMsgId()) == timer) {
                                    sendingTimers.remove(message.getMsgId());
                                }
                            }
                        }
                    });
                }
            }, 0, 500);
            break;
        case SUCCESS:
            holder.progressBar.setVisibility(View.GONE);
            break;
        case FAIL:
            holder.progressBar.setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Type 0 inflates item_chat_group_left and type 1 item_chat_group_right, and the type is
     * logged.
     */
    public GroupChatViewHolder createGroupChatViewHolder(ViewGroup parent, int viewType) {
        EasyLog.logInfoFormat("chat view type is %d", viewType);
        return new GroupChatViewHolder(LayoutInflater.from(activity).inflate(
                viewType == 0 ? R.layout.item_chat_group_left : R.layout.item_chat_group_right, parent, false));
    }

    /**
     * Shared click handler for image rows; the tag holds the path set in bindMessage.
     */
    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(activity, ShowPhotosActivity.class).putExtra("data", v.getTag().toString()));
    }
}
