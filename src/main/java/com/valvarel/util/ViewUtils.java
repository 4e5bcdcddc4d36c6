package com.valvarel.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.valvarel.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ViewUtils {

    public static DisplayImageOptions defaultOptions;
    public static DisplayImageOptions roundedOptions;
    public static DisplayImageOptions exactlyScaleOptions;

    static {
        defaultOptions = new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent)
                .showImageForEmptyUri(android.R.color.transparent).showImageOnFail(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(100)).build();

        roundedOptions = new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent)
                .showImageForEmptyUri(android.R.color.transparent).showImageOnFail(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(10)).build();

        exactlyScaleOptions = new DisplayImageOptions.Builder().showImageOnLoading(android.R.color.transparent)
                .showImageForEmptyUri(android.R.color.transparent).showImageOnFail(android.R.color.transparent).cacheInMemory(true).cacheOnDisk(true)
                .considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).build();
    }


    public static int  getActivityScreenWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        Display d = activity.getWindowManager().getDefaultDisplay();
        d.getMetrics(dm);
        return d.getWidth();
    }

    public static int getActivityScreenHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        Display d = activity.getWindowManager().getDefaultDisplay();
        d.getMetrics(dm);
        return d.getHeight();
    }

    public static int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    public static int pxToDp(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    public static int pxToSp(Context context, float pxValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (pxValue / fontScale + 0.5f);
    }

    public static int getScreenWidth(Application application) {
        WindowManager wm = (WindowManager) application.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static Dialog createLoadingDialog(int id, Activity activity, boolean cancelable) {
        if (id == -1)
            id = R.string.loading;
        Dialog dialog = new Dialog(activity, R.style.TransparentDialog);
        View view = createToastView(id, activity);
        dialog.setContentView(view);
        dialog.setCancelable(cancelable);
        return dialog;
    }

    public static View createToastView(int id, Context context) {
        LayoutInflater inf = LayoutInflater.from(context);
        View view = inf.inflate(R.layout.toast_progress_text, null);
        return view;
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        return new Point(screenWidth, screenHeight);
    }

    public static void getDisplayRect(Context context, Rect rect) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        rect.set(0, 0, display.getWidth(), display.getHeight());
    }

    public static void hideKeyboard(Context context, EditText editText) {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void setImageFitWidth(Context context, ImageView imageView, Bitmap bitmap) {
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        int w, h;
        h = bitmap.getHeight();
        w = bitmap.getWidth();
        layoutParams.width = ViewUtils.getScreenSize(context).x - ViewUtils.dpToPx(context, 20);
        layoutParams.height = h * layoutParams.width / w;
        imageView.setLayoutParams(layoutParams);
        imageView.setImageBitmap(bitmap);
    }

    public static void displayImage(String imageUrl, ImageView imageView) {
        displayImageWithOptions(imageUrl, imageView, defaultOptions);
    }

    public static void displayImageWithOptions(String imageUrl, ImageView imageView, DisplayImageOptions options) {
        Object item_key = imageView.getTag(R.id.image_tag_id);

        if (!TextUtils.isEmpty(imageUrl) && (item_key == null || !imageUrl.equalsIgnoreCase(item_key.toString()))) {
            ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
            imageView.setTag(R.id.image_tag_id, imageUrl);
        } else if (TextUtils.isEmpty(imageUrl)) {
            ImageLoader.getInstance().displayImage(imageUrl, imageView, options);
            imageView.setTag(R.id.image_tag_id, null);
        }
    }


    public static void showKeyboard(final Context context, final EditText editText) {
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 500);

    }
}
