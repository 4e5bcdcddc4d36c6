/*
 * Shows sale banner images, each sized by its own aspect ratio, and opens its targetUrl in
 * JumpActivity when tapped. The framework callbacks delegate to createHolder and bindItem, and a
 * null list counts as empty.
 */
package com.valvarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valvarel.R;
import com.valvarel.model.home.SaleActivityImage;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.util.ViewUtils;

import java.util.List;

public class SaleActivityAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<SaleActivityImage> saleImages;

    public SaleActivityAdapter(Context context, List<SaleActivityImage> saleImages) {
        this.context = context;
        this.saleImages = saleImages;
    }

    @Override
    public int getItemCount() {
        return saleImages == null ? 0 : saleImages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((SaleActivityViewHolder) viewHolder, i);
    }

    public void bindItem(SaleActivityViewHolder holder, int index) {
        final SaleActivityImage image = saleImages.get(index);
        ViewUtils.displayImage(image.imageUrl, holder.imageView);
        // The listener is rebuilt on each bind so that it captures this row's image and target.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, JumpActivity.class);
                intent.putExtra(JumpActivity.TARGET_KEY, image.targetUrl);
                context.startActivity(intent);

            }
        });
        // The cast requires the image's parent in item_sale_activity to be a ConstraintLayout.
        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) holder.imageView.getLayoutParams();

        // "H," makes the height follow the width, and the value is width over height, so
        // image.ratio acts as height per unit of width; for example, a ratio of 0.5 gives "H,2.0",
        // a height half the width.
        lp.dimensionRatio = "H," + 1.0 / image.ratio;
        // Setting the params again makes the view lay out with the new ratio.
        holder.imageView.setLayoutParams(lp);
    }

    public SaleActivityViewHolder createHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_sale_activity, viewGroup, false);
        return new SaleActivityViewHolder(view);
    }

    class SaleActivityViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;

        public SaleActivityViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_pic);
        }
    }
}
