/*
 * Shows the home icon grid. The constructor sorts the given list in place by ascending sort value.
 * Each bound cell loads the icon image, sets the name and shows a new badge unless SharedPrefs
 * holds this slot's last clicked URL equal to the icon's target. A click records the URL for the
 * slot, hides the badge and opens WebActivity with the URL in the "url" extra.
 */
package com.valvarel.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.home.Icon;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.SharedPrefs;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class IconAdapter extends RecyclerView.Adapter {
    private List<Icon> icons;
    private Context context;
    /**
     * Optional colour string that each new holder applies to its name text.
     */
    private String fontColor;

    public IconAdapter(Context context, List<Icon> icons, String fontColor) {
        this.context = context;
        this.icons = icons;
        this.fontColor = fontColor;

        // Sorts the caller's own list. Collections.sort is stable, so icons with equal sort values
        // keep their incoming order.
        Collections.sort(icons, new Comparator<Icon>() {
            @Override
            public int compare(Icon t1, Icon t2) {
                int sort1 = t1.sort;
                int sort2 = t2.sort;
                if (sort1 > sort2) {
                    return 1;
                } else if (sort1 == sort2) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return icons == null ? 0 : icons.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createIconViewHolder(parent, viewType);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindIcon((IconViewHolder) holder, position);
    }

    public IconViewHolder createIconViewHolder(ViewGroup parent, int viewType) {
        return new IconViewHolder(LayoutInflater.from(context).inflate(R.layout.item_icon_new, parent, false));
    }

    public void bindIcon(final IconViewHolder holder, final int position) {
        final Icon icon = icons.get(position);
        ViewUtils.displayImage(icon.picUrl, holder.iconImage);

        // The stored URL is keyed by grid position, not by icon. If a different icon moves into
        // slot 2, its URL differs and the badge shows again. getHomeIcon must return non-null
        // here, because equals is called on the result.
        String lastUrl = SharedPrefs.getHomeIcon(context, position);
        if (lastUrl.equals(icon.targetUrl)) {
            holder.newBadge.setVisibility(View.INVISIBLE);
        } else {
            holder.newBadge.setVisibility(View.VISIBLE);
        }
        holder.nameText.setText(icon.name);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records the click before launching, so the badge stays hidden when this cell is
                // bound again.
                SharedPrefs.setHomeIcon(context, position, icon.targetUrl);
                holder.newBadge.setVisibility(View.INVISIBLE);

                Intent intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", icon.targetUrl);
                context.startActivity(intent);
            }
        });
    }


    class IconViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        ImageView iconImage;
        ImageView newBadge;
        TextView nameText;

        public IconViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            iconImage = (ImageView) itemView.findViewById(R.id.image_icon);
            newBadge = (ImageView) itemView.findViewById(R.id.image_icon_new);
            nameText = (TextView) itemView.findViewById(R.id.txt_name);
            // fontColor must be a colour string that parseColor accepts when given. A missing one
            // keeps the layout's colour.
            if (!TextUtils.isEmpty(fontColor)) nameText.setTextColor(Color.parseColor(fontColor));
        }
    }

}
