/*
 * Drives a ListView from a list of items with one row layout, leaving all data binding to a
 * listener. When a row is first inflated, bindHolder finds each view id and files it by widget
 * type into a ListItemHolder stored as the view's tag. Recycled rows reuse that holder. The
 * listener is called on every getView with the holder, the item and its index.
 */
package com.valvarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class SimpleListAdapter extends BaseAdapter {

    private Context context;

    private List<Object> items;

    private int layoutRes;

    private int[] viewIds;

    private OnListItemBindListener listener;

    public SimpleListAdapter(Context context, List<Object> items, int layoutRes, int[] viewIds, OnListItemBindListener listener) {
        this.context = context;
        this.items = items;
        this.layoutRes = layoutRes;
        this.viewIds = viewIds;
        this.listener = listener;
    }

    private void bindHolder(View root, ListItemHolder holder) {
        holder.rootView = root;
        holder.images = new ArrayList<>();
        holder.texts = new ArrayList<>();
        holder.buttons = new ArrayList<>();
        holder.others = new ArrayList<>();
        // Views are filed by type in viewIds order. Button is checked inside the TextView branch
        // because Button extends TextView, and an id that isn't found gives null, which goes to
        // others.
        for (int i = 0; i < viewIds.length; i++) {
            View view = root.findViewById(viewIds[i]);
            List targetList;
            if (view instanceof ImageView) {
                targetList = holder.images;
                view = (ImageView)view;
            } else if (view instanceof TextView) {
                if (view instanceof Button) {
                    targetList = holder.buttons;
                    view = (Button)view;
                } else {
                    targetList = holder.texts;
                    view = (TextView)view;
                }
            } else {
                targetList = holder.others;
            }
            targetList.add(view);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int idx) {
        return items.get(idx);
    }

    @Override
    public long getItemId(int idx) {
        return idx;
    }

    @Override
    public View getView(int idx, View convertView, ViewGroup parent) {
        ListItemHolder holder;
        View viewToReturn = convertView;
        // The view lookup runs only on inflation; recycled rows take the holder from the tag.
        if (viewToReturn == null) {
            viewToReturn = LayoutInflater.from(context).inflate(layoutRes, null);
            holder = new ListItemHolder();
            this.bindHolder(viewToReturn, holder);
            viewToReturn.setTag(holder);
        } else {
            holder = (ListItemHolder)viewToReturn.getTag();
        }
        if (listener != null) {
            listener.onItemBind(holder, getItem(idx), idx);
        }
        return viewToReturn;
    }

    public class ListItemHolder {
        public View rootView;
        public List<ImageView> images;
        public List<TextView> texts;
        public List<Button> buttons;
        public List<View> others;
    }

    public interface OnListItemBindListener {
        void onItemBind(ListItemHolder holder, Object item, int position);
    }

}
