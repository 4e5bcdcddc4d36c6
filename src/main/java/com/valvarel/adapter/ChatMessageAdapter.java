/*
 * Renders a one-to-one chat as a RecyclerView list of Easemob messages, choosing a layout by
 * whether the sender equals myUsername. createChatViewHolder records the Context and the stored
 * user's nickname, and every later bind relies on both. bindMessage then fills each row with a
 * timestamp header, the sender name and a body. The body is emoji text, an order card built from
 * message attributes or a JSON object, a rating prompt, or an image thumbnail. Order cards, goods
 * rows and images start other activities on click through the recorded Context.
 */
package com.valvarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.DateUtils;
import com.valvarel.R;
import com.valvarel.ui.common.ShowPhotosActivity;
import com.valvarel.ui.message.ChatActivity;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.ui.product.GrouponDetailNewActivity;
import com.valvarel.ui.purchase.OrderDetailActivity;
import com.valvarel.util.SmileUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.JsonUtils;
import com.valvarel.util.base.SharedPrefs;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageAdapter extends RecyclerView.Adapter {
    private List<EMMessage> messages;
    private String myUsername;
    private String myHeadUrl;
    private String otherHeadUrl;
    private String otherName;
    /**
     * Set in createChatViewHolder rather than the constructor, so it is null until RecyclerView
     * creates the first holder; the click listeners and bindEvaluate's listener cast read it.
     */
    private Context context;
    /**
     * The stored user's nickname, also loaded in createChatViewHolder; shown on type 1 rows by
     * bindName.
     */
    private String nickName;

    /**
     * Caches the row's child views once per inflation so binding does no lookups; the same holder
     * type serves both the left and right layouts.
     */
    public static class ChatViewHolder extends RecyclerView.ViewHolder {
        public TextView time;
        public TextView content;
        public ImageView head;
        public ImageView img;
        public TextView evaluate;
        public TextView name;

        public View order;
        public ImageView orderPic;
        public TextView orderTitle;
        public TextView orderPrice;

        public ChatViewHolder(View itemView) {
            super(itemView);
            time = (TextView) itemView.findViewById(R.id.chat_time);
            content = (TextView) itemView.findViewById(R.id.chat_content);
            head = (ImageView) itemView.findViewById(R.id.chat_head);
            img = (ImageView) itemView.findViewById(R.id.chat_img);
            evaluate = (TextView) itemView.findViewById(R.id.chat_evaluate);
            name = (TextView) itemView.findViewById(R.id.chat_name);

            order = itemView.findViewById(R.id.chat_order);
            orderPic = (ImageView) itemView.findViewById(R.id.chat_order_pic);
            orderTitle = (TextView) itemView.findViewById(R.id.chat_order_title);
            orderPrice = (TextView) itemView.findViewById(R.id.chat_order_price);
        }
    }

    public ChatMessageAdapter(List<EMMessage> messages, String myUsername, String myHeadUrl, String otherHeadUrl,
                              String otherName) {
        this.messages = messages;
        this.myUsername = myUsername;
        this.myHeadUrl = myHeadUrl;
        this.otherHeadUrl = otherHeadUrl;
        this.otherName = otherName;
    }

    /**
     * Hides the rating button first, then shows it only when the message has a weichat attribute
     * whose ctrlType is inviteEnquiry. In that case the text becomes a fixed rating request,
     * ctrlArgs is stored as the button's tag, and the hosting ChatActivity handles the click. A
     * missing attribute or key throws before the button is shown, and the exception is swallowed,
     * so ordinary messages simply keep it hidden.
     */
    private void bindEvaluate(ChatViewHolder holder, EMMessage message) {
        holder.evaluate.setVisibility(View.GONE);
        try {
            JSONObject weichatObj = message.getJSONObjectAttribute("weichat");
            String ctrlType = weichatObj.getString("ctrlType");
            if (ctrlType.equals("inviteEnquiry")) {
                holder.content.setVisibility(View.VISIBLE);
                holder.content.setText("很荣幸本次为您服务，请为我本次的服务做出评价。");
                JSONObject ctrlArgs = weichatObj.getJSONObject("ctrlArgs");
                holder.evaluate.setVisibility(View.VISIBLE);
                holder.evaluate.setTag(ctrlArgs);
                holder.evaluate.setOnClickListener((ChatActivity) context);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Type 1 rows show the nickname loaded in createChatViewHolder. Type 0 rows use
     * weichat.agent.userNickname and fall back to otherName when that name is empty, equals the
     * literal 调度员, or any step of the path is missing.
     */
    private void bindName(ChatViewHolder holder, EMMessage message, int itemViewType) {
        if (itemViewType == 1) {
            holder.name.setText(nickName);
        } else {
            try {
                JSONObject weichatObj = message.getJSONObjectAttribute("weichat");
                JSONObject agentObj = weichatObj.getJSONObject("agent");
                String name = agentObj.getString("userNickname");
                if (TextUtils.isEmpty(name) || name.equals("调度员")) {
                    name = otherName;
                }
                holder.name.setText(name);
            } catch (Exception e) {
                holder.name.setText(otherName);
            }
        }
    }

    /**
     * Fills the order card from a JSON object with img_url, price and desc, and hides the text and
     * image. A missing key or a null body throws, and the caller catches it. order_id and
     * order_uid default to 0; a click is wired only for a positive order_id. It opens the groupon
     * detail when order_uid is also positive, else the goods page, e.g. {order_id:7} opens
     * GoodsActivity with goods 7.
     */
    private void bindOrderCard(ChatViewHolder holder, JSONObject body) throws JSONException {
        holder.content.setVisibility(View.GONE);
        holder.img.setVisibility(View.GONE);
        ImageLoader.getInstance().displayImage(body.getString("img_url"), holder.orderPic, ViewUtils.roundedOptions);
        holder.orderPrice.setText(body.getString("price"));
        holder.orderTitle.setText(body.getString("desc"));
        holder.order.setVisibility(View.VISIBLE);

        EasyMap map = JsonUtils.toEasyMap(body.toString());
        final int orderId = map.getInt("order_id", 0);
        final int orderUid = map.getInt("order_uid", 0);

        // order
        if (orderId > 0) {
            holder.order.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (orderUid > 0)
                        context.startActivity(new Intent(context, GrouponDetailNewActivity.class).putExtra("post_id",
                                orderId).putExtra("user_id", orderUid));
                    else
                        context.startActivity(new Intent(context, GoodsActivity.class).putExtra("extra_goods_id",
                                orderId));
                }
            });
        }
    }

    /**
     * Builds the same card from the flat attributes order_pic, order_price, order_title, order_id
     * and order_uid. A missing attribute throws EaseMobException and a non-numeric order_id throws
     * NumberFormatException; both propagate to bindMessage. Only order_uid is optional and falls
     * back to 0, so order_id "12" with no order_uid opens GoodsActivity with extra_goods_id 12.
     */
    private void bindOrderMessage(ChatViewHolder holder, EMMessage message) throws EaseMobException {
        holder.content.setVisibility(View.GONE);
        holder.img.setVisibility(View.GONE);
        ImageLoader.getInstance().displayImage(message.getStringAttribute("order_pic"), holder.orderPic,
                ViewUtils.roundedOptions);
        holder.orderPrice.setText(message.getStringAttribute("order_price"));
        holder.orderTitle.setText(message.getStringAttribute("order_title"));
        holder.order.setVisibility(View.VISIBLE);
        final int orderId = Integer.valueOf(message.getStringAttribute("order_id"));
        int waitValueUid = 0;
        try {
            waitValueUid = Integer.valueOf(message.getStringAttribute("order_uid"));
        } catch (Exception e) {
        }
        final int uid = waitValueUid;

        // order
        if (orderId > 0) {
            holder.order.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (uid > 0)
                        context.startActivity(new Intent(context, GrouponDetailNewActivity.class).putExtra("post_id",
                                orderId).putExtra("user_id", uid));
                    else
                        context.startActivity(new Intent(context, GoodsActivity.class).putExtra("extra_goods_id",
                                orderId));
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 0 for messages sent by myUsername, 1 for everyone else; the value picks the layout, the
        // name source and the avatar.
        return messages.get(position).getFrom().equals(myUsername) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChatViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMessage((ChatViewHolder) holder, position);
    }

    public void bindMessage(final ChatViewHolder holder, final int position) {
        EMMessage message = messages.get(position);

        // 时间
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
        // Holders are recycled, so an order card, click handler or tag left from an earlier
        // message is cleared before the type-specific binding sets its own.
        holder.order.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(null);
        holder.itemView.setTag(null);

        // 名字
        bindName(holder, message, getItemViewType(position));

        switch (message.getType()) {
        case TXT:
            TextMessageBody message_content = (TextMessageBody) message.getBody();
            try {
                // A non-empty message_type attribute marks an order message. When the attribute is
                // absent, getStringAttribute throws and the row falls back to emoji-rendered text.
                // The break inside the try leaves the whole switch, skipping the steps below.
                if (!TextUtils.isEmpty(message.getStringAttribute("message_type"))) {
                    bindOrderMessage(holder, message);
                    break;
                }
            } catch (Exception e) {
                holder.content.setVisibility(View.VISIBLE);
                holder.img.setVisibility(View.GONE);
                holder.content.setText(SmileUtils.getSmiledText(holder.content.getContext(), message_content.getMessage()));
            }

            try {
                // A msgtype JSON attribute carries a track object, or an order object when track
                // is absent, and is drawn as an order card. A missing attribute or any
                // card-building error shows the text instead and continues to the goods_id check.
                JSONObject msgtype = message.getJSONObjectAttribute("msgtype");
                if (msgtype != null) {
                    JSONObject track = msgtype.optJSONObject("track");
                    if (track == null)
                        track = msgtype.optJSONObject("order");
                    bindOrderCard(holder, track);
                    break;
                }
            } catch (Exception e) {
                holder.content.setVisibility(View.VISIBLE);
                holder.img.setVisibility(View.GONE);
                holder.content.setText(SmileUtils.getSmiledText(holder.content.getContext(), message_content.getMessage()));

            }

            try {
                // A positive goods_id makes the whole row open the order detail with that id as
                // extra_order_id; -1 is the default when the attribute is absent. The id is kept
                // in the item tag and read back when the row is clicked.
                int goods_id = message.getIntAttribute("goods_id", -1);
                if (goods_id > 0) {
                    holder.itemView.setTag(message.getIntAttribute("goods_id", -1));
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            context.startActivity(new Intent(context, OrderDetailActivity.class).putExtra(
                                    "extra_order_id", ((Integer) holder.itemView.getTag()).intValue()));
                        }
                    });
                }
            } catch (Exception e) {
            }

            // Runs last so the rating prompt can overwrite any text set above.
            bindEvaluate(holder, message);

            break;
        case IMAGE:
            ImageMessageBody img = (ImageMessageBody) message.getBody();
            holder.content.setVisibility(View.GONE);
            holder.img.setVisibility(View.VISIBLE);

            String path;
            if (!TextUtils.isEmpty(img.getThumbnailUrl()) && !img.getThumbnailUrl().equals("null"))
                path = img.getThumbnailUrl();
            else {
                path = ImageDownloader.Scheme.FILE.wrap(img.getLocalUrl());
            }
            ImageLoader.getInstance().displayImage(path, holder.img, ViewUtils.defaultOptions);
            // The tag carries the displayed path to ShowPhotosActivity when the row is clicked.
            holder.itemView.setTag(path);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, ShowPhotosActivity.class).putExtra("data",
                            v.getTag().toString()));
                }
            });
            break;
        }
        // Avatars follow the view type: type 0 rows (sent by myUsername) get myHeadUrl, type 1
        // rows get otherHeadUrl.
        if (getItemViewType(position) == 0)
            ImageLoader.getInstance().displayImage(myHeadUrl, holder.head, ViewUtils.roundedOptions);
        else
            ImageLoader.getInstance().displayImage(otherHeadUrl, holder.head, ViewUtils.roundedOptions);
    }

    /**
     * Also stores the parent's Context and the stored user's nickname in fields that the bind
     * methods read. Type 0 inflates item_chat_left and type 1 inflates item_chat_right.
     */
    public ChatViewHolder createChatViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        nickName = SharedPrefs.getUser(context).getNickName();
        return new ChatViewHolder(LayoutInflater.from(parent.getContext()).inflate(
                viewType == 0 ? R.layout.item_chat_left : R.layout.item_chat_right, parent, false));
    }
}
