/*
 * Binds ShoppingLive entries to item_live cards with a picture, discount text and an optional
 * logo, and opens each entry's targetUrl in JumpActivity on tap. As in the other home adapters,
 * the framework callbacks delegate to createHolder and bindItem, and a null list counts as empty.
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

import com.valvarel.R;
import com.valvarel.model.home.ShoppingLive;
import com.valvarel.ui.common.JumpActivity;
import com.valvarel.util.ViewUtils;

import java.util.List;

public class ShoppingLiveAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<ShoppingLive> liveItems;

    public ShoppingLiveAdapter(Context context, List<ShoppingLive> liveItems) {
        this.context = context;
        this.liveItems = liveItems;
    }

    @Override
    public int getItemCount() {
        return liveItems == null ? 0 : liveItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((LiveViewHolder) viewHolder, i);
    }

    public void bindItem(LiveViewHolder holder, int index) {
        final ShoppingLive shoppingLive = liveItems.get(index);
        // The discount text is set first, before any image loading starts for this card.
        holder.infoText.setText(shoppingLive.discountInfo);

        ViewUtils.displayImage(shoppingLive.imageUrl, holder.picImage);

        // The logo is shown only for a non-null, non-empty URL, since TextUtils.isEmpty covers
        // both; the else branch resets visibility for recycled cards.
        if (!TextUtils.isEmpty(shoppingLive.logoImage)) {
            holder.logoImage.setVisibility(View.VISIBLE);
            ViewUtils.displayImage(shoppingLive.logoImage, holder.logoImage);
        } else {
            holder.logoImage.setVisibility(View.GONE);
        }

        // The listener is set on the whole card on each bind and captures the current entry, so a
        // reused card opens the right target.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, JumpActivity.class);
                intent.putExtra(JumpActivity.TARGET_KEY, shoppingLive.targetUrl);
                context.startActivity(intent);
            }
        });

    }

    /**
     * Inflates through the stored context rather than the parent's, with attachToRoot false so
     * RecyclerView adds the view itself.
     */
    public LiveViewHolder createHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_live, viewGroup, false);
        return new LiveViewHolder(view);
    }

    class LiveViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private ImageView picImage;
        private ImageView logoImage;
        private TextView infoText;

        public LiveViewHolder(View itemView) {
            super(itemView);
            // The root view is kept separately as the click target.
            this.rootView = itemView;
            picImage = itemView.findViewById(R.id.image_pic);
            logoImage = itemView.findViewById(R.id.image_logo);
            infoText = itemView.findViewById(R.id.txt_info);
        }
    }
}
