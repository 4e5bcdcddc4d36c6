/*
 * Shows a three-step progress indicator for a purchase request, each step having an icon and a
 * label, plus a connecting line. The inflated layout is added as the only child, and its step
 * views are cached in parallel arrays. Each public show method first calls resetSteps to grey out
 * every step and the line, then colours only the steps that state needs. This way nothing from an
 * earlier state remains, and the methods can be called in any order.
 */
package com.valvarel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;

public class WantBuyStatusView extends FrameLayout {

    /**
     * These two id arrays are parallel, and their length must match the three-slot view arrays,
     * because initViews indexes all four with the same counter.
     */
    private int[] stepImageIds = new int[] {R.id.image_step0,R.id.image_step1,R.id.image_step2};
    private int[] stepTextIds = new int[] {R.id.txt_step0,R.id.txt_step1,R.id.txt_step2};
    private ImageView[] stepImages = new ImageView[3];
    private TextView[] stepTexts = new TextView[3];
    private View lineView;

    public WantBuyStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    public WantBuyStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so the root's layout_ attributes in the XML are not applied;
        // addView then gives it this frame's default layout params.
        View view = inflater.inflate(R.layout.view_want_buy_status, null);
        for (int i = 0; i<stepImageIds.length; i++) {
            stepImages[i] = (ImageView) view.findViewById(stepImageIds[i]);
            stepTexts[i] = (TextView) view.findViewById(stepTextIds[i]);
        }
        lineView = view.findViewById(R.id.view_line0);
        addView(view);
    }

    private void resetSteps() {
        for(int i = 0;i<stepImages.length;i++) {
            stepImages[i].setImageResource(R.drawable.buy_huise);
            stepTexts[i].setTextColor(getResources().getColor(R.color.main_text_grey_dark));
        }
        lineView.setBackgroundColor(getResources().getColor(R.color.grey_line));
    }

    public void showSubmitted() {
        resetSteps();
        stepImages[0].setImageResource(R.drawable.buy_tijiao);
        stepTexts[0].setTextColor(getResources().getColor(R.color.yellow));
    }

    /**
     * Marks the first step with an error icon and a pink label, and gives the two later steps a
     * different icon while their labels stay grey. The line is left grey.
     */
    public void showFailed() {
        resetSteps();
        stepImages[0].setImageResource(R.drawable.buy_cuowu);
        stepTexts[0].setTextColor(getResources().getColor(R.color.bg_pink));
        stepImages[1].setImageResource(R.drawable.buy_wufawancheng);
        stepImages[2].setImageResource(R.drawable.buy_wufawancheng);
    }

    /**
     * Marks the first two steps and the line green, and leaves the third step grey from
     * resetSteps.
     */
    public void showCompleted() {
        resetSteps();
        stepImages[0].setImageResource(R.drawable.buy_ok);
        stepTexts[0].setTextColor(getResources().getColor(R.color.line_green));
        stepImages[1].setImageResource(R.drawable.buy_ok);
        stepTexts[1].setTextColor(getResources().getColor(R.color.line_green));
        lineView.setBackgroundColor(getResources().getColor(R.color.line_green));
    }
}
