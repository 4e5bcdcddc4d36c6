/*
 * Shows four numbered steps, each with a description beneath it, inflated from a fixed layout. The
 * number and description views are kept in two parallel arrays, so one index addresses a step's
 * number and its text together. setSelected highlights one step and resets the rest, and the
 * detail link opens a web page describing the flow.
 */
package com.valvarel.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.ui.common.WebActivity;

public class PinFlowView extends LinearLayout implements View.OnClickListener {

    /**
     * Kept to start the detail activity and to resolve colours in setSelected.
     */
    private Context context;
    private View rootView;
    /**
     * Index 0 to 3 holds steps 1 to 4, and each entry pairs with the same index in pinDescViews.
     */
    private TextView[] pinTextViews = new TextView[4];
    private TextView[] pinDescViews = new TextView[4];

    public PinFlowView(Context context) {
        this(context, null);
    }

    public PinFlowView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinFlowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        this.setOrientation(LinearLayout.VERTICAL);

        // Inflated without a parent and then added as the only child of this vertical layout.
        rootView = LayoutInflater.from(context).inflate(R.layout.view_pin_flow, null);
        this.addView(rootView);
        // This view listens only to the detail link, and onClick ignores every other id.
        rootView.findViewById(R.id.txt_pin_detail).setOnClickListener(this);
        pinTextViews[0] = (TextView) rootView.findViewById(R.id.txt_pin_1);
        pinTextViews[1] = (TextView) rootView.findViewById(R.id.txt_pin_2);
        pinTextViews[2] = (TextView) rootView.findViewById(R.id.txt_pin_3);
        pinTextViews[3] = (TextView) rootView.findViewById(R.id.txt_pin_4);
        pinDescViews[0] = (TextView) rootView.findViewById(R.id.txt_pin_1_des);
        pinDescViews[1] = (TextView) rootView.findViewById(R.id.txt_pin_2_des);
        pinDescViews[2] = (TextView) rootView.findViewById(R.id.txt_pin_3_des);
        pinDescViews[3] = (TextView) rootView.findViewById(R.id.txt_pin_4_des);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txt_pin_detail:
                // Passes the page address under the "url" extra key for the web activity to load.
                context.startActivity(new Intent(context, WebActivity.class)
                .putExtra("url", "http://api.fine3q.com/link-site/mobile/fightGroups/explain.html"));
                break;
            default:
                break;
        }

    }

    /**
     * The index is one-based: 2 highlights the second step. Values above 4 change nothing, and 0
     * or below reset all four steps to the unselected look.
     */
    public void setSelected(int index) {
        if (index > 4) {
            return;
        }
        for (int i = 0; i < pinTextViews.length; i++) {
            // Shifts the one-based index to the arrays' zero-based positions.
            if (i == index - 1) {
                pinTextViews[i].setBackgroundResource(R.drawable.bg_groupon_flow_selected);
                pinTextViews[i].setTextColor(context.getResources().getColor(R.color.white));
                pinDescViews[i].setTextColor(context.getResources().getColor(R.color.main_green));
            } else {
                pinTextViews[i].setBackgroundResource(R.drawable.flow_unselect);
                pinTextViews[i].setTextColor(context.getResources().getColor(R.color.main_text_grey_dark));
                pinDescViews[i].setTextColor(context.getResources().getColor(R.color.main_text_grey_dark));
            }
        }
    }
}
