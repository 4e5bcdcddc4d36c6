/*
 * Wraps a source and destination Uri and starts PicCropActivity for them from a fragment, so the
 * result reaches that fragment's onActivityResult under REQUEST_CROP, where getOutput turns the
 * returned path into a file Uri.
 */
package com.valvarel.util.crop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.valvarel.ui.common.PicCropActivity;

import java.io.File;

/**
 * 裁剪图片:打开 PicCropActivity 裁剪 source,结果在 onActivityResult(REQUEST_CROP) 中用 getOutput 取得
 */
public class Crop {

    public static final int REQUEST_CROP = 6709;

    private Uri source;
    private Uri destination;

    private Crop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static Crop of(Uri source, Uri destination) {
        return new Crop(source, destination);
    }

    /**
     * Nothing is set up here; build returns the same instance so calls can chain from of.
     */
    public Crop build() {
        return this;
    }

    public void start(Context context, Fragment fragment) {
        // The source is sent as a plain path, so its getPath must name the file; the destination
        // goes under the standard output extra.
        Intent intent = new Intent(context, PicCropActivity.class)
                .putExtra("portrait_path", source.getPath())
                .putExtra(MediaStore.EXTRA_OUTPUT, destination);
        fragment.startActivityForResult(intent, REQUEST_CROP);
    }

    /**
     * 裁剪后的图片
     */
    public static Uri getOutput(Intent result) {
        return Uri.fromFile(new File(result.getStringExtra("result pic")));
    }
}
