/*
 * A full-screen action-sheet popup that inflates one button per MenuItem, stacked with 1-pixel
 * separators and styled top, middle or bottom by position. Tapping an item hands its MenuItem to
 * MenuClickListener and closes the sheet. The cancel button, the background and the back key only
 * close it.
 */
package com.valvarel.view;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.valvarel.R;

import java.util.ArrayList;
import java.util.List;

public class MenuPopup extends PopupWindow implements View.OnClickListener, View.OnKeyListener{

	private Activity activity;

	private Button cancelButton;

	private LinearLayout menuLayout;

	private List<MenuItem> menuItems = new ArrayList<>();

	private MenuClickListener listener;

	public MenuPopup(Activity activity, List<MenuItem> menuItems, MenuClickListener listener){
		this.listener = listener;
		this.activity = activity;
		View root = this.activity.getLayoutInflater().inflate(R.layout.view_popup_menu, null);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		menuLayout = (LinearLayout) root.findViewById(R.id.ll_menu);
		this.menuItems = menuItems;
		cancelButton = (Button) root.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		buildMenu();
		root.setOnClickListener(this);
		setFocusable(true);
		setOutsideTouchable(true);
		root.setOnKeyListener(this);
		setBackgroundDrawable(this.activity.getResources().getDrawable(
				R.drawable.transparent));
	}

	/**
	 * Items and separators are interleaved in the layout: for three items, buttons go to positions
	 * 0, 2 and 4 and separators to 1 and 3. The first button gets the top background and the last
	 * gets the bottom one; a lone item gets the top background, because i == 0 is tested first. A
	 * disabled item is drawn in light grey, and a separator follows every item except the last.
	 */
	private void buildMenu(){
		int position = 0;
		for(int i = 0; i < menuItems.size(); i++){
			Button button = (Button) activity.getLayoutInflater().inflate(R.layout.view_menu_item, null);
			button.setText(menuItems.get(i).label);
			button.setTag(menuItems.get(i));
			button.setEnabled(menuItems.get(i).enabled);
			button.setTextColor(button.isEnabled() ? activity.getResources().getColor(R.color.nick_blue) : 0xffd8d8d8);
			if(i == 0){
				button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.big_white_top_bg));
			}else{
				if(i == menuItems.size() - 1){
					button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.big_white_bottom_bg));
				}else{
					button.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.big_white_m_bg));
				}
			}
			button.setOnClickListener(this);
			menuLayout.addView(button, position++);

			if(i != menuItems.size() - 1){
				//添加分隔符
				View line = new View(activity);
				line.setBackgroundColor(activity.getResources().getColor(R.color.line));
				line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
				menuLayout.addView(line, position++);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only views tagged with a MenuItem report a choice, which excludes the cancel button and
		// the root background; every click dismisses.
		if((v != cancelButton) && (v.getTag() instanceof MenuItem)){
			listener.onMenuClick((MenuItem) v.getTag());
		}
		dismiss();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode){
			dismiss();
			return true;
		}
		return false;
	}

	public interface MenuClickListener{
		void onMenuClick(MenuItem menuItem);
	}

	/**
	 * Only label, id and enabled are read by this popup; enabled defaults to true.
	 */
	public static class MenuItem{

		public MenuItem(String label, int id){
			this.id = id;
			this.label = label;
		}

		public int id;

		public String label;

		public String value;

		public String style;

		public boolean enabled = true;

		public String subtitle;

		public String target;

	}
}
