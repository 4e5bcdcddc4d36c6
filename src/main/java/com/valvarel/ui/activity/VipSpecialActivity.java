/*
 * Shows one of three VIP privilege pages chosen by the Intent extra extra_type. The value indexes
 * parallel arrays of icons, titles, colours, images and texts, so it must be 0, 1 or 2, and every
 * array must keep the same order. The close icon finishes the screen.
 */
package com.valvarel.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;

public class VipSpecialActivity extends BaseActivity {
    ImageView iconView;
    ImageView titleImage;
    ImageView descImage;
    TextView titleText;
    TextView nameText;
    TextView descText1;
    TextView descText2;
    /**
     * Index 0, 1 and 2 in each array below describe the same page; adding a page means adding an
     * entry to every array.
     */
    int[] iconIds = new int[]{
            R.drawable.pro_body_icon1,
            R.drawable.pro_body_icon2,
            R.drawable.pro_body_icon3,
    };
    String[] titles = new String[]{
            "VIP会员专享商品特权",
            "VIP会员专属管家特权",
            "VIP会员免费代购特权",
    };
    int[] textColors = new int[]{
            R.color.pro_text_1,
            R.color.pro_text_2,
            R.color.pro_text_3,
    };
    int[] titleImages = new int[]{
            R.drawable.pro_body_icon4,
            R.drawable.pro_body_icon8,
            R.drawable.pro_body_icon10,
    };

    int[] descImages = new int[]{
            R.drawable.pro_body_icon5,
            R.drawable.pro_body_icon9,
            R.drawable.pro_body_icon11,
    };

    String[] descriptions = new String[]{
            "乐淘屋会定期推出限VIP会员购买的专享商品，均为精心挑选超热商品。",
            "一对一专业购物管家，专业帮你解决买什么，哪里买，怎么买等等购物问题。比价、推荐样样精通，帮你以最优的价格买遍全球最好的商品。",
            "化妆品，母婴用品，食品，日用品...无论是哪个国家，无论是哪个网站，乐淘屋管家出马帮你代买到家。",
    };

    /**
     * An empty entry hides the ll_des2 block in mainCode, so only page 0 shows a second
     * description.
     */
    String[] subDescriptions = new String[]{
            "VIP尊享最优价格，只给尊贵的你。",
            "",
            "",
    };
    private int type;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setContentView(R.layout.activity_vip_special);
        hideActionbar();

        // Defaults to 0, the first page, when the extra is missing; any value outside 0 to 2
        // throws ArrayIndexOutOfBoundsException on the first array access.
        type = getIntent().getIntExtra("extra_type", 0);
        iconView = (ImageView) findViewById(R.id.image_icon);
        iconView.setImageResource(iconIds[type]);
        titleImage = (ImageView) findViewById(R.id.image_title);
        titleImage.setImageResource(titleImages[type]);
        descImage = (ImageView) findViewById(R.id.image_des);
        descImage.setImageResource(descImages[type]);

        titleText = (TextView) findViewById(R.id.txt_title);
        titleText.setText(titles[type]);
        // textColors holds colour resource ids, so each one is resolved through getResources
        // before it is set.
        titleText.setTextColor(getResources().getColor(textColors[type]));
        nameText = (TextView) findViewById(R.id.txt_name);
        // The same title string fills both the header and the name line.
        nameText.setText(titles[type]);
        descText1 = (TextView) findViewById(R.id.txt_des1);
        descText1.setText(descriptions[type]);
        descText2 = (TextView) findViewById(R.id.txt_des2);
        descText2.setText(subDescriptions[type]);
        if (TextUtils.isEmpty(subDescriptions[type])) {
            findViewById(R.id.ll_des2).setVisibility(View.GONE);
        }

        findViewById(R.id.image_close).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.image_close:
                finish();
                break;

        }
    }

    @Override
    public void updateUI(Object data, int method, int state) {

    }
}
