/*
 * Full-screen popup with a text box for commenting on an item, either as a plain comment or as a
 * reply to another user. The send button trims the text, refuses empty input with a toast, shows
 * the activity's progress indicator and sends a create-comment request with the activity as the
 * response target. Tapping the dark backdrop hides the keyboard and dismisses the popup, and the
 * back key also dismisses it; showKeyboard and hideKeyboard delegate to ViewUtils for the text
 * box.
 */
package com.valvarel.view;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.valvarel.R;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

public class ItemCommentPopup extends PopupWindow implements View.OnClickListener, View.OnKeyListener {
    BaseActivity activity;
    EditText commentInput;
    int itemId;
    int sellerId;
    /**
     * A value of -1 marks a plain comment; any other value makes the post a reply to that user.
     */
    int replyToUserId;
    String replyUserName;

    public ItemCommentPopup(BaseActivity activity, int itemId, int sellerId, int replyToUserId, String replyUserName) {
        this.activity = activity;
        this.itemId = itemId;
        this.sellerId = sellerId;
        this.replyToUserId = replyToUserId;
        this.replyUserName = replyUserName;

        View v = LayoutInflater.from(activity).inflate(R.layout.view_send_comment, null);
        setContentView(v);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        commentInput = (EditText) v.findViewById(R.id.edit_comment);
        // In reply mode the hint names the user being answered; otherwise it asks for a comment.
        if (replyToUserId != -1)
            commentInput.setHint("回复 " + replyUserName);
        else
            commentInput.setHint("请输入评论");

        Button btnSend = (Button) v.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input made only of whitespace trims to empty and is rejected.
                String s = commentInput.getText().toString().trim();
                if (TextUtils.isEmpty(s)) {
                    Toast.makeText(activity, "回复不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                
                activity.showProgress(-1);
                EasyMap map = new EasyMap();
                map.put("item_id", itemId);
                map.put("seller_id", sellerId);
                map.put("content", s);
                // The reply key is added only in reply mode, so a plain comment leaves it out.
                if (replyToUserId != -1) map.put("reply_to_user_id", replyToUserId);

                // The activity is passed as the callback target for the response; the popup does
                // not dismiss itself after sending.
                RequestManager.getInstance(activity).sendRequest(HostSet.CREATE_ITEM_COMMENT, EasyMap.class, activity, map);
            }
        });

        v.findViewById(R.id.view_black).setOnClickListener(this);

        // Focusable, so the text box can take typing and the back key reaches the content view's
        // key listener.
        setFocusable(true);
        setOutsideTouchable(true);

        v.setOnKeyListener(this);

        // A transparent background lets the layout's own backdrop show through.
        setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.transparent));
    }

    public void showKeyboard() {
        ViewUtils.showKeyboard(activity, commentInput);
    }

    public void hideKeyboard() {
        ViewUtils.hideKeyboard(activity, commentInput);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.view_black:
                ViewUtils.hideKeyboard(activity, commentInput);
                dismiss();
                break;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                dismiss();
                return true;
        }
        return false;
    }
}
