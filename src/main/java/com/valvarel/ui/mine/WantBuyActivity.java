/*
 * Shows one of two fragments in a single container: an input list and a result view. It switches
 * between them when an EventWantBuy arrives on the main thread (index 0 shows the input list, any
 * other index shows the result view). On every resume it checks the clipboard for text starting
 * with "http", clears the clipboard, and offers to submit that link through a CREATE_URLS request.
 * When the reply has flag 1, it posts EventWantBuy(0), which switches back to the input list and
 * refreshes it.
 */
package com.valvarel.ui.mine;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;

import com.valvarel.R;
import com.valvarel.model.event.EventWantBuy;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import de.greenrobot.event.EventBus;

/**
 * note 我要买
 */
public class WantBuyActivity extends BaseActivity {

    private WantBuyListFragment inputFragment;
    private WantBuyFragment resultFragment;
    private TextAlertDialog linkDialog;

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("我要买");
        setContentView(R.layout.activity_want_buy);
        // After recreation, the fragments are looked up by tag so they are not added a second
        // time.
        if (savedInstanceState != null) {
            inputFragment = (WantBuyListFragment) getSupportFragmentManager().findFragmentByTag("input");
            resultFragment = (WantBuyFragment) getSupportFragmentManager().findFragmentByTag("result");
        }
        // Only the input fragment is added at start; the result fragment is created the first time
        // it is needed.
        if (inputFragment == null) {
            inputFragment = new WantBuyListFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, inputFragment, "input").commit();
        }
    }

    private void showResultFragment() {
        if (resultFragment == null) {
            resultFragment = new WantBuyFragment();
            // added once, when first shown; later switches only hide and show it
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, resultFragment, "result").commit();
        }
        // Both fragments stay attached, and only their visibility changes, so each keeps its state
        // across switches.
        getSupportFragmentManager().beginTransaction().hide(inputFragment).show(resultFragment).commit();
    }

    private void showInputFragment() {
        if (resultFragment != null) {
            getSupportFragmentManager().beginTransaction().hide(resultFragment).show(inputFragment).commit();
        }
        // The input list refreshes every time it is shown, even if the result fragment was never
        // created.
        inputFragment.onPullRefresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is needed for onEventMainThread to receive EventWantBuy; it is undone in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * note 接收到需要显示的页面
     */
    public void onEventMainThread(EventWantBuy event) {
        if (event.index == 0) {
            showInputFragment();
        } else {
            showResultFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkClipboard();
    }

    /**
     * note 跳转时检查是否有相关链接，提醒用户是否添加需求
     */
    private void checkClipboard() {
        ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cmb.hasPrimaryClip()) {
            ClipData clipData = cmb.getPrimaryClip();
            if (clipData.getItemCount() > 0) {
                // Only the first clip item is read, turned into text and trimmed before the "http"
                // prefix check.
                final String link = clipData.getItemAt(0).coerceToText(this).toString().trim();
                if (link.startsWith("http")) {
                    // The clipboard is cleared before the dialog appears, so the same link does
                    // not prompt again on the next resume.
                    cmb.setText(null);
                    linkDialog = new TextAlertDialog(this).build()
                            .setTitle("检测到您有以下链接，是否同步？")
                            .setContent(link)
                    ;
                    linkDialog.getSureView().setMaxLines(1);
                    linkDialog.setSureText("我要买");
                    linkDialog.getSureView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            linkDialog.dismiss();
                            RequestManager.getInstance(WantBuyActivity.this)
                                    .request(HostSet.CREATE_URLS, EasyMap.class, WantBuyActivity.this, link);
                        }
                    });
                    linkDialog.show();
                }
            }
        }
    }

    @Override
    public void updateUI(Object data, int what, int flag) {
        if (what == HostSet.CREATE_URLS.getCode()) {
            if (flag == 1) {
                showTips("提交成功");
                // Posting index 0 sends this activity's own handler back to the refreshed input
                // list.
                EventBus.getDefault().post(new EventWantBuy(0));
            } else {
                showTips(data.toString());
            }
        }
    }

}
