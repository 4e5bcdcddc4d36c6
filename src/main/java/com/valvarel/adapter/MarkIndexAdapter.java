/*
 * Binds the same kind of grouped list as the brand index, with type 1 entry rows and type 2 letter
 * headers, for a filter picker where tapping an entry toggles a "mark" flag instead of opening a
 * page. The mark state lives in each EasyMap, so it survives row recycling, and the name view's
 * selected state and the check mark image mirror it. Each toggle is handed to the owning
 * BrandFilterFragment through toggleFilter. The side index and getPositionForSection work on the
 * same 28 symbols and header names.
 */
package com.valvarel.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.kotlin.fragment.BrandFilterFragment;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class MarkIndexAdapter extends BaseAdapter implements SectionIndexer {

	private String indexChars ="*#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private List<EasyMap> items;
	private BrandFilterFragment fragment;
	private Context context;
	private int mode;

	/**
	 * The context is read from the fragment once, here, so the fragment must already be attached
	 * to its Activity when the adapter is built.
	 */
	public MarkIndexAdapter(BrandFilterFragment fragment, List<EasyMap> items, int mode) {
		this.fragment = fragment;
		this.context = fragment.getActivity();
		this.items = items;
		this.mode = mode;
	}

	public class IndexViewHolder {
		public TextView tag;
		public TextView name;
		public ImageView pic;
		public View container;
		public ImageView mark;
		public TextView subscribe;
	}

	public EasyMap getItemMap(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getItemMap(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).getInt("type", -1);
	}

	/**
	 * Same header search as in the brand index: with no header for section 5 ('D') it tries 'C',
	 * then 'B', and so on, and returns 0 if none matches.
	 */
	@Override
	public int getPositionForSection(int section) {
		// falls back to the nearest earlier section that has a header row
		while(section >= 0) {
			for(int i = 0; i < getCount(); i++) {
				if(getItemViewType(i) == 2) {
					String fChar = getItemMap(i).getString("name");
					if(String.valueOf(indexChars.charAt(section)).equals(fChar)) {
						return i;
					}
				}
			}
			section--;
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		String[] sections = new String[indexChars.length()];
		for(int i = 0; i < indexChars.length(); i++){
			sections[i] = String.valueOf(indexChars.charAt(i));
		}
		return sections;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IndexViewHolder holder = null;
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate
					(R.layout.view_item_index, null);
			holder = new IndexViewHolder();
			holder.name = (TextView)convertView.findViewById(R.id.index_name);
			holder.tag = (TextView)convertView.findViewById(R.id.index_tag);
			holder.pic = (ImageView) convertView.findViewById(R.id.index_pic);
			holder.container = convertView.findViewById(R.id.index_normal);
			holder.mark = (ImageView)convertView.findViewById(R.id.index_mark);
			holder.subscribe = (TextView) convertView.findViewById(R.id.index_subscribe);

			convertView.setTag(holder);
		} else {
			holder = (IndexViewHolder) convertView.getTag();
		}

		// All five parts are hidden first so a recycled row keeps nothing from its previous item.
		// The subscribe view is never shown by this adapter.
		if(holder != null) {
			holder.subscribe.setVisibility(View.GONE);
			holder.mark.setVisibility(View.GONE);
			holder.tag.setVisibility(View.GONE);
			holder.container.setVisibility(View.GONE);
			holder.pic.setVisibility(View.GONE);
			final IndexViewHolder finalHolder = holder;
			final EasyMap map = items.get(position);
			switch (getItemViewType(position)) {
				case 1:
					holder.name.setText(items.get(position).getString("name"));
					holder.pic.setVisibility(View.VISIBLE);
					// Cleared before loading, so a recycled row shows no old picture while the new
					// one loads, or when the URL is empty.
					holder.pic.setImageBitmap(null);
					String headUrl = items.get(position).getString("pic_url");
					if(!TextUtils.isEmpty(headUrl)) {
						ImageLoader.getInstance().displayImage(headUrl, holder.pic, ViewUtils.defaultOptions);
					}
					// Both the name's selected state and the mark image are restored from the
					// map's "mark" flag, which counts as false when absent.
					holder.name.setSelected(map.getBoolean("mark", false));
					holder.mark.setVisibility(map.getBoolean("mark", false) ? View.VISIBLE : View.GONE);
					holder.container.setVisibility(View.VISIBLE);
					holder.container.setTag(map);
					holder.container.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The order matters: the mark image is set from the name's state
							// before that state flips. So a row with mark false shows the image,
							// becomes selected, and passes on a map with mark true.
							finalHolder.mark.setVisibility(finalHolder.name.isSelected() ? View.GONE : View.VISIBLE);
							finalHolder.name.setSelected(!finalHolder.name.isSelected());
							fragment.toggleFilter(((EasyMap) v.getTag())
									.chainPut("mark", finalHolder.name.isSelected()));
						}
					});
					break;
				case 2:
					holder.tag.setVisibility(View.VISIBLE);
					holder.tag.setText(items.get(position).getString("name"));
					break;
			}
		}
		return convertView;
	}


}
