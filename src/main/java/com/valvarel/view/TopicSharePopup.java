/*
 * Bottom sheet with two share choices and a cancel button, built with create and set up through
 * the chained setListener and show. show dims the activity window to 40% opacity and shows the
 * sheet at the bottom. A tap on any of the three buttons calls the matching listener method, if
 * any, and then dismisses, and onDismiss restores full opacity.
 */
package com.valvarel.view;

import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.valvarel.R;

public class TopicSharePopup extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener {

    private AppCompatActivity activity;
    private TopicListener listener;

    /**
     * Private, so instances come only from create.
     */
    private TopicSharePopup(AppCompatActivity activity) {
        this.activity = activity;

        View view = LayoutInflater.from(activity).inflate(R.layout.view_pop_topic, null);
        view.findViewById(R.id.share_cancel).setOnClickListener(this);
        view.findViewById(R.id.share_friend).setOnClickListener(this);
        view.findViewById(R.id.share_group).setOnClickListener(this);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOnDismissListener(this);
    }

    public static TopicSharePopup create(AppCompatActivity activity) {
        return new TopicSharePopup(activity);
    }

    /**
     * Returns this, so create(a).setListener(l).show(v) can be written as one chain.
     */
    public TopicSharePopup show(View v) {
        WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
        attr.alpha = 0.4f;
        activity.getWindow().setAttributes(attr);

        showAtLocation(v, Gravity.BOTTOM, 0, 0);

        return this;
    }

    public TopicSharePopup setListener(TopicListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_friend:
                // The listener is optional; when it is null the tap only closes the sheet.
                if (listener != null) listener.onFriendClick();
                break;
            case R.id.share_group:
                if (listener != null) listener.onGroupClick();
                break;
        }
        // Runs for every button, cancel included, so each tap closes the sheet and onDismiss
        // removes the dimming.
        dismiss();
    }

    public interface TopicListener {
        public void onFriendClick();

        public void onGroupClick();
    }

    @Override
    public void onDismiss() {
        WindowManager.LayoutParams attr = activity.getWindow().getAttributes();
        attr.alpha = 1f;
        activity.getWindow().setAttributes(attr);
    }
}
