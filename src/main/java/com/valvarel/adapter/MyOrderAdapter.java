/*
 * Renders an order list as a flat sequence of EasyMap rows, where each row's "type" picks a goods
 * line, a time/status header, a totals footer with action buttons, or a default loading view. Null
 * entries also get the loading view. onCreateViewHolder and onBindViewHolder both dispatch on that
 * type, and the bound buttons carry their payment data in view tags. onClick reads those tags back
 * and either calls the owning FollowsFragment or starts an activity for result through it. The
 * item list is shared with addLoading and removeLoading, which use a null entry as the loading
 * marker.
 */
package com.valvarel.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.Goods;
import com.valvarel.model.Payment;
import com.valvarel.ui.mine.BindingIdActivity;
import com.valvarel.ui.purchase.ConfirmOrderActivity;
import com.valvarel.ui.purchase.FollowsFragment;
import com.valvarel.ui.purchase.OrderDetailActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;

import java.util.List;

public class MyOrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Row data shared with the caller; a null entry marks the loading row added by addLoading.
     */
    private List<EasyMap> items;
    /**
     * Host fragment, used for action callbacks and as the launcher for startActivityForResult, so
     * results come back to it.
     */
    private FollowsFragment fragment;

    public MyOrderAdapter(FollowsFragment fragment, List<EasyMap> items) {
        this.fragment = fragment;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int i) {
        // Null rows and maps without a "type" key both give 1, which onCreateViewHolder turns into
        // the default loading layout; for example, a map with type 3 yields a time header.
        return items.get(i) != null ? items.get(i).getInt("type", 1) : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case 2:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_my_order, parent, false);
                return new OrderItemHolder(view);

            case 3:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_my_order_tag1, parent, false);
                return new OrderTimeHolder(view);

            case 4:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_my_order_tag2, parent, false);
                return new OrderTotalHolder(view);
            // Covers type 1 and any unlisted type; the anonymous subclass is needed only because
            // RecyclerView.ViewHolder is abstract, and this holder binds no fields.
            default:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.view_load_default, parent, false);
                return new RecyclerView.ViewHolder(view) {
                };
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        EasyMap map = items.get(position);
        if (holder instanceof OrderItemHolder) {
            OrderItemHolder itemHolder = (OrderItemHolder) holder;

            // Hidden first so that a recycled view which showed a header does not keep it for a
            // row whose "isShow" is false.
            itemHolder.headView.setVisibility(View.GONE);
            if (map.getBoolean("isShow", false)) {
                itemHolder.headView.setVisibility(View.VISIBLE);
                ViewUtils.displayImage(map.getString("flag"), itemHolder.flagImage);
                // The flag URL is also stored in the view tag next to the loaded image.
                itemHolder.flagImage.setTag(map.getString("flag"));
                itemHolder.sourceText.setText(map.getString("source"));
                itemHolder.statusText.setText(map.getString("status"));
            }
            // Type-2 rows must hold a Goods under "data", or the cast fails.
            Goods goods = (Goods) map.get("data");
            ViewUtils.displayImage(goods.getPicUrl(), itemHolder.picImage);
            itemHolder.contentText.setText(goods.getTitle());
            // The order id goes in the row's tag, and a tap falls to onClick's default branch,
            // which opens the order detail screen with it.
            itemHolder.itemView.setTag(map.getInt("id", 0));
            itemHolder.itemView.setOnClickListener(this);
        } else if (holder instanceof OrderTimeHolder) {
            OrderTimeHolder timeHolder = (OrderTimeHolder) holder;
            Payment payment = (Payment) map.get("data");

            // Type-3 rows hold a Payment under "data"; the creation time is formatted to minute
            // precision.
            timeHolder.timeText.setText(CommonUtils.formatDate(payment.getCreateTime(), "yyyy-MM-dd HH:mm"));
            timeHolder.statusText.setText(payment.getStatusText());
        } else if (holder instanceof OrderTotalHolder) {
            OrderTotalHolder totalHolder = (OrderTotalHolder) holder;
            Payment payment = (Payment) map.get("data");

            // The formatted total price is wrapped in HTML so that it renders bold and black after
            // the label.
            totalHolder.totalText.setText(Html.fromHtml("合计：<font color='#000'><b>" + CommonUtils.formatPrice(payment.getTotalPrice()) + "</b></font>"));
            // Every action button is hidden before the status switch, so a recycled footer shows
            // only the buttons its current status enables; statuses not listed below show none.
            totalHolder.payButton.setVisibility(View.GONE);
            totalHolder.cancelButton.setVisibility(View.GONE);
            totalHolder.idButton.setVisibility(View.GONE);
            totalHolder.deleteButton.setVisibility(View.GONE);
            totalHolder.shareButton.setVisibility(View.GONE);
            switch (payment.getStatus()) {
                case 1:
                    totalHolder.payButton.setVisibility(View.VISIBLE);
                    totalHolder.cancelButton.setVisibility(View.VISIBLE);

                    // The pay button's tag bundles what onClick needs to build the confirm screen;
                    // isNeedId is true only when the ID pass flag is set but no ID number is on
                    // file.
                    EasyMap maps = EasyMap.call()
                            .chainPut("objectType", map.getInt("objectType", 0))
                            .chainPut("id", payment.getId())
                            .chainPut("isNeedId", payment.getIsIdPass() != null && payment.getIdNumber() == null
                            );
                    totalHolder.payButton.setTag(maps);
                    totalHolder.payButton.setOnClickListener(this);

                    // Cancel, delete and share tags are bare Integer payment ids, which onClick
                    // casts back directly.
                    totalHolder.cancelButton.setTag(payment.getId());
                    totalHolder.cancelButton.setOnClickListener(this);
                    break;

                case 2:
                    // Shown only when the ID pass flag is exactly 0; a null flag skips the button.
                    if (payment.getIsIdPass() != null && payment.getIsIdPass() == 0) {
                        totalHolder.idButton.setVisibility(View.VISIBLE);
                        totalHolder.idButton.setOnClickListener(this);
                        totalHolder.idButton.setTag(EasyMap.call()
                                .chainPut("pid", payment.getId())
                                .chainPut("id_num", payment.getIdNumber() != null ? payment.getIdNumber().idCardNum : ""));
                    }
                    // falls through: share is offered here as well

                case 4:
                    // Share appears only for objectType 10 and is reached from status 4 and from
                    // status 2; for example, status 2 with flag 0 and objectType 10 shows both the
                    // ID and share buttons.
                    if (map.getInt("objectType", 0) == 10) {
                        totalHolder.shareButton.setVisibility(View.VISIBLE);
                        totalHolder.shareButton.setTag(payment.getId());
                        totalHolder.shareButton.setOnClickListener(this);
                    }
                    break;

                case 12:
                // Statuses 12 and 14 share the delete action.
                case 14:
                    totalHolder.deleteButton.setVisibility(View.VISIBLE);
                    totalHolder.deleteButton.setTag(payment.getId());
                    totalHolder.deleteButton.setOnClickListener(this);
                    break;
            }
        }
    }

    /**
     * Appends a null marker at the end and reports that single insertion, so only the loading row
     * animates in.
     */
    public void addLoading() {
        items.add(items.size(), null);
        notifyItemInserted(getItemCount() - 1);
    }

    /**
     * Removes only the first null marker, and does nothing when none is present.
     */
    public void removeLoading() {
        int index = items.indexOf(null);
        if (index > -1) {
            items.remove(index);
            notifyItemRemoved(index);
        }
    }

    public boolean hasLoading() {
        // Looks for the null marker by scanning the list with indexOf.
        return items.indexOf(null) > 0;
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Dispatches on the clicked view's id; the button ids come from the footer layout, and any
        // other clicked view, such as a goods row, falls to the default branch.
        switch (v.getId()) {
            case R.id.follows_delete:
                fragment.deleteOrder((Integer) v.getTag());
                break;
            case R.id.follows_cancel:
                fragment.cancelOrder((Integer) v.getTag());
                break;
            case R.id.follows_id:
                EasyMap map = (EasyMap) v.getTag();

                intent = new Intent(fragment.getActivity(), BindingIdActivity.class);
                // Passes resource type 1, plus the order id from "pid", which defaults to -1 if
                // absent.
                intent.putExtra("extra_resource_type", 1);
                if (!TextUtils.isEmpty(map.getString("id_num"))) {
                    intent.putExtra("extra_id_number", map.getString("id_num"));
                }
                intent.putExtra("extra_order_id", map.getInt("pid", -1));
                fragment.startActivityForResult(intent, 0);
                break;

            case R.id.follows_pay:
                // 支付订单
                EasyMap maps = (EasyMap) v.getTag();

                intent = new Intent(fragment.getActivity(), ConfirmOrderActivity.class);

                intent.putExtra("extra_id", maps.getInt("id", 0));
                // The item type defaults to 1 and is overridden to 5 when the order's objectType
                // is 10.
                intent.putExtra("extra_item_type", 1);

                if (maps.getInt("objectType", -1) == 10) {
                    intent.putExtra("extra_item_type", 5);
                }

                intent.putExtra("extra_is_need_id", maps.getBoolean("isNeedId", false));
                // All launches in this method use request code 0.
                fragment.startActivityForResult(intent, 0);
                break;

            case R.id.follows_share:
                fragment.loadShareList((Integer) v.getTag());
                break;

            default:
                intent = new Intent(fragment.getActivity(), OrderDetailActivity.class);
                // The row tag was set as an int in onBindViewHolder and autoboxed, so the Integer
                // cast matches.
                intent.putExtra("extra_order_id", (Integer) v.getTag());
                fragment.startActivityForResult(intent, 0);
                break;
        }
    }

    /**
     * Footer holder for type 4: the total label and the five action buttons that are toggled by
     * payment status.
     */
    public class OrderTotalHolder extends RecyclerView.ViewHolder {
        public TextView totalText;
        public TextView cancelButton;
        public TextView payButton;
        public TextView idButton;
        public TextView deleteButton;
        public TextView shareButton;

        public OrderTotalHolder(View itemView) {
            super(itemView);
            totalText = itemView.findViewById(R.id.follows_total);
            cancelButton = itemView.findViewById(R.id.follows_cancel);
            payButton = itemView.findViewById(R.id.follows_pay);
            idButton = itemView.findViewById(R.id.follows_id);
            deleteButton = itemView.findViewById(R.id.follows_delete);
            shareButton = itemView.findViewById(R.id.follows_share);
        }
    }

    /**
     * Header holder for type 3, showing the payment's creation time and status text.
     */
    public class OrderTimeHolder extends RecyclerView.ViewHolder {
        public TextView timeText;
        public TextView statusText;

        public OrderTimeHolder(View itemView) {
            super(itemView);
            timeText = itemView.findViewById(R.id.follows_time);
            statusText = itemView.findViewById(R.id.follows_status);
        }
    }

    /**
     * Goods row holder for type 2; headView groups the flag, source and status, which are shown
     * only for rows marked "isShow".
     */
    public class OrderItemHolder extends RecyclerView.ViewHolder {
        public View headView;
        public ImageView flagImage;
        public ImageView picImage;
        public TextView statusText;
        public TextView sourceText;
        public TextView contentText;
        public TextView passStatusText;

        public OrderItemHolder(View itemView) {
            super(itemView);
            headView = itemView.findViewById(R.id.follows_item_head);
            flagImage = itemView.findViewById(R.id.follows_flag);
            picImage = itemView.findViewById(R.id.follows_pic);
            statusText = itemView.findViewById(R.id.follows_item_status);
            sourceText = itemView.findViewById(R.id.follows_source);
            contentText = itemView.findViewById(R.id.follows_content);
            passStatusText = itemView.findViewById(R.id.follows_pass_status);
        }
    }
}
