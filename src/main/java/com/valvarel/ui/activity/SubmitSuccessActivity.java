/*
 * After an order is placed, this screen shows the points line and a share-user count, then asks
 * the server whether the shake activity is open for the order. Each response arrives through
 * updateUI and is handled by its host code. If the activity is open, the shake area appears and
 * the shake detector starts. Otherwise the order's share list is fetched for the share button. A
 * shake stops the detector, plays a sound and posts ShakeResultRunnable two seconds later. The
 * shake-result response then leads to ShakeOverActivity.
 */
package com.valvarel.ui.activity;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.ShakeDetector;
import com.valvarel.model.result.ShareListResult;
import com.valvarel.util.ResultCode;
import com.valvarel.util.ShareHelper;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestSender;

import java.util.HashMap;

public class SubmitSuccessActivity extends BaseActivity implements ShakeDetector.OnShakeListener {
    public static String KEY_ORDER_PRICE = "order_price";
    public static String KEY_ORDER_ID = "order_id";
    private TextView shareUserCountText;
    ImageView shakeImg2;
    ImageView shakeImg1;
    SoundPool soundPool;
    /**
     * Holds the SoundPool load ids: key 0 is the shake sound and key 1 is the match sound.
     * initSounds fills it.
     */
    HashMap<Integer, Integer> soundIds = new HashMap<>();
    private ShakeDetector shakeDetector;
    private Vibrator vibrator;
    int orderId;
    boolean canShake = true;
    private ShareHelper shareHelper;
    Handler handler = new ShakeHandler(this);
    private ShareListResult shareList;

    /**
     * This must run before the detector can fire, because onShake plays from soundPool. It is
     * called only on the open-activity path, just before the detector starts. The pool allows two
     * streams at once.
     */
    private void initSounds() {
        vibrator = (Vibrator) getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
        soundIds.put(0, soundPool.load(this, R.raw.shake_sound_male, 1));
        soundIds.put(1, soundPool.load(this, R.raw.shake_match, 1));
    }

    private void startShakeAnimation() {
        shakeImg1.clearAnimation();
        new ShakeAnimThread(this).start();
    }

    @Override
    public void onShake() {
        startShakeAnimation();
        // Stopping the detector here means each detector start handles only one shake. Further
        // shakes during the two-second wait play no sound and post no extra runnables.
        shakeDetector.stop();
        // Plays sound key 0 at full volume on both channels, with no loop, at 1.2 times normal
        // speed.
        soundPool.play(soundIds.get(0), 1, 1, 0, 0, 1.2f);
        new Handler().postDelayed(new ShakeResultRunnable(this), 2 * 1000);
    }

    public static String KEY_SHARE_URL = "share_url";

    public void vibrate() {
        // Android reads this as wait/on pairs: wait 500 ms, vibrate 200 ms, wait 500 ms, vibrate
        // 200 ms. The -1 means the pattern plays once.
        vibrator.vibrate(new long[]{500, 200, 500, 200}, -1);
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        setTitle("下单成功");
        setContentView(R.layout.activity_submit_success);
        getLeftImg().setVisibility(View.GONE);
        shareHelper = new ShareHelper(this);

        shakeImg2 = (ImageView) findViewById(R.id.shake_img2);
        shakeImg1 = (ImageView) findViewById(R.id.shake_img1);
        shareUserCountText = (TextView) findViewById(R.id.txt_share_user_count);
        TextView t1 = (TextView) findViewById(R.id.share_t1);
        // The price extra is divided by 100 with integer division, so 12345 shows as 123 and a
        // missing extra shows 0.
        t1.setText(String.format("本次购买您将获得%d积分，\n将在确认收货后发放到账户", getIntent().getIntExtra(KEY_ORDER_PRICE, 0) / 100));
        findViewById(R.id.go_share).setOnClickListener(this);

        orderId = getIntent().getIntExtra(KEY_ORDER_ID, 0);

        setLeftText("关闭").setOnClickListener(this);

        // Only an order id above the default 0 triggers the shake check. The share-user count
        // below is requested either way.
        if (orderId > 0) {
            super.showProgress(-1);
            RequestSender.getInstance(this).request(HostSet.FIND_IS_SHAKE, EasyMap.class, this, new Object[]{new EasyMap()});
        }
        RequestSender.getInstance(this).request(HostSet.GET_SHARE_USER_COUNT, EasyMap.class, this, new Object[]{new EasyMap()});

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_share:
                // Until a share list has been stored, the button does nothing. A null or empty
                // list also does nothing. One entry is shared directly over the root view, and
                // several entries open ShareListActivity with the whole result.
                if (shareList == null) {
                    break;
                }
                if (shareList.list != null && shareList.list.size() == 1) {
                    shareHelper.share(shareList.list.get(0), findViewById(R.id.root));
                } else if (shareList.list != null && shareList.list.size() > 1) {
                    startActivity(new Intent(this, ShareListActivity.class).putExtra("data", shareList));
                }
                break;
            default:
                // Any other registered view, here the left close text and the right done text,
                // goes to MainActivity.
                go(MainActivity.class);
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The detector exists only when the shake activity was opened, so this check guards
        // against a null detector.
        if (shakeDetector != null) {
            shakeDetector.stop();
        }
    }

