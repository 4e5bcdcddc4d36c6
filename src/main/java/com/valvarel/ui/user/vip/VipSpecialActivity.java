/*
 * Shows one of three VIP privilege pages without an action bar, chosen by the extra_type extra,
 * and closes when the close image is tapped.
 */
package com.valvarel.ui.user.vip;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.ui.base.BaseActivity;

public class VipSpecialActivity extends BaseActivity {

	private int specialType;
	int[] iconIds = { R.drawable.pro_body_icon1, R.drawable.pro_body_icon2, R.drawable.pro_body_icon3 };
	ImageView iconView;
	String[] titles = { "VIP会员专享商品特权", "VIP会员专属管家特权", "VIP会员免费代购特权" };
	TextView nameView;
	TextView titleView;
	int[] titleColors = {R.color.pro_text_1,R.color.pro_text_2,R.color.pro_text_3};
	int[] titleImageIds = {R.drawable.pro_body_icon4,R.drawable.pro_body_icon8,R.drawable.pro_body_icon10};
	ImageView titleImageView;
	int[] descImageIds = {R.drawable.pro_body_icon5,R.drawable.pro_body_icon9,R.drawable.pro_body_icon11};
	ImageView descImageView; //desc image
	
	TextView desc1View;
	TextView desc2View;
	/**
	 * Filled in mainCode: getString needs the activity's base context, which is not there yet
	 * while field initialisers run.
	 */
	String[] descs;
	String[] subDescs ={"VIP尊享最优价格，只给尊贵的你。","",""};

	@Override
	protected void mainCode(Bundle savedInstanceState) {
		descs = new String[] {this.getString(R.string.app_name) + "会定期推出限VIP会员购买的专享商品，均为精心挑选超热商品。",
				"一对一专业购物管家，专业帮你解决买什么，哪里买，怎么买等等购物问题。比价、推荐样样精通，帮你以最优的价格买遍全球最好的商品。",
				"化妆品，母婴用品，食品，日用品...无论是哪个国家，无论是哪个网站，" + this.getString(R.string.app_name) + "管家出马帮你代买到家。"};
		setContentView(R.layout.activity_vip_special);
		hideActionbar();
		
		// extra_type defaults to 0 and must be 0, 1 or 2. Every array indexed below has three
		// entries, so any other value throws ArrayIndexOutOfBoundsException.
		specialType = getIntent().getIntExtra("extra_type", 0);
		
		iconView = (ImageView) findViewById(R.id.image_icon);
		iconView.setImageResource(iconIds[specialType]);
		
		titleImageView= (ImageView)findViewById(R.id.image_title);
		titleImageView.setImageResource(titleImageIds[specialType]);
		
		descImageView = (ImageView)findViewById(R.id.image_des);
		descImageView.setImageResource(descImageIds[specialType]);
		
		titleView = (TextView) findViewById(R.id.txt_title);
		titleView.setText(titles[specialType]);
		// titleColors holds colour resource ids, so each is resolved through getResources before
		// it is applied.
		titleView.setTextColor(this.getResources().getColor(titleColors[specialType]));
		
		nameView = (TextView) findViewById(R.id.txt_name);
		// The name view gets the same title string as titleView.
		nameView.setText(titles[specialType]);
		
		desc1View = (TextView)findViewById(R.id.txt_des1);
		desc1View.setText(descs[specialType]);
		desc2View = (TextView)findViewById(R.id.txt_des2);
		desc2View.setText(subDescs[specialType]);
		// Only type 0 has a sub description; for types 1 and 2 the empty string hides the whole
		// ll_des2 block.
		if(TextUtils.isEmpty(subDescs[specialType]))
			this.findViewById(R.id.ll_des2).setVisibility(View.GONE);
		
		findViewById(R.id.image_close).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// super.onClick runs first, and only the close image finishes the screen.
		if(v.getId() == R.id.image_close) {
			finish();
		}
	}
	@Override
	public void updateUI(Object obj, int requestCode, int errCode) {
	}
	
}
