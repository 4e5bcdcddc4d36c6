/*
 * Full-screen popup that shows service tips taken from a tips result: two fixed sections and a
 * third that depends on the country. joinLines turns each section's list of strings into lines of
 * a single text view. For countries with id 1 or 2 the third section shows overtime tips; for any
 * other country it relabels the section, shows tracing tips and swaps its icon. A tap on the close
 * label or anywhere on the content, or the back key, dismisses the popup.
 */
package com.valvarel.view;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.model.Country;
import com.valvarel.model.result.FindProductTipsResult;
import com.valvarel.util.CommonUtils;

import java.util.List;

public class ServiceTipsPopup extends PopupWindow implements View.OnClickListener,
        View.OnKeyListener {

    private Country country;
    private FindProductTipsResult tips;
    private TextView closeView;
    private TextView directTipView;
    private TextView speedTipView;
    private TextView tracingTipView;
    private Activity activity;

    public ServiceTipsPopup(Activity activity, FindProductTipsResult tips,
                            Country country) {
        this.activity = activity;
        this.tips = tips;
        this.country = country;
        View view = this.activity.getLayoutInflater().inflate(
                R.layout.view_popup_service, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        closeView = (TextView) view.findViewById(R.id.txt_close);
        closeView.setOnClickListener(this);

        // 直邮
        directTipView = (TextView) view.findViewById(R.id.txt_tip1);
        // An empty list becomes an empty string, so that section is left blank.
        String tip1 = joinLines(tips.serviceDirect);
        directTipView.setText(tip1);

        // 快运
        speedTipView = (TextView) view.findViewById(R.id.txt_tip2);
        String tip2 = joinLines(tips.speedTransfer);
        speedTipView.setText(tip2);

        tracingTipView = (TextView) view.findViewById(R.id.txt_tip3);
        
        // Countries 1 and 2 keep the layout's default label and icon for the third section; only
        // the other branch replaces them.
        if(country.getId() == 1 || country.getId() == 2) {
	        // 直邮延迟
	        String tip3 = joinLines(tips.serviceOvertime);
	        tracingTipView.setText(tip3);
        } else {
        	((TextView)view.findViewById(R.id.txt_option_service)).setText("全程跟踪");
        	// 全程跟踪
	        String tip3 = joinLines(tips.serviceTracing);
	        tracingTipView.setText(tip3);
	        ((ImageView)view.findViewById(R.id.image_option)).setImageResource(R.drawable.detail_tracing_n);
        }

        // The whole content view dismisses on click, so any tap inside the popup closes it.
        view.setOnClickListener(this);
        setFocusable(true);
        setOutsideTouchable(true);

        // Back key handling needs the popup to be focusable, which is set just before this.
        view.setOnKeyListener(this);

        setBackgroundDrawable(this.activity.getResources().getDrawable(
                R.drawable.transparent));
    }

    /**
     * Joins with newlines and adds no trailing newline: ["a","b","c"] becomes "a\nb\nc". A list
     * that isListEmpty reports as empty gives an empty string.
     */
    private String joinLines(List<String> list) {
        String separator = "\n";
        String str = "";
        if (!CommonUtils.isListEmpty(list)) {
            for (int i = 0; i < list.size(); i++) {
                String s = list.get(i);
                str += s;
                // Skips the separator after the final element.
                if (i != list.size() - 1) {
                    str += separator;
                }
            }
        }
        return str;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return false;
    }
}
