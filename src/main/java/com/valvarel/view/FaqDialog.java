/*
 * Full-screen popup for typing a question about one object and sending it. The constructor
 * inflates the layout and wires three exits. The send button posts the trimmed text together with
 * objectId to the FAQ endpoint. The view_black view hides the keyboard and dismisses the popup,
 * and the back key also dismisses it. The caller shows the popup itself and may then call
 * showKeyboard to focus the input.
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

public class FaqDialog extends PopupWindow implements View.OnClickListener, View.OnKeyListener {

  EditText commentInput;

  int objectId;

  BaseActivity activity;

  public FaqDialog(final BaseActivity activity, int objectId) {
    super();
    this.activity = activity;
    this.objectId = objectId;
    View rootView = LayoutInflater.from(activity).inflate(R.layout.view_send_comment,
        null);
    this.setContentView(rootView);
    this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
    commentInput = (EditText) rootView.findViewById(R.id.edit_comment);
    Button send = (Button) rootView.findViewById(R.id.btn_send);
    send.setOnClickListener(new View.OnClickListener() {

      public void onClick(View v) {
        String msg = commentInput.getText().toString().trim();
        // The text is trimmed first, so whitespace-only input counts as empty: only a toast
        // appears and nothing is sent.
        if (TextUtils.isEmpty(msg)) {
          Toast.makeText(activity, "咨询不能为空", Toast.LENGTH_SHORT).show();
        } else {
          // The progress indicator is shown before the request starts. The popup stays open here,
          // and the activity is passed to the post call along with the parameters.
          activity.showProgress(-1);
          EasyMap map = new EasyMap();
          map.put("object_id", FaqDialog.this.objectId);
          map.put("object_type", 10);
          map.put("question", msg);
          RequestManager.getInstance(activity).post(HostSet.CREATE_FAQ,
              EasyMap.class, activity, map);
        }
      }
    });
    rootView.findViewById(R.id.view_black).setOnClickListener(this);
    // Focusability is what lets the input take focus and the back key reach the content view's key
    // listener.
    setFocusable(true);
    setOutsideTouchable(true);
    rootView.setOnKeyListener(this);
    this.setBackgroundDrawable(activity.getResources().getDrawable(
        R.drawable.transparent));
  }

  public void showKeyboard() {
    ViewUtils.showKeyboard(activity, commentInput);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.view_black:
        ViewUtils.hideKeyboard(activity, commentInput);
        dismiss();
        break;
      default:
        break;
    }

  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    // Returning true for back consumes the key after dismissing the popup; any other key returns
    // false and gets default handling.
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        dismiss();
        return true;
    }
    return false;
  }

}
