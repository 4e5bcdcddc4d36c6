/*
 * Shows the result after an order is placed. It shows the points earned, asks for a share-user
 * count and, when an order id is present, asks for the red-envelope configuration. Every response
 * comes back through updateUI, which picks a path by request code. If shaking is turned on, the
 * shake area is animated and a ShakeDetector is registered; a shake plays sounds, vibrates and
 * requests FIND_SHAKE_RESULT. If the feature is on but shaking is not, that request goes out at
 * once. If the configuration request fails, the share list is fetched instead. A shake result
 * moves on to ShakeOverActivity. A share list enables the go_share button.
 */
package com.valvarel.ui.purchase;

import android.animation.ValueAnimator;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.adapter.ShakeDetector;
import com.valvarel.model.result.ShareListResult;
import com.valvarel.ui.base.BaseActivity;
import com.valvarel.ui.main.MainActivity;
import com.valvarel.util.CommonUtils;
import com.valvarel.util.ShareManager;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.TextAlertDialog;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.RequestManager;

import java.util.HashMap;

public class SubmitSuccessActivity extends BaseActivity implements ShakeDetector.ShakeListener  {

    /**
     * EXTRA_SHARE_URL is used to pass the red-envelope EasyMap from the shake result to
     * ShakeOverActivity, not a URL string.
     */
    public static String EXTRA_ORDER_PRICE = "order_price";
    public static String EXTRA_SHARE_URL = "share_url";
    public static String EXTRA_ORDER_ID = "order_id";

    /**
     * Stays null until a FIND_SHARE_LIST request succeeds, and until then tapping go_share does
     * nothing.
     */
    private ShareListResult shareResult;
    private int orderId;
    private ShareManager shareHelper;
    private TextView shareUserCountText;

    /// ******************* 摇一摇 *******************///
    private ImageView shakeImage2;
    private ImageView shakeImage1;
    private SoundPool soundPool;
    /**
     * Key 0 holds the shake sound and key 1 the match sound, both loaded by initSounds and played
     * in onShake.
     */
    private HashMap<Integer, Integer> soundIds = new HashMap<Integer, Integer>();
    private ShakeDetector shakeDetector;
    private Vibrator vibrator;
    /**
     * Kept from the configuration response so that the shake-result step can later read
     * new_person_msg from it.
     */
    private EasyMap activityConfig;

    /**
     * Called only in the shake branch of updateUI, before the ShakeDetector is created, so that
     * vibrator and soundPool exist by the time onShake runs.
     */
    private void initSounds() {
        vibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
        // At most two sounds play at the same time, on the system audio stream.
        soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
        soundIds.put(0, soundPool.load(this, R.raw.shake_sound_male, 1));
        soundIds.put(1, soundPool.load(this, R.raw.shake_match, 1));
    }

