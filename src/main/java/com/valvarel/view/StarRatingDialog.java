/*
 * Shows a rating dialog with an image loaded from a URL, five tappable stars, a tip line for the
 * chosen score, a text box, and cancel and submit buttons. onCreate builds the views and makes
 * this dialog the click handler for every star, so onClick keeps the rating field in step with the
 * star selection. Submit hands the rating, the trimmed text and the caller's data object to the
 * RatingListener only when at least one star is set. Submitting does not dismiss the dialog; the
 * listener receives the dialog so it can do that.
 */
package com.valvarel.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valvarel.R;
import com.valvarel.util.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

public class StarRatingDialog extends Dialog implements View.OnClickListener {

  private Context context;
  private ImageView[] starViews = new ImageView[5];
  private TextView tipsView;
  private int rating = 0;
  /**
   * Indexed by rating - 1, so its five entries line up with the five stars.
   */
  private String[] ratingTexts = new String[]{"非常不满意，各方面都很差", "不满意，服务比较差", "服务一般, 需要改善", "较满意，但仍可改善", "非常满意，无可挑剔"};
  private RatingListener listener;
  private String imageUrl;
  private Object data;

  public StarRatingDialog(Context context, String imageUrl, Object data, RatingListener listener) {
    super(context);
    this.context = context;
    this.listener = listener;
    this.imageUrl = imageUrl;
    this.data = data;
  }

  public static StarRatingDialog create(Context context, String imageUrl, Object data, RatingListener listener) {
    return new StarRatingDialog(context, imageUrl, data, listener);
  }

  /**
   * Each star's tag is its index from onCreate. Tapping an unselected star selects it and all
   * stars before it; tapping a selected one clears it and all after it. Example: with nothing set,
   * tapping the third star (tag 2) gives rating 3 and selects stars 0 to 2. Tapping it again gives
   * rating 2 and deselects stars 2 to 4.
   */
  public void onClick(View v) {
    int index = (Integer) v.getTag();
    if (v.isSelected()) {
      rating = index;
      for (int j = index; j < starViews.length; j++) {
        starViews[j].setSelected(false);
      }
    } else {
      rating = index + 1;
      for (int i = 0; i < starViews.length; i++) {
        if (i > index) {
          starViews[i].setSelected(false);
        } else {
          starViews[i].setSelected(true);
        }
      }
    }

    // Rating 0 is reached by clearing the first star, and it hides the tip instead of indexing the
    // array at -1.
    if (rating > 0) {
      tipsView.setVisibility(View.VISIBLE);
      tipsView.setText(ratingTexts[rating - 1]);
    } else {
      tipsView.setVisibility(View.GONE);
    }

  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    // Android requires window features to be requested before the content view is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.view_chat_star);
    ImageView pic = (ImageView) findViewById(R.id.pic);
    tipsView = (TextView) findViewById(R.id.tips);
    findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        dismiss();
      }
    });
    ImageLoader.getInstance().displayImage(imageUrl, pic, ViewUtils.roundedOptions);
    LinearLayout t2 = (LinearLayout) findViewById(R.id.t2);
    // The layout must give t2 at least five ImageView children; the first five become the stars.
    for (int i = 0; i < starViews.length; i++) {
      starViews[i] = (ImageView) t2.getChildAt(i);
      starViews[i].setTag(i);
      starViews[i].setOnClickListener(this);
    }
    final EditText editText = (EditText) findViewById(R.id.text);
    findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        String text = editText.getText().toString().trim();
        // A zero rating blocks submission and shows a toast instead.
        if (rating > 0) {
          listener.onRatingSubmitted(StarRatingDialog.this, rating, text, data);
        } else {
          Toast.makeText(context, "请评分，谢谢", Toast.LENGTH_SHORT).show();
        }

      }
    });
  }

  public interface RatingListener {
    void onRatingSubmitted(StarRatingDialog dialog, int rate, String content, Object data);
  }
}
