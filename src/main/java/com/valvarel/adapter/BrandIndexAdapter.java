/*
 * Binds an alphabetically grouped list of brand or supplier entries into one shared row layout,
 * where each entry is an EasyMap whose "type" is 1 for an entry row or 2 for a letter header. The
 * host fragment supplies the Activity for inflation and the subscribe button icon, the login
 * check, the progress call and the response handler for subscribe requests. A side index of 28
 * symbols is mapped to header rows by getPositionForSection. Tapping an entry opens a search
 * filtered to it. Tapping subscribe flips the entry's state locally at once and then sends a
 * create or cancel request.
 */
package com.valvarel.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.kotlin.fragment.BrandIndexFragment;
import com.valvarel.model.SearchFilter;
import com.valvarel.model.result.SearchParamVO;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.util.network.ResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BrandIndexAdapter extends BaseAdapter implements View.OnClickListener, SectionIndexer, ResponseHandler.UiCallback {

	/**
	 * Section order for the fast-scroll index: position 0 is '*', 1 is '#', then A at 2 through Z
	 * at 27. Header rows match when their name equals one of these characters.
	 */
	private String indexChars ="*#ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private List<EasyMap> items;
	private BrandIndexFragment host;
	/**
	 * Besides deciding whether subscribe buttons show, this also picks the search page name in
	 * onClick.
	 */
	private int type = -1;

	public BrandIndexAdapter(BrandIndexFragment host, List<EasyMap> items, String type) {
		// Only the exact label "品牌" gives 1 (brands). Any other label, null included, gives 2, and only
		// mode 1 shows subscribe buttons.
		this.type = "品牌".equals(type) ? 1 : 2;
		this.host = host;
		this.items = items;
	}

	/**
	 * Caches the row's child views and is stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	public class BrandIndexViewHolder {
		public TextView tag;
		public TextView name;
		public ImageView pic;
		public View container;
		public ImageView mark;
		public TextView subscribe;
	}

	/**
	 * Selected means subscribed: the button shows the cancel text with no icon, while unselected
	 * shows the subscribe text with the pinpai_dingyue drawable on the left. The bounds are set by
	 * hand because setCompoundDrawables, unlike its WithIntrinsicBounds variant, uses the bounds
	 * as given.
	 */
	private void setSubscribeState(TextView tv, boolean selected) {
		tv.setSelected(selected);
		if (selected) {
			tv.setText("取消订阅");
			tv.setCompoundDrawables(null, null, null, null);
		} else {
			tv.setText("订阅");
			Drawable leftDrawable = ContextCompat.getDrawable(host.getActivity(),
					R.drawable.pinpai_dingyue);
			leftDrawable.setBounds(0, 0, leftDrawable.getMinimumWidth(),
					leftDrawable.getMinimumHeight());
			tv.setCompoundDrawables(leftDrawable, null, null, null);
		}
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

	/**
	 * The row kind comes from the data's "type" field: 1 is an entry and 2 is a header. A missing
	 * field gives -1, which getView leaves blank.
	 */
	@Override
	public int getItemViewType(int position) {
		return items.get(position).getInt("type", -1);
	}

	/**
	 * Scans every header row for one whose name equals the section's character, for example
	 * section 3 ('B'). If no 'B' header exists it retries section 2 ('A'), and so on, returning 0
	 * when even '*' has no header. Each retry is a full pass over the list.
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
		BrandIndexViewHolder holder = null;
		if(convertView == null) {
			convertView = LayoutInflater.from(host.getActivity()).inflate
					(R.layout.view_item_index, null);
			holder = new BrandIndexViewHolder();
			holder.name = (TextView)convertView.findViewById(R.id.index_name);
			holder.tag = (TextView)convertView.findViewById(R.id.index_tag);
			holder.pic = (ImageView) convertView.findViewById(R.id.index_pic);
			holder.container = convertView.findViewById(R.id.index_normal);
			holder.mark = (ImageView)convertView.findViewById(R.id.index_mark);
			holder.subscribe = (TextView) convertView.findViewById(R.id.index_subscribe);

			convertView.setTag(holder);
		} else {
			holder = (BrandIndexViewHolder) convertView.getTag();
		}

		// Every row is first reset to hidden with no bitmap, because convertView may carry a
		// previous row's state. Only the branch for the current type makes parts visible again.
		if(holder != null) {
			holder.tag.setVisibility(View.GONE);
			holder.container.setVisibility(View.GONE);
			holder.pic.setImageBitmap(null);
			switch (getItemViewType(position)) {
				case 1:
					holder.container.setVisibility(View.VISIBLE);
					holder.container.setTag(items.get(position));
					holder.container.setOnClickListener(this);

					if(type == 1) {
						holder.subscribe.setVisibility(View.VISIBLE);
						// The id is stored boxed as an Integer, and onClick compares it with
						// equals against each item's boxed id, so both sides must stay Integers.
						holder.subscribe.setTag(items.get(position).getInt("id", 0));
						holder.subscribe.setOnClickListener(this);
						setSubscribeState(holder.subscribe, items.get(position).getInt("subscribe", 0) == 1);
					} else {
						holder.subscribe.setVisibility(View.GONE);
					}

					holder.name.setText(items.get(position).getString("name"));
					String headUrl = items.get(position).getString("pic_url");
					if (!TextUtils.isEmpty(headUrl)) {
						holder.pic.setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage(headUrl, holder.pic, ViewUtils.defaultOptions);
					} else {
						// Cancels any load still pending from this view's previous binding, so
						// that image cannot land on this row.
						ImageLoader.getInstance().cancelDisplayTask(holder.pic);
					}
					break;
				case 2:
					holder.tag.setVisibility(View.VISIBLE);
					holder.tag.setText(items.get(position).getString("name"));
					break;
			}
		}
		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.index_normal:
				// The tag is the row's EasyMap set in getView. The search gets a single filter of
				// type -1 carrying the entry's name and id, and the last argument joins them: id 7
				// and name "Alpha" give "7_Alpha".
				EasyMap item = (EasyMap) v.getTag();
				SearchParamVO searchParamVO = new SearchParamVO();
				SearchFilter filter = new SearchFilter();
				searchParamVO.filter = new ArrayList<SearchFilter>();
				filter.type = -1;
				filter.value = item.getString("name");
				filter.id = item.getInt("id", 0);
				searchParamVO.filter.add(filter);
				CommonUtils.startSearchActivity(host.getActivity(), searchParamVO, type == 2 ? "PageSearchSupplier" : "PageSearchBrand", filter.id + "_" + filter.value);
				break;
			case R.id.index_subscribe:
				// Without a login nothing changes, neither the button nor the data.
				if(!host.ensureLoggedIn()) return;
				// The button flips before any request is sent, and the new state is copied into
				// every entry row with the same id so a rebind shows it too. For example, id 42
				// with subscribe 0 becomes 1, and a create request follows.
				setSubscribeState((TextView) v, !v.isSelected());
				for (EasyMap m : items) {
					if (m.getInt("type", -1) == 1 && v.getTag().equals(m.getInt("id", 0))) {
						m.chainPut("subscribe", v.isSelected() ? 1 : 0);
					}
				}
				List<EasyMap> tempSubscribe = new ArrayList<EasyMap>();
				// The request body is one item of type 14 holding the entry's id.
				// host.showProgress is called before sending, and the host is passed as the
				// response handler.
				tempSubscribe.add(EasyMap.call().chainPut("type", 14).chainPut("value", v.getTag()));
				host.showProgress(-1);
				if(v.isSelected()) {
					RequestManager.getInstance(host.getActivity()).request(HostSet.CREATE_SUBSCRIBE, EasyMap.class, host, tempSubscribe);
				} else {
					RequestManager.getInstance(host.getActivity()).request(HostSet.CANCEL_SUBSCRIBE, EasyMap.class, host, tempSubscribe);
				}
				break;
		}
	}

	@Override
	public void updateUI(Object tag, int code, int total) {

	}

}
