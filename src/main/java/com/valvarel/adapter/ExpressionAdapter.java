/*
 * Renders each entry of the expression grid as a centred TextView 40 dp high, reusing the recycled
 * cell when the grid passes one. The delete entry gets the backspace glyph with its drawable above
 * the text. Every other name is turned into its text code by SmileUtils.getCode and then into
 * styled text by getSmiledText.
 */
package com.valvarel.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valvarel.util.SmileUtils;

import java.util.List;

/**
 * 表情面板的格子:每项是表情图片名("ee_1" ...)或删除键 "delete_expression"。
 * 有图片时显示图片,没有时显示表情的文字代码;删除键总显示 "⌫"。
 */
public class ExpressionAdapter extends ArrayAdapter<String> {

    public ExpressionAdapter(Context context, int textViewResourceId, List<String> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = (TextView) convertView;
        if (cell == null) {
            cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            // Converts 40 dp to pixels. For example, a density of 2.0 gives 80 px.
            int size = (int) (40 * getContext().getResources().getDisplayMetrics().density);
            cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, size));
        }
        String name = getItem(position);
        int resId = SmileUtils.getDrawableId(getContext(), name);
        if ("delete_expression".equals(name)) {
            cell.setText("⌫");
            cell.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
        } else {
            // Clears any drawable left on a recycled cell that last showed the delete key.
            cell.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            cell.setText(SmileUtils.getSmiledText(getContext(), SmileUtils.getCode(name)));
        }
        return cell;
    }
}
