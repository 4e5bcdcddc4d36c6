/*
 * Bottom sheet of share targets. show makes the points section visible only when a stored user
 * exists, asks the server for a share description, dims the activity window to 40% opacity and
 * shows the sheet at the bottom. Taps on targets go to the ShareListener, and the tip opens a web
 * page. onDismiss restores full opacity however the sheet closes, and updateUI fills the
 * description text when the request reports status 1.
 */
package com.valvarel.view;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.ui.common.WebActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.SharedPrefs;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;
import com.valvarel.util.network.ResponseHandler;

public class SharePopup extends PopupWindow implements View.OnClickListener, View.OnKeyListener, PopupWindow.OnDismissListener,
        ResponseHandler.UiCallback {
    private ShareListener listener;
    private FragmentActivity activity;
    private TextView adView;
    private RelativeLayout scoreLayout;

    public SharePopup(FragmentActivity activity, ShareListener listener) {
        this.listener = listener;
        this.activity = activity;
        View view = LayoutInflater.from(activity).inflate(R.layout.view_popup_share, null);
        adView = (TextView) view.findViewById(R.id.share_ad);
        scoreLayout = (RelativeLayout) view.findViewById(R.id.rl_score);
        ((TextView) view.findViewById(R.id.t1)).setText(activity.getString(R.string.share_text, activity.getString(R.string.app_name)));
        view.findViewById(R.id.share_friend).setOnClickListener(this);
        view.findViewById(R.id.share_group).setOnClickListener(this);
        view.findViewById(R.id.share_weibo).setOnClickListener(this);
        view.findViewById(R.id.share_qq).setOnClickListener(this);
        view.findViewById(R.id.share_tip).setOnClickListener(this);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Wrap-content height, so the sheet takes only the height of its content at the bottom of
        // the screen.
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.popwin_anim_style);
        setOutsideTouchable(true);
        // Registering itself means every way of closing, whether back key, outside tap or an
        // explicit dismiss, runs onDismiss and undoes the dimming.
        setOnDismissListener(this);
        view.setOnKeyListener(this);
        setBackgroundDrawable(ContextCompat.getDrawable(activity, android.R.color.transparent));
    }

    public void show(View v) {
        // The points section is shown only when SharedPrefs holds a user.
        if(SharedPrefs.getUser(activity) != null) {
            scoreLayout.setVisibility(View.VISIBLE);
        } else {
            scoreLayout.setVisibility(View.GONE);
        }
        // The response comes back to updateUI on this popup; until then the ad text view keeps
        // whatever text it already had.
        RequestManager.getInstance(activity).sendRequest(HostSet.GET_SHARE_USER_COUNT, EasyMap.class, this, new EasyMap());
        WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
        // Lowers the alpha of the activity window behind the sheet; onDismiss sets it back to 1.
        attr.alpha = 0.4f;
        activity.getWindow().setAttributes(attr);
        showAtLocation(v, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_friend:
                // The listener must be non-null when given to the constructor, since it is called
                // without a check.
                listener.onShareFriend();
                break;
            case R.id.share_group:
                listener.onShareGroup();
                break;
            case R.id.share_qq:
                listener.onShareQq();
                break;
            case R.id.share_tip:
                // Opens WebActivity with the points help page as its "url" extra; the sheet itself
                // stays open.
                activity.startActivity(new Intent(activity, WebActivity.class).putExtra("url", "http://m.store.example/support/about-points.html"));
                break;
            case R.id.share_weibo:
                listener.onShareWeibo();
                break;
            default:
                break;
        }
    }

    public interface ShareListener {
        public void onShareFriend();

        public void onShareGroup();

        public void onShareWeibo();

        public void onShareQq();
    }

    @Override
    public void onDismiss() {
        WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
        attr.alpha = 1f;
        activity.getWindow().setAttributes(attr);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return false;
    }

    @Override
    public void updateUI(Object response, int what, int status) {
        // Only status 1 fills the text; any other status leaves adView unchanged.
        if(status == 1) {
            EasyMap data = (EasyMap) response;
            String description = data.getString("description");
            adView.setText(description);
        }
    }
}
