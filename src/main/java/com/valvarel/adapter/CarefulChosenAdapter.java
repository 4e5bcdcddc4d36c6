/*
 * Shows a list of CarefulChosen entries, each with a picture, title, category and discount text.
 * Tapping an entry opens JumpActivity with the entry's target URL. onCreateViewHolder and
 * onBindViewHolder only forward to the public createItemViewHolder and bindItem, and each row's
 * height comes from the static getItemWidth.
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

import com.valvarel.FineApplication;
import com.valvarel.R;
import com.valvarel.model.home.CarefulChosen;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.util.ViewUtils;

import java.util.List;

public class CarefulChosenAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<CarefulChosen> items;

    public CarefulChosenAdapter(Context context, List<CarefulChosen> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createItemViewHolder only makes this holder type.
        bindItem((CarefulChosenViewHolder) holder, position);
    }

    public void bindItem(CarefulChosenViewHolder cv, int position) {
        final CarefulChosen item = items.get(position);
        ViewUtils.displayImage(item.picUrl, cv.picImage);
        cv.titleText.setText(item.title);
        cv.categoryText.setText(item.categoryName);
        cv.discountText.setText(item.discountInfo);
        cv.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, JumpActivity.class);
                // The target URL goes to JumpActivity unchanged under its TARGET_KEY extra.
                intent.putExtra(JumpActivity.TARGET_KEY, item.targetUrl);
                context.startActivity(intent);
            }
        });
    }

    public CarefulChosenViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated with its parent but not attached, so it gets layout params that the
        // holder can resize.
        View v = LayoutInflater.from(context).inflate(R.layout.item_careful_chosen, parent, false);
        return new CarefulChosenViewHolder(v);
    }

    /**
     * The size is a third of (screen width - 20dp), plus 40dp; on a 1080px screen at 3x density
     * this is (1080-60)/3 + 120 = 460px. The application instance is used, so no Context argument
     * is needed.
     */
    public static int getItemWidth() {
        int w = ViewUtils.getScreenWidth(FineApplication.instance) - ViewUtils.dpToPx(FineApplication.instance, 20);
        return w / 3 + ViewUtils.dpToPx(FineApplication.instance, 40);
    }

    class CarefulChosenViewHolder extends RecyclerView.ViewHolder {
        ImageView picImage;
        TextView titleText;
        TextView categoryText;
        TextView discountText;
        View itemView;

        public CarefulChosenViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            // Each row's height is set to getItemWidth.
            itemView.getLayoutParams().height = getItemWidth();
            picImage = (ImageView) itemView.findViewById(R.id.image_pic);
            titleText = (TextView) itemView.findViewById(R.id.txt_title);
            categoryText = (TextView) itemView.findViewById(R.id.txt_category);
            discountText = (TextView) itemView.findViewById(R.id.txt_discount);
        }
    }
}
