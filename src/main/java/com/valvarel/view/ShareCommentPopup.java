/*
 * Full-screen popup for commenting on a share, either plainly or as a reply to a user. The send
 * button trims the text, refuses empty input with a toast, shows the activity's progress indicator
 * and sends a create-share-comment request with the activity as the response target. Tapping the
 * backdrop hides the keyboard and dismisses the popup, and the back key also dismisses it.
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

public class ShareCommentPopup extends PopupWindow implements View.OnClickListener, View.OnKeyListener {
    BaseActivity activity;
    EditText commentInput;
    int shareId;
    /**
     * A value of -1 marks a plain comment; any other value makes it a reply to that user.
     */
    int replyToUserId;
    String replyUserName;

    public ShareCommentPopup(BaseActivity activity, int shareId, int replyToUserId, String replyUserName) {
        this.activity = activity;
        this.shareId = shareId;
        this.replyToUserId = replyToUserId;
        this.replyUserName = replyUserName;
        View v = LayoutInflater.from(activity).inflate(R.layout.view_send_comment, null);
        setContentView(v);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        commentInput = (EditText) v.findViewById(R.id.edit_comment);
        // The hint names the replied-to user only in reply mode.
        if (replyToUserId != -1)
            commentInput.setHint("回复 " + replyUserName);
        else
            commentInput.setHint("请输入评论");

        Button btnSend = (Button) v.findViewById(R.id.btn_send);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String s = commentInput.getText().toString().trim();
                if (TextUtils.isEmpty(s)) {
                    Toast.makeText(activity, "回复不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Progress is shown before the request, and the popup stays open after sending.
                activity.showProgress(-1);
                EasyMap map = new EasyMap();
                map.put("share_id", shareId);
                map.put("content", s);
                // The reply key is sent only for replies.
                if (replyToUserId != -1) map.put("reply_to_user_id", replyToUserId);

                RequestManager.getInstance(activity).sendRequest(HostSet.CREATE_SHARE_COMMENT, EasyMap.class, activity, map);
            }
        });

        v.findViewById(R.id.view_black).setOnClickListener(this);

        setFocusable(true);
        setOutsideTouchable(true);

        // This key listener is what lets the back key close the popup; focusable is set above so
        // that key events reach it.
        v.setOnKeyListener(this);

        setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.transparent));
    }

    public void showKeyboard() {
        ViewUtils.showKeyboard(activity, commentInput);
    }

    @Override
    public void onClick(View v) {
        // Only the backdrop is routed here; clicks from any other id fall through and do nothing.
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