    private boolean imageVisible = true;
    /**
     * The handler is created along with the activity, so handleMessage runs on the UI thread. Each
     * message flips shakeImage2 between visible and invisible.
     */
    private Handler blinkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (imageVisible) {
                shakeImage2.setVisibility(View.INVISIBLE);
                imageVisible = false;
            } else {
                shakeImage2.setVisibility(View.VISIBLE);
                imageVisible = true;
            }
        }
    };

    /**
     * The loop runs on a background thread so that SystemClock.sleep does not block the UI. It
     * sends ten toggle messages 200 ms apart, which is about two seconds of blinking.
     */
    private void startBlink() {
        shakeImage1.clearAnimation();
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < 10; i++) {
                    blinkHandler.sendEmptyMessage(0);
                    SystemClock.sleep(200);
                }

                imageVisible = true;
                blinkHandler.sendEmptyMessage(0);
            }
        }.start();
    }

    /**
     * The check runs only on API 19 and above. On older versions result stays true and no dialog
     * appears.
     */
    private void checkNotificationEnabled() {
        try {
            boolean result = true;
            if (Build.VERSION.SDK_INT >= 19) {
                if (!CommonUtils.isNotificationEnabled(this)) {
                    result = false;
                }
            }

            if (!result) {
                final TextAlertDialog dialog = new TextAlertDialog(this).build()
                        .setTitle("您还未开启\""+getResources().getString(R.string.app_name)+"\"推送通知")
                        .setContent("您将错过订单相关的物流、交易等重要提醒")
                        .setSureText("去开启");
                // The confirm button opens the general system settings screen, not a page for this
                // app's notifications.
                dialog.getSureView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_SETTINGS);
                        startActivity(intent);
                    }
                });

                // The post uses shakeImage2, so mainCode must assign it before calling this
                // method. The dialog appears 1.5 s later.
                shakeImage2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.show();
                    }
                }, 1500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onShake() {
        // The detector is unregistered at once, so only the first shake counts.
        startBlink();
        shakeDetector.unregister();

        // The shake sound plays at 1.2× speed. Two seconds later the match sound plays, the device
        // vibrates and the shake result is requested, and updateUI handles that result.
        soundPool.play(soundIds.get(0), 1, 1, 0, 0, 1.2f);
        
        new Handler().postDelayed(new Runnable() {
			public void run() {
				soundPool.play(soundIds.get(1), 1, 1, 0, 0, 1f);
				vibrateDevice();
				
				 // 摇一摇抽奖
		        EasyMap shakeParams = new EasyMap();
		        shakeParams.chainPut("order_id", orderId);
		        RequestManager.getInstance(SubmitSuccessActivity.this).request(HostSet.FIND_SHAKE_RESULT, 
		                EasyMap.class, SubmitSuccessActivity.this, new Object[] {shakeParams});
			}
		}, 2000);
    }

    public void vibrateDevice() {
        // The pattern waits 500 ms, vibrates 200 ms, waits 500 ms and vibrates 200 ms; -1 means it
        // plays once without repeating.
        vibrator.vibrate(new long[]{500, 200, 500,200}, -1);
    }

    @Override
    protected void mainCode(Bundle savedInstanceState) {
        try {
            setTitle("下单成功");
            setContentView(R.layout.activity_submit_success);
            getLeftImg().setVisibility(View.GONE);

            shareHelper = new ShareManager(this);
            shakeImage2 = (ImageView) findViewById(R.id.shake_img2);
            shakeImage1 = (ImageView) findViewById(R.id.shake_img1);
            shareUserCountText = (TextView) findViewById(R.id.txt_share_user_count);

            TextView t1 = (TextView) findViewById(R.id.share_t1);
            // The price extra is divided by 100 with integer division, so 1999 gives 19 points; if
            // the extra is missing, the text shows 0.
            String price1 =
                    "<font color='#333333'>本次购买您获得</font>"
                            + "<font color='#ff624a'>" + String.valueOf(getIntent().getIntExtra(EXTRA_ORDER_PRICE, 0) / 100) + "</font>"
                            + "<font color='#333333'>积分</font>";

            t1.setText(Html.fromHtml(price1));

            // go_share, the left "close" text and, in the shake branch, the right text all share
            // onClick. Any view other than go_share goes to MainActivity.
            findViewById(R.id.go_share).setOnClickListener(this);

            orderId = getIntent().getIntExtra(EXTRA_ORDER_ID, 0);

            setLeftText("关闭").setOnClickListener(this);

            // The configuration request, and with it the whole shake and share path, runs only for
            // a positive order id. The share-user count is always requested.
            if (orderId > 0) {
                // The progress indicator is dismissed at the start of updateUI, whichever response
                // arrives first.
                showProgress(-1);
                EasyMap params = new EasyMap();
                RequestManager.getInstance(this).request(HostSet.FIND_CONFIG_GOR_RED_ENVELOPE, EasyMap.class, this, new Object[]{params});
            }

            RequestManager.getInstance(this).request(HostSet.GET_SHARE_USER_COUNT, EasyMap.class, this, new Object[] {new EasyMap()});

            checkNotificationEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id != R.id.go_share) {
            go(MainActivity.class);
            return;
        }

        // A single share entry opens the share menu straight away. More than one opens
        // ShareListActivity with the whole result under "data". An empty or missing list does
        // nothing.
        if (shareResult != null && shareResult.list != null && shareResult.list.size() == 1) {
            shareHelper.showShareMenu(shareResult.list.get(0), findViewById(R.id.root));
            return;
        }

        if (shareResult != null && shareResult.list != null && shareResult.list.size() > 1) {
            startActivity(new Intent(this, ShareListActivity.class).putExtra("data", shareResult));
            return;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shakeDetector exists only if the shake branch ran, so it is checked for null.
        if (shakeDetector != null) {
            shakeDetector.unregister();
        }
    }

    @Override
    public void updateUI(Object object, int requestCode, int resultCode) {
        try {
            dismissProgress();

            // A successful share list swaps the shake area for the walk_see_see area. This makes
            // go_share usable.
            if (requestCode == HostSet.FIND_SHARE_LIST.getCode()) {
                if (resultCode == 1) {
                    shareResult = (ShareListResult) object;
                    findViewById(R.id.walk_see_see).setVisibility(View.VISIBLE);
                    findViewById(R.id.shake_area).setVisibility(View.GONE);
                    return;
                } else {
                    showTips(object.toString());
                    return;
                }
            }

            if (requestCode == HostSet.FIND_SHAKE_RESULT.getCode()) {
                // 创建PVC
                EasyMap createParams = new EasyMap();
                // CREATE_PVC is sent for every shake-result response, whether it succeeded or
                // failed, before the result is checked. For order id 42, biz_json becomes
                // "{order_id:42}".
                createParams.put("code", 1010);
                createParams.put("biz_json", "{order_id:" + orderId + "}");
                RequestManager.getInstance(this).request(HostSet.CREATE_PVC, EasyMap.class, this, new Object[] {createParams});

                if (resultCode == 1) {
                    EasyMap redEnvelope = (EasyMap) object;
                    Intent intent = new Intent(SubmitSuccessActivity.this, ShakeOverActivity.class)
                            .putExtra(EXTRA_SHARE_URL, redEnvelope)
                            .putExtra(EXTRA_ORDER_ID, orderId);
                    // The new-person message is passed on only if the configuration arrived and
                    // the message is not empty.
                    if (activityConfig != null) {
                        String msg = activityConfig.getMap("activity_config").getString("new_person_msg");
                        if (!TextUtils.isEmpty(msg)) {
                            intent.putExtra("extra_new_msg", msg);
                        }
                    }
                    go(intent);
                    // finish removes this screen, so going back from ShakeOverActivity skips it.
                    finish();
                    return;
                } else {
                    showTips(object.toString());
                    return;
                }
            }

            if (requestCode == HostSet.FIND_CONFIG_GOR_RED_ENVELOPE.getCode()) {
                if (resultCode == 1) {
                    activityConfig = (EasyMap) object;
                    // If open_red_envelope is not 1, the response sets activityConfig and then
                    // stops, without shaking, a shake request or a share list.
                    if (activityConfig.getMap("activity_config").getInt("open_red_envelope", 0) != 1) {
                        return;
                    }
                    //摇一摇
                    if (activityConfig.getMap("activity_config").getInt("open_shake", 0) == 1) {
                        // This branch runs when open_shake is 1.
                        setRightText("完成").setOnClickListener(this);

                        findViewById(R.id.walk_see_see).setVisibility(View.GONE);
                        findViewById(R.id.shake_area).setVisibility(View.VISIBLE);

                        // shakeImage1 starts fully shrunk and transparent. After 500 ms, a 2000 ms
                        // linear animation drives both scale and alpha from 0.3 to 1.0, with a
                        // small 0.98 bounce.
                        shakeImage1.setScaleX(0.0f);
                        shakeImage1.setScaleY(0.0f);
                        shakeImage1.setAlpha(0f);
                        shakeImage2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ValueAnimator animator1 = ValueAnimator.ofFloat(0.3f, 0.6f, 1.0f, 0.98f, 1.0f, 0.98f, 1.0f);
                                animator1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        float currentValue = (float) animation.getAnimatedValue();
                                        shakeImage1.setScaleX(currentValue);
                                        shakeImage1.setScaleY(currentValue);
                                        shakeImage1.setAlpha(currentValue);
                                    }
                                });
                                animator1.setDuration(2000);
                                animator1.setInterpolator(new LinearInterpolator());
                                animator1.start();
                            }
                        }, 500);

                        initSounds();
                        shakeDetector = new ShakeDetector(this);
                        shakeDetector.setListener(this);

                        return;
                    }
                    //走一走
                    EasyMap shakeParams = new EasyMap();
                    // The feature is on but shaking is off, so the shake result is requested at
                    // once without any shake.
                    shakeParams.chainPut("order_id", orderId);
                    RequestManager.getInstance(this).request(HostSet.FIND_SHAKE_RESULT, EasyMap.class, this, new Object[] {shakeParams});
                } else {
                    // When the configuration request fails, the screen falls back to fetching
                    // share entries for this payment order.
                    showProgress(-1);
                    EasyMap params = EasyMap.call().chainPut("payment_order_id", orderId);
                    RequestManager.getInstance(this).request(HostSet.FIND_SHARE_LIST, ShareListResult.class, this, new Object[] {params});
                    return;
                }
            } else if (requestCode == HostSet.GET_SHARE_USER_COUNT.getCode()) {
                if (resultCode == 1) {
                    // The count text is shown only for a non-empty description and is hidden on
                    // empty text or failure.
                    String content = ((EasyMap)object).getString("description");
                    if (!TextUtils.isEmpty(content)) {
                        shareUserCountText.setVisibility(View.VISIBLE);
                        shareUserCountText.setText(content);
                    } else {
                        shareUserCountText.setVisibility(View.GONE);
                    }
                } else {
                    shareUserCountText.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // Any exception in response handling is only printed, so a failed cast or a missing
            // map leaves the screen as it is.
            e.printStackTrace();
        }
    }

}
