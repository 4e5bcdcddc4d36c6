package com.valvarel.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.valvarel.R;
import com.valvarel.util.BitmapUtil;
import com.valvarel.util.CacheUtil;
import com.valvarel.util.DisplayUtil;
import com.valvarel.view.PicCropViewFinder;
import com.valvarel.view.SplitTouchImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * 图片裁剪页
 */
public class PicCropActivity extends Activity implements View.OnClickListener {
    PicCropViewFinder cropRectView;//裁剪区域
    SplitTouchImageView previewImage;//图片区域

    private TextView cancelButton;//取消按钮
    private TextView okButton;//OK按钮
    private CropBitmapTask cropTask;//裁剪图片异步任务
    private Bitmap sourceBitmap;//待裁剪图片对象
    private File outputFile;//输出文件对象
    private View portraitRoot;
    private int cropHeight = 0;//裁剪区域高度
    private String portraitPath;//图片路径
    private int outputSize = 640;//输出图片大小(宽高相等)

    /**
     * 进行图片缩放
     * @param context    上下文对象
     * @param srcPath    图片路径
     * @param sampleSize 缩放率
     * @return 缩放后的图片
     */
    private Bitmap loadScaledBitmap(Context context, String srcPath, int sampleSize) {
        Bitmap src = null;
        if (srcPath != null && srcPath.length() != 0) {
            Rect screenSize = new Rect();
            DisplayUtil.getScreenRect(context, screenSize);
            File file = new File(srcPath);
            Rect sourceSize = new Rect();
            BitmapUtil.decodeBounds(file, 1, sourceSize);
            int computeSampleSize = BitmapUtil.calculateSampleSize(screenSize.width(), screenSize.height(), sourceSize.width(), sourceSize.height());
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize * computeSampleSize;
            src = BitmapFactory.decodeFile(srcPath, options);
            int rotateDegrees = BitmapUtil.readRotationDegrees(srcPath);
            if (rotateDegrees != 0) {
                src = BitmapUtil.rotateBitmap(src, rotateDegrees, true);
            }
        }
        return src;
    }

    /**
     * 返回输出文件路径
     */
    private void returnCroppedPath() {
        Intent intent = new Intent();
        intent.putExtra("result pic", outputFile.getAbsolutePath());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * 获取合适大小的图片显示在预览窗中
     *
     * @param tempBitmap 原始图片对象
     */
    private void fitImageToCropRect(Bitmap tempBitmap) {
        RectF cropRect = cropRectView.getCropRect();
        float fitScale = Math.max(cropRect.width() / tempBitmap.getWidth(), cropRect.height() / tempBitmap.getHeight());
        previewImage.setMinScale(fitScale);
        previewImage.setMaxScale(8 * fitScale);
        Matrix matrix = new Matrix();
        matrix.postScale(fitScale, fitScale, 0, 0);
        int scaledImageHeight = (int) (fitScale * tempBitmap.getHeight());
        int top = scaledImageHeight > previewImage.getHeight() ? 0 : (previewImage.getHeight() - scaledImageHeight) / 2;
        int scaledImageWidth = (int) (fitScale * tempBitmap.getWidth());
        int left = scaledImageWidth >= previewImage.getWidth() ? (previewImage.getWidth() - scaledImageWidth) / 2 : 0;
        matrix.postTranslate(left, top);
        previewImage.setImageMatrix(matrix);
    }

    /**
     * 根据用户确定范围后的图片尺寸，用BitmapShader绘制裁剪区域
     *
     * @param canvas
     * @param cropRect
     * @param paint
     */
    private void drawBitmapShader(Canvas canvas, RectF cropRect, Paint paint) {
        // 1.创建矩阵变换
        Matrix matrix = new Matrix(previewImage.getCurMatrix());
        matrix.postTranslate(-cropRect.left, -cropRect.top);

        // 2.根据原始的bitmap创建填充BitmapShader
        BitmapShader bs = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        // 3.设置图像填充的矩阵变换
        bs.setLocalMatrix(matrix);
        paint.setShader(bs);

        // 4.画裁剪区域大小的矩形
        RectF rectf = new RectF(0, 0, cropRect.width(), cropRect.height());
        canvas.drawRect(rectf, paint);
    }

    /**
     * 保存裁剪的图片
     */
    private void saveCroppedImage() {
        // 1.获取cropRectView中的区域Rect大小
        RectF cropRect = cropRectView.getCropRect();

        // 2.创建一个指定宽和高的画布bitmap
        Bitmap resultBit = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);

        // 3.创建一个画笔，并设置样式
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.WHITE);

