/*
 * A full-screen prompt asking the user to log in. The login button closes it and starts
 * LoginActivity for a result with request code 1024, so the answer comes back to the host
 * activity's onActivityResult. Any other click, on cancel or the dimmed background, and the back
 * key only close it.
 */
package com.valvarel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.ui.user.LoginActivity;

public class LoginPromptPopup extends PopupWindow implements View.OnClickListener, View.OnKeyListener{

	private Activity activity;

	private TextView loginButton;

	private TextView cancelButton;


	public LoginPromptPopup(Activity activity){
		this.activity = activity;
		View root = this.activity.getLayoutInflater().inflate(R.layout.view_popup_login, null);
		setContentView(root);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		loginButton = (TextView)root.findViewById(R.id.btn_login);
		loginButton.setOnClickListener(this);
		cancelButton = (TextView)root.findViewById(R.id.btn_cancel);
		cancelButton.setOnClickListener(this);
		root.setOnClickListener(this);
		setFocusable(true);
		setOutsideTouchable(true);
		root.setOnKeyListener(this);
		setBackgroundDrawable(this.activity.getResources().getDrawable(
				R.drawable.transparent));
	}

	@Override
	public void onClick(View v) {
		// Any view other than loginButton, including the root background, just dismisses.
		if((v == cancelButton) || (v != loginButton)){
			dismiss();
			return;
		}

		dismiss();
		Intent intent = new Intent(activity, LoginActivity.class);
		// The extra is set to false, and request code 1024 is the code the host activity will see
		// in its result callback.
		activity.startActivityForResult(intent.putExtra("is_need_go_mainactiity", false), 1024);
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode){
			dismiss();
			return true;
		}
		return false;
	}
}
