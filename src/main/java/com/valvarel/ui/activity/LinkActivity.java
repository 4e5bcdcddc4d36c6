/*
 * Contact screen with two call rows and a chat row. On start it asks the server for the chat
 * account with id "9500" and shows a progress indicator. updateUI stores that account's avatar and
 * nickname and hides the indicator. The call rows open a confirmation dialog whose button places
 * the call, and the chat row opens ChatActivity with the stored avatar and nickname.
 */
package com.valvarel.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.util.base.DialogBuilder;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;

import java.util.List;

public class LinkActivity extends BaseActivity {
    private TextView servicePhoneView1;
    private TextView servicePhoneView2;
    private TextView contactView;
    /**
     * Filled from the FIND_EM_USERS reply; both stay null if the chat row is tapped before the
     * reply arrives or if the request failed.
     */
    private String headPic;
    private String nickname;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("联系我们");
        setContentView(R.layout.activity_link);
        servicePhoneView1 = (TextView) findViewById(R.id.textView);
        servicePhoneView1.setText("客服电话1");
        servicePhoneView2 = (TextView) findViewById(R.id.textView3);
        servicePhoneView2.setText("客服电话2");
        contactView = (TextView) findViewById(R.id.textView1);
        contactView.setText("联系客服");
        servicePhoneView1.setOnClickListener(this);
        contactView.setOnClickListener(this);
        servicePhoneView2.setOnClickListener(this);
        // Requests the account whose id matches the chatName later passed to ChatActivity.
        RequestSender.with(this).send(HostSet.FIND_EM_USERS, EasyMap.class, this, EasyMap.call().chainPut("ids", "9500"));
        showProgress(-1);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.textView:
                final DialogBuilder dialog1 = new DialogBuilder(this);
                dialog1.getContent().setTitle("01055501001").setButton("呼叫");
                dialog1.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // ACTION_CALL dials at once rather than opening the dialer, and on Android
                        // it needs the CALL_PHONE permission. The dialog serves as the
                        // confirmation step.
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:01055501001")));
                        dialog1.dismiss();
                    }
                });
                dialog1.show();
                break;
            case R.id.textView3:
                final DialogBuilder dialog2 = new DialogBuilder(this);
                dialog2.getContent().setTitle("01055501002").setButton("呼叫");
                dialog2.getPositiveButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:01055501002")));
                        dialog2.dismiss();
                    }
                });
                dialog2.show();
                break;
            case R.id.textView1:
                Intent intent = new Intent(this,ChatActivity.class);
                intent.putExtra("head", headPic);
                // The chat target is the fixed id requested in mainCode, paired with the avatar
                // and nickname from that reply.
                intent.putExtra("chatName","9500");
                intent.putExtra("nickName",nickname);
                go(intent);
                break;

        }

    }


    @Override
    public void updateUI(Object vo, int action, int state) {
        if(action==HostSet.FIND_EM_USERS.getCode()&&state==1){
            EasyMap result = (EasyMap) vo;
            List<EasyMap> users = result.getList("users");
            // Each user overwrites both fields, so with several results the last one wins; an
            // empty list leaves them unchanged.
            for(EasyMap user : users){
                headPic = user.getString("head_pic");
                nickname = user.getString("nickname");
            }
        }
        // Dismissed for every reply, success or not, to close the indicator opened in mainCode.
        dismissProgress();
    }
}