    @Override
    public void updateUI(Object result, int hostCode, int status) {
        // Every response dismisses the progress indicator, whatever its host code.
        super.dismissProgress();

        if (hostCode == HostSet.FIND_SHARE_LIST.getCode()) {
            if (status == 1) {
                shareList = (ShareListResult) result;
            } else {
                super.showTips(result.toString());
            }
        } else if (hostCode == HostSet.FIND_SHAKE_RESULT.getCode()) {
            EasyMap map = new EasyMap();
            map.put("code", 1010);
            // The CREATE_PVC request is sent whatever the shake-result status. It carries code
            // 1010 and a biz_json string such as {order_id:42} for order 42.
            map.put("biz_json", "{order_id:" + orderId + "}");
            RequestSender.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, new Object[]{map});
            if (status == ResultCode.SUCCESS) {
                EasyMap shareUrl = (EasyMap) result;
                // The result map becomes the share-url extra, sent along with the order id. finish
                // removes this screen so that Back does not return to it.
                go(new Intent(this, ShakeOverActivity.class).putExtra(KEY_SHARE_URL, shareUrl).putExtra(KEY_ORDER_ID, orderId));
                finish();
            } else {
                super.showTips(result.toString());
            }
        } else if (hostCode == HostSet.FIND_IS_SHAKE.getCode()) {
            if (status != ResultCode.SUCCESS) {
                super.showTips(result.toString());
                return;
            }

            // The shake flow opens only when activity_config.open_red_envelope equals 1. A missing
            // key reads as 0 and takes the share-list branch.
            boolean open = ((EasyMap) result).getMap("activity_config").getInt("open_red_envelope", 0) == 1;
            if (open) {
                setRightText("完成").setOnClickListener(this);
                findViewById(R.id.walk_see_see).setVisibility(View.GONE);
                findViewById(R.id.shake_area).setVisibility(View.VISIBLE);
                // The shake image starts at zero scale and alpha, and ShowShakeViewsRunnable is
                // posted 100 ms later.
                shakeImg1.setScaleX(0);
                shakeImg1.setScaleY(0);
                shakeImg1.setAlpha(0);
                Handler handler = new Handler();
                handler.postDelayed(new ShowShakeViewsRunnable(this), 100);
                initSounds();
                shakeDetector = new ShakeDetector(this);
                shakeDetector.start(this);
            } else {
                showProgress(-1);
                RequestSender.getInstance(this).request(HostSet.FIND_SHARE_LIST, ShareListResult.class, this, new Object[]{
                        EasyMap.call()
                                .chainPut("payment_order_id", orderId)
                });
            }

        } else if (hostCode == HostSet.GET_SHARE_USER_COUNT.getCode()) {
            if (status == 1) {
                EasyMap easyMap = (EasyMap) result;
                String str = easyMap.getString("description");
                // A null or empty description hides the count text instead of showing a blank one.
                if (TextUtils.isEmpty(str)) {
                    shareUserCountText.setVisibility(View.GONE);
                } else {
                    shareUserCountText.setVisibility(View.VISIBLE);
                    shareUserCountText.setText(str);
                }
            } else {
                shareUserCountText.setVisibility(View.GONE);
            }
        }


    }
}
