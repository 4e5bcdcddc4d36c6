/*
 * Adapts a list for a RecyclerView in which an optional header view sits at position 0 and shifts
 * every item down by one, while null entries are shown as loading rows. Item rows are inflated
 * from one layout. Their child views, found by the given ids, are handed to the bind listener,
 * which receives the header-free list index. The remove and loading helpers edit the shared list
 * and send notifications with the header offset applied.
 */
package com.valvarel.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class HeaderRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Type values compared in getItemViewType and onCreateViewHolder; header type is returned only
     * for position 0 while a header is set.
     */
    private static int TYPE_ITEM = 0;

    private static int TYPE_LOADING = 1;

    private static int TYPE_HEADER = 2;

    private int layoutRes;

    private int[] viewIds;

    private List<Object> items;

    private View headerView;

    private OnRecyclerItemBindListener listener;

    public HeaderRecyclerAdapter(List<Object> items, int layoutRes, int[] viewIds, OnRecyclerItemBindListener listener) {
        this.items = items;
        this.layoutRes = layoutRes;
        this.viewIds = viewIds;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows even when a header is set.
        return items == null ? 0 : (headerView == null ? items.size() : items.size() + 1);
    }

    @Override
    public int getItemViewType(int position) {
        if (headerView != null && position == 0) {
            return TYPE_HEADER;
        }
        if (headerView != null) {
            // Converts the adapter position to a list index before looking at the item.
            position--;
        }
        if (items.get(position) == null) {
            return TYPE_LOADING;
        }
        return TYPE_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        if (i == TYPE_ITEM) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutRes, viewGroup, false);
            return new ItemHolder(view, viewIds);
        }
        if (i == TYPE_HEADER) {
            // The stored header view is wrapped directly rather than inflated.
            return new FooterHolder(headerView);
        }
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_load_default, viewGroup, false);
        return new FooterHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder u, int i) {
        if (headerView != null) {
            // The listener gets the list index, so with a header the second row binds item 0.
            i--;
        }
        if (u instanceof ItemHolder) {
            if (listener != null) {
                listener.onItemBind((ItemHolder)u, items.get(i), i);
            }
        }
    }

    public void setHeaderView(View headerView) {
        // A null argument is ignored, so a header once set can't be cleared here. No change
        // notification is sent.
        if (headerView != null) {
            this.headerView = headerView;
        }
    }

    /**
     * Only the first match is removed; the notify call gets the list index plus the header offset.
     */
    public void removeItem(Object obj) {
        int index = items.indexOf(obj);
        if (index > -1) {
            items.remove(index);
            notifyItemRemoved(headerView == null ? index : index + 1);
        }
    }

    public void addLoadingItem() {
        // Appends null as the loading marker. getItemCount() - 1 is its adapter position with or
        // without a header.
        items.add(items.size(), null);
        notifyItemInserted(getItemCount() - 1);
    }

    public void removeLoadingItem() {
        // Removes only the first null entry.
        this.removeItem(null);
    }

    public boolean hasLoadingItem() {
        int index = items.indexOf(null);
        return (index > 0);
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {

        public List<ImageView> images = new ArrayList<>();

        public List<TextView> texts = new ArrayList<>();

        public List<Button> buttons = new ArrayList<>();

        public List<View> others = new ArrayList<>();

        public ItemHolder(View itemView, int[] viewIds) {
            super(itemView);
            // Files each found view into one list by type, keeping viewIds order within each list.
            // Ids for image, title, button, price give images[0], texts[0], buttons[0], texts[1].
            // Button is tested inside the TextView branch because Button extends TextView. An id
            // not found yields null, which goes to others.
            for (int i = 0; i < viewIds.length; i++) {
                View view = itemView.findViewById(viewIds[i]);
                List targetList;
                if (view instanceof ImageView) {
                    targetList = images;
                    view = (ImageView)view;
                } else if (view instanceof TextView) {
                    if (view instanceof Button) {
                        targetList = buttons;
                        view = (Button)view;
                    } else {
                        targetList = texts;
                        view = (TextView)view;
                    }
                } else {
                    targetList = others;
                }
                targetList.add(view);
            }
        }

    }

    /**
     * Holds both the header view and the loading row; onBindViewHolder binds nothing for it.
     */
    public static class FooterHolder extends RecyclerView.ViewHolder {

        public FooterHolder(View itemView) {
            super(itemView);
        }

    }

    public interface OnRecyclerItemBindListener {
        void onItemBind(ItemHolder holder, Object item, int position);
    }

}
