/*
 * A bottom sheet offering three choices, two of which are forwarded to PicChoiceListener.
 * showAtBottom dims the host activity's window to 40% alpha before showing. The popup registers
 * itself as its own dismiss listener, so onDismiss restores full alpha however it closes.
 */
package com.valvarel.view;

import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.valvarel.R;

public class PicChoicePopup extends PopupWindow implements View.OnClickListener,View.OnKeyListener, PopupWindow.OnDismissListener {

    private PicChoiceListener listener;
    private FragmentActivity activity;


    public PicChoicePopup(FragmentActivity activity, PicChoiceListener listener){
        this.listener = listener;
        this.activity = activity;
        View v = LayoutInflater.from(activity).inflate(R.layout.view_popup_pic, null);
        v.findViewById(R.id.t1).setOnClickListener(this);
        v.findViewById(R.id.t2).setOnClickListener(this);
        v.findViewById(R.id.t3).setOnClickListener(this);
        setContentView(v);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Unlike the full-screen popups, this one is only as tall as its content and slides in
        // with popwin_anim_style.
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.popwin_anim_style);
        setOutsideTouchable(true);
        // Registering itself here is what undoes the window dimming on every close path.
        setOnDismissListener(this);
        v.setOnKeyListener(this);
        setBackgroundDrawable(ContextCompat.getDrawable(activity, android.R.color.transparent));
    }

    /**
     * Dims the whole activity window, not just a scrim, then anchors the sheet to the bottom edge
     * of the window that holds the given view.
     */
    public void showAtBottom(View view){
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.alpha = 0.4f;
        activity.getWindow().setAttributes(layoutParams);
        showAtLocation(view, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.t1:
                // The t1 and t2 choices only call the listener and leave the popup open; closing
                // it after that is up to the caller.
                listener.onTakePhoto();
                break;
            case R.id.t2:
                listener.onPickAlbum();
                break;
            // t3 and any other clicked view close the popup.
            default:
                dismiss();
                break;
        }
    }

    @Override
    public void onDismiss() {
        WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
        layoutParams.alpha = 1.0f;
        activity.getWindow().setAttributes(layoutParams);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if(KeyEvent.KEYCODE_BACK == keyCode){
            dismiss();
            return true;
        }
        return false;
    }

    public interface PicChoiceListener{
        void onTakePhoto();

        void onPickAlbum();
    }
}
