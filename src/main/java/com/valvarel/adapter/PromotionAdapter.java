/*
 * Binds a list of Promotion records to item_promotion cards showing an image, brand, title, price
 * and an optional discount badge. onCreateViewHolder and onBindViewHolder delegate to the public
 * createHolder and bindItem, so other code can reuse the same inflation and binding. A null list
 * is treated as empty, and tapping a goods-type promotion opens its product page.
 */
package com.valvarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.home.Promotion;
import com.valvarel.ui.product.GoodsActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class PromotionAdapter extends RecyclerView.Adapter {

    /**
     * Used both to inflate rows and to start GoodsActivity from clicks.
     */
    private Context context;
    private List<Promotion> promotions;

    public PromotionAdapter(Context context, List<Promotion> promotions) {
        this.context = context;
        this.promotions = promotions;
    }

    @Override
    public int getItemCount() {
        return promotions == null ? 0 : promotions.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((PromotionViewHolder) viewHolder, i);
    }

    public void bindItem(PromotionViewHolder holder, int index) {
        final Promotion promotion = promotions.get(index);
        ViewUtils.displayImage(promotion.picUrl, holder.picImage);
        holder.brandText.setText(promotion.brandName);
        holder.titleText.setText(promotion.title);
        holder.priceText.setText(CommonUtils.formatPrice(promotion.price));
        // The badge is shown only when both prices are non-zero and the price is at least 1% of
        // the original price. The float cast keeps the division fractional even if the fields are
        // integral: for example, 80 over 100 gives 0.8 and shows the badge, while a price of 0
        // hides it.
        if (promotion.price != 0 && promotion.originalPrice != 0
                && ((float) promotion.price / promotion.originalPrice) >= 0.01) {
            holder.discountText.setVisibility(View.VISIBLE);
            // The text reads as "限时" plus the formatted discount plus "折", e.g. a ratio of 0.8 is
            // shown in the 8-zhe style produced by formatRatio.
            String discountText = String.format("限时%s折", CommonUtils.formatRatio(promotion.price, promotion.originalPrice));
            holder.discountText.setText(discountText);
        } else {
            // Hidden explicitly so that a recycled card does not keep a badge from an earlier row.
            holder.discountText.setVisibility(View.GONE);
        }


        // A new listener is created on each bind and captures the current promotion, so a recycled
        // card opens its own item.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only objectType 10 leads anywhere; taps on other types do nothing.
                if (promotion.objectType == 10) {
                    Intent intent = new Intent(context, GoodsActivity.class);
                    intent.putExtra("extra_goods_id", promotion.objectId);
                    // The source tag is passed as a one-element ArrayList holding the "home_page"
                    // prefix joined with a section label.
                    ArrayList<String> tag = new ArrayList<>();
                    tag.add("home_page" + "今日超值");
                    intent.putExtra("extra_source_tag", tag);
                    context.startActivity(intent);
                }

            }
        });

    }

    public PromotionViewHolder createHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_promotion, viewGroup, false);
        return new PromotionViewHolder(view);
    }

    class PromotionViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView picImage;
        TextView brandText;
        TextView titleText;
        TextView priceText;
        TextView discountText;

        public PromotionViewHolder(View itemView) {
            super(itemView);
            // rootView is the whole card and receives the click listener.
            this.rootView = itemView;
            picImage = itemView.findViewById(R.id.image_pic);
            brandText = itemView.findViewById(R.id.txt_brand);
            titleText = itemView.findViewById(R.id.txt_title);
            priceText = itemView.findViewById(R.id.txt_price);
            discountText = itemView.findViewById(R.id.txt_info);
        }
    }
}
