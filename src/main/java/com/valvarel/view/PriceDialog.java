/*
 * A dialog with no title on a transparent window that shows six prices from the given array,
 * formatted through CommonUtils, with the last one prefixed by a minus sign, and that closes from
 * its cancel button.
 */
package com.valvarel.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.util.CommonUtils;

public class PriceDialog extends Dialog {
    /**
     * Holds one text view for each price row; prices must hold at least six entries, since each
     * row reads its own index.
     */
    TextView[] priceViews = new TextView[6];
    private int[] prices;

    public PriceDialog(Context context, int[] prices) {
        super(context);
        this.prices = prices;
    }

    public static PriceDialog create(Context context, int[] prices) {
        return new PriceDialog(context, prices);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Must run before setContentView, because window features have to be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.view_price_dialog);

        priceViews[0] = (TextView) findViewById(R.id.price_dialog_t1);
        priceViews[1] = (TextView) findViewById(R.id.price_dialog_t2);
        priceViews[2] = (TextView) findViewById(R.id.price_dialog_t3);
        priceViews[3] = (TextView) findViewById(R.id.price_dialog_t4);
        priceViews[4] = (TextView) findViewById(R.id.price_dialog_t5);
        priceViews[5] = (TextView) findViewById(R.id.price_dialog_t6);

        for (int i = 0; i < priceViews.length; i++) {
            priceViews[i].setText(CommonUtils.formatPriceYuan(prices[i]));
            // The last row is written again with a leading minus, so prices[5] is shown as "-"
            // followed by its formatted value.
            if (i == priceViews.length - 1)
                priceViews[i].setText("-" + CommonUtils.formatPriceYuan(prices[i]));
        }

        findViewById(R.id.price_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
