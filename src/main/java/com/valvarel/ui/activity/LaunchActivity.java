/*
 * Shows a splash image, waits three seconds, then initialises the push, analytics and sharing
 * libraries and moves on to the guide or main screen. loadLaunchImage first shows a locally cached
 * copy of the stored launch picture, or a bundled drawable, and at the same time asks the server
 * for the current launch image. updateUI receives that reply, loads the new image and displays it
 * once loading completes. The zero-to-zero alpha animation changes nothing visible and serves only
 * as a timer whose end triggers initSdkAndNavigate.
 */
package com.valvarel.ui.activity;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;

import cn.sharesdk.framework.ShareSDK;

import com.valvarel.R;
import com.valvarel.model.result.LaunchImageResult;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.DisplayUtil;
import com.valvarel.util.PriceFormatter;
import com.valvarel.util.base.EasyMap;
import com.valvarel.util.base.UserManager;
import com.valvarel.util.network.HostSet;
import com.valvarel.util.network.NetworkCallback;
import com.valvarel.util.network.RequestSender;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.File;
import java.net.URLEncoder;

public class LaunchActivity extends Activity implements NetworkCallback.UiUpdater {

    ImageView transparentView;
    ImageView launchView;

    /**
     * The cache file name comes from the stored picture URL through PriceFormatter.toFileName, the
     * same mapping updateUI uses to look up a cached image, so the two must stay in step. With no
     * stored URL, the bundled drawable is shown and the request goes out with empty params.
     */
    private void loadLaunchImage(){
        String url = UserManager.getPicUrl(this);
        EasyMap params = new EasyMap();
        if(!TextUtils.isEmpty(url)) {
            try {
                // The URL is encoded before it goes into params. If encoding throws, the parameter
                // is simply left out and the request still goes ahead.
                params.put("pic_url", URLEncoder.encode(url, "UTF-8"));
            }catch (Exception ex){}
            String fileDir = CacheUtil.cacheDir() + CacheUtil.IMAGE_CACHE_DIR;
            File file = new File(fileDir,PriceFormatter.toFileName(url));
            if(CacheUtil.exists(file)){
                ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(fileDir+PriceFormatter.toFileName(url)),launchView,DisplayUtil.DISPLAY_OPTIONS);
            }else{
                ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.DRAWABLE.wrap("2130837930"),launchView,DisplayUtil.DISPLAY_OPTIONS);
            }
        }else{
            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.DRAWABLE.wrap("2130837930"), launchView, DisplayUtil.DISPLAY_OPTIONS);
        }
        // This activity is passed as the callback, so the reply comes back through its updateUI.
        RequestSender.with(this).send(HostSet.INITPIC, LaunchImageResult.class,this,params);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        transparentView = (ImageView) findViewById(R.id.image_transparent);
        launchView = (ImageView) findViewById(R.id.image_launch);
        // Called only after both views are bound, because it writes into launchView.
        loadLaunchImage();
        // Animating alpha from 0 to 0 leaves the overlay unchanged; the 3000 ms duration is what
        // matters, acting as the splash delay.
        ObjectAnimator animator = ObjectAnimator.ofFloat(transparentView, "alpha", 0, 0);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(3000);
        animator.addListener(new AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // Runs once, when the three-second delay elapses.
                initSdkAndNavigate();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
        animator.start();
    }

    /**
     * 初始化sdk并进入下一界面
     */
    final void initSdkAndNavigate() {
        // 初始化友盟推送
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
        MobclickAgent.a(false);
        // 初始化sdk
        ShareSDK.initSDK(this);
        // Both timeouts are in milliseconds: 20000 is 20 seconds for connect and for read.
        ShareSDK.setConnTimeout(20000);
        ShareSDK.setReadTimeout(20000);
        //  判断是否引导过
        if (UserManager.isGuided(this)) {
            if (UserManager.getUser(this) != null) {// 已经登陆
                if (UserManager.getUser(this) != null) {
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            } else {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        } else {
            Intent intent = new Intent(this, GuideActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void updateUI(Object vo, int action, int state) {
        // Only a successful INITPIC reply (state 1) is handled. On failure, the image chosen in
        // loadLaunchImage stays on screen.
        if(action==HostSet.INITPIC.getCode()){
            if(state==1){
                final LaunchImageResult result = (LaunchImageResult) vo;
                String url = result.launchImage.image3;
                if(!TextUtils.isEmpty(url)) {
                    // Once image3 has loaded, the view shows the cached file named from
                    // launchImage.url if that file exists; otherwise the image3 string itself is
                    // wrapped with the file scheme.
                    ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(CacheUtil.exists(new File(CacheUtil.cacheDir() + CacheUtil.IMAGE_CACHE_DIR, PriceFormatter.toFileName(result.launchImage.url))) ? CacheUtil.cacheDir() + CacheUtil.IMAGE_CACHE_DIR + PriceFormatter.toFileName(result.launchImage.url) : result.launchImage.image3), launchView, DisplayUtil.DISPLAY_OPTIONS);
                        }

                        // Cancellation leaves the current image unchanged.
                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
                }
            }
        }
    }
}