        // 4.在输出bitmap上创建canvas画布，并缩放到裁剪区域
        Canvas canvas = new Canvas(resultBit);
        canvas.scale(outputSize / cropRect.width(), outputSize / cropRect.height());
        RectF rectf = new RectF(0, 0, cropRect.width(), cropRect.height());
        canvas.drawRect(rectf, paint);
        boolean shader = this.useShaderDraw();
        if (shader) {
            drawBitmapShader(canvas, cropRect, paint);
        } else {
            drawBitmapMatrix(canvas, cropRect, paint);
        }
        try {
            resultBit.compress(Bitmap.CompressFormat.JPEG, 60, new FileOutputStream(outputFile, false));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据用户确定范围后的图片尺寸，用矩阵变换绘制裁剪区域
     *
     * @param canvas
     * @param cropRect
     * @param paint
     */
    private void drawBitmapMatrix(Canvas canvas, RectF cropRect, Paint paint) {
        Matrix matrix = new Matrix(previewImage.getCurMatrix());
        matrix.postTranslate(-cropRect.left, -cropRect.top);
        canvas.drawBitmap(sourceBitmap, matrix, paint);
    }

    /**
     * 判断手机品牌是否为三星，决定使用哪种方式绘制图片
     */
    private boolean useShaderDraw() {
        return TextUtils.isEmpty(Build.MANUFACTURER) || !(Build.MANUFACTURER.toLowerCase().equals("samsung"));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btnCancel) {
            finish();
        } else if (id == R.id.btnOk) {
            if ((this.outputFile != null) && (sourceBitmap != null)) {
                saveCroppedImage();
                returnCroppedPath();
            } else {
                finish();
            }
        }
    }

    //区域初始化方法
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_crop);
        // 初始化输出文件的边长大小
        outputSize = getIntent().getIntExtra("size", 640);//输出的图片的规格

        // 初始化各个控件
        portraitRoot = findViewById(R.id.lyPortraitPreRoot);
        previewImage = (SplitTouchImageView) findViewById(R.id.ivPortraitPreview);
        cancelButton = (TextView) findViewById(R.id.btnCancel);
        cancelButton.setOnClickListener(this);
        okButton = (TextView) findViewById(R.id.btnOk);
        okButton.setOnClickListener(this);
        cropRectView = (PicCropViewFinder) findViewById(R.id.vCropRect);
        // 关闭预览图片的双击事件
        previewImage.setDoubleClickDisable(true);
        ViewTreeObserver treeObserver = cropRectView.getViewTreeObserver();
        treeObserver.addOnPreDrawListener(new CropViewPreDrawListener(this));

        if (savedInstanceState == null) {
            this.portraitPath = getIntent().getStringExtra("portrait_path");// 获取需要裁剪的图片路径
            cropHeight = DisplayUtil.getCropHeight(this);// 获取裁剪框的高度
            cropRectView.setCropHeight(cropHeight);
            this.portraitRoot.setVisibility(View.VISIBLE);// 设置Root view可见
        }
        if (!TextUtils.isEmpty(this.portraitPath)) {
            cropTask = new CropBitmapTask();
            cropTask.execute(portraitPath);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cropTask != null) {
            cropTask.cancel(false);
            cropTask = null;
        }
        previewImage.setImageBitmap(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //裁剪图片
    private class CropBitmapTask extends AsyncTask<Object, Integer, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap decodeInBackground(Object... params) {
            String srcPath = (String) params[0];
            String cacheDir = CacheUtil.getRootDir() + CacheUtil.IMAGE_DIR;
            String fileName = CacheUtil.getFileName(srcPath);
            String targetPath = cacheDir + fileName;
            CacheUtil.createFile(targetPath);
            outputFile = new File(targetPath);
            for (int i = 0; i < 3; i++) {
                Bitmap bitmap = null;
                int scale = (int) Math.pow(2, i);// 图片缩小倍数
                try {
                    bitmap = loadScaledBitmap(getApplication(), srcPath, scale);
                } catch (OutOfMemoryError oom) {
                    continue;
                }
                return bitmap;
            }
            return null;
        }

        protected void applyBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if ((bitmap == null) || (bitmap.isRecycled())) {
                return;
            }
            PicCropActivity.this.previewImage.setImageBitmap(bitmap);
            fitImageToCropRect(bitmap);
            sourceBitmap = bitmap;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            cropTask = null;
        }

        @Override
        protected Bitmap doInBackground(Object[] params) {
            return decodeInBackground(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            applyBitmap(result);
        }

    }
}
