/*
 * Lets the user crop a local picture into a square JPEG and returns the saved file's path to the
 * caller. onCreate reads the source path from the intent, or from saved state after recreation,
 * and starts CropLoadTask. That task decodes the file in the background and shows it in
 * previewImage, scaled so that it covers the viewfinder's crop rectangle. When OK is pressed, the
 * preview's current matrix is used to redraw the visible crop region into an outputSize by
 * outputSize bitmap, which is written to outputFile. outputFile and sourceBitmap are both set by
 * the load task, so OK without them just finishes with no result.
 */
package com.valvarel.ui.common;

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
import com.valvarel.util.BitmapUtils;
import com.valvarel.util.ViewUtils;
import com.valvarel.util.FileUtils;
import com.valvarel.view.PicCropViewFinder;
import com.valvarel.view.SplitTouchImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class PicCropActivity extends Activity implements View.OnClickListener{


	private String portraitPath;
	
	private View previewRoot;
	
	private SplitTouchImageView previewImage;
	
	private TextView okButton, cancelButton;
	
	private PicCropViewFinder cropViewFinder;
	
	private File outputFile;

    private CropLoadTask loadTask;
    
    private Bitmap sourceBitmap;
    
    /**
     * cropHeight is kept in saved state so the viewfinder keeps its height after recreation.
     * outputSize is the square edge, in pixels, of the saved picture; it defaults to 640 unless
     * the "size" extra says otherwise.
     */
    private int cropHeight = 0, outputSize = 640;

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnCancel) {
			finish();
		} else if (v.getId() == R.id.btnOk) {
            // Both values exist only after CropLoadTask has finished. Before that, OK behaves like
            // cancel.
            if (outputFile != null && sourceBitmap != null) {
    			saveCroppedImage();
    			sendResultAndFinish();
            } else {
            	finish();
            }
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pic_crop);
		outputSize = getIntent().getIntExtra("size", 640);
		previewRoot = findViewById(R.id.lyPortraitPreRoot);
		previewImage =  (SplitTouchImageView) findViewById(R.id.ivPortraitPreview);
		cancelButton = (TextView) findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(this);
		okButton = (TextView) findViewById(R.id.btnOk);
		okButton.setOnClickListener(this);
		cropViewFinder = (PicCropViewFinder) findViewById(R.id.vCropRect);
		previewImage.setDoubleClickDisable(true);
        // Runs before every frame, so the preview's center region always follows the viewfinder's
        // current crop rectangle. Returning true lets the draw go ahead.
        cropViewFinder.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
			@Override
			public boolean onPreDraw() {
				previewImage.setCenterRegion(cropViewFinder.getCropRect());
				return true;
			}
        });
        
		if (savedInstanceState == null) {
			portraitPath = getIntent().getStringExtra("portrait_path");
			
			cropHeight = ViewUtils.getActivityScreenHeight(this);
			cropViewFinder.setCropHeight(cropHeight);
			
			previewRoot.setVisibility(View.VISIBLE);
		} else {
			portraitPath = savedInstanceState.getString("portrait_path");
			// Falls back to the current screen height if the saved bundle has no crop height.
			cropHeight = savedInstanceState.getInt("crop_height", ViewUtils.getActivityScreenHeight(this));
			cropViewFinder.setCropHeight(cropHeight);
			
			previewRoot.setVisibility(View.VISIBLE);
		}
		// With an empty path nothing loads, so sourceBitmap stays null and OK only closes the
		// screen.
		if (!TextUtils.isEmpty(portraitPath)) {
            loadTask = new CropLoadTask();
            loadTask.execute(portraitPath);
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loadTask != null) {
			// cancel(false) does not interrupt a decode in progress. It only stops onPostExecute
			// from running, so a late result is never pushed into views that have been torn down.
			loadTask.cancel(false);
			loadTask = null;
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
		outState.putString("portrait_path", portraitPath);
		outState.putInt("crop_height", cropHeight);
	}
	/**
	 * Runs decodeImage on a worker thread and applyDecodedBitmap on the UI thread.
	 */
	private class CropLoadTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        }
        
        protected Bitmap decodeImage(Object... arg0) {
			String filePath = (String) arg0[0];
			Bitmap outputBitmap = null;
			String fileName = FileUtils.getFileNameWithoutExtension(filePath);
			String savePath = FileUtils.getExternalStoragePath()
					+ FileUtils.portraitDirectory + fileName;
			FileUtils.prepareFileForWrite(savePath);
			// outputFile is derived from the source file's name without its extension, placed
			// under the portrait directory on external storage.
			outputFile = new File(savePath);
			
			// retry with a larger sample size when decoding runs out of memory
			for (int i=0; i<3; i++) {
				// Gives extra factors of 1, 2 and 4. Each retry halves both dimensions again on
				// top of the screen-based sample size. If all three attempts run out of memory,
				// null is returned.
				int samplingFactor = (int) Math.pow(2, i);
				try {
					outputBitmap = decodeScaledBitmap(getApplication(), filePath, samplingFactor);
				} catch (OutOfMemoryError e) {
					continue;
				}
				// A null result that did not come from running out of memory also ends the loop.
				break;
	        }
			return outputBitmap;
        }
        
        protected void applyDecodedBitmap(Bitmap bitmap) {
        	super.onPostExecute(bitmap);
        	if (bitmap == null || bitmap.isRecycled()) {
        		return;
        	}
        	previewImage.setImageBitmap(bitmap);
            fitImageToCrop(bitmap);
            // sourceBitmap is assigned only after a valid bitmap is shown. That is what enables
            // saving in onClick.
            sourceBitmap = bitmap;
        }
        
        @Override
        protected Object doInBackground(Object[] arg0) {
                return decodeImage(arg0);
        }
        
        @Override
        protected void onPostExecute(Object aArg) {
               applyDecodedBitmap((Bitmap) aArg);
        }
        
        @Override
        protected void onCancelled() {
        	super.onCancelled();
        	loadTask = null;
        }

	}
	
	/**
	 * 将裁剪后的图片保存
	 */
	private void saveCroppedImage() {
		final RectF cropRect = cropViewFinder.getCropRect();
        // Create the cropped bitmap
        final Bitmap croppedImage = Bitmap.createBitmap(outputSize, outputSize,
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(croppedImage);
        final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        paint.setColor(Color.WHITE);
        // Maps crop-rectangle units onto the output square. For example, a 480-wide crop with
        // outputSize 640 is scaled by 640/480 ≈ 1.33.
        canvas.scale(outputSize/cropRect.width(), outputSize/cropRect.height());
        // Fills the crop area white first, so any part of the crop not covered by the image comes
        // out white in the JPEG.
        canvas.drawRect(new RectF(0, 0, cropRect.width(), cropRect.height()), paint);
        // On devices whose manufacturer is samsung, the bitmap is drawn directly through the
        // matrix. Everywhere else it is painted through a BitmapShader.
        if (isNonSamsungDevice()) {
            drawShaderCrop(canvas, cropRect, paint);
        } else {
            drawBitmapCrop(canvas, cropRect, paint);
        }
        try {
        	//质量稍微控制一下大小
			croppedImage.compress(Bitmap.CompressFormat.JPEG, 60, new FileOutputStream(outputFile, false));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 向结果回传裁剪结果
	 */
	private void sendResultAndFinish() {
		final Intent intent = new Intent();
        intent.putExtra("result pic", outputFile.getAbsolutePath());
        setResult(RESULT_OK, intent);
        finish();
	}
	
	/**
	 * 根据图片初始缩放大小和屏幕大小，设置扩大区间
	 */
	private void fitImageToCrop(Bitmap bmp) {
		RectF cropRect = cropViewFinder.getCropRect();
		// Takes the larger of the two ratios so the image covers the crop rectangle in both
		// directions. Example: a 600×600 crop and a 1200×800 bitmap give max(0.5, 0.75) = 0.75, so
		// the bitmap is shown at 900×600. The allowed zoom runs from that scale up to 8 times it.
		float scale = Math.max(cropRect.width()/bmp.getWidth(), cropRect.height()/bmp.getHeight());
		previewImage.setMinScale(scale);
		previewImage.setMaxScale(scale * 8);
		Matrix m = new Matrix();
		m.postScale(scale, scale, 0, 0);
		// Centers vertically only when the scaled height fits inside the preview. For example, 600
		// in a 1000-high preview gives top = 200.
		int top = (int) (bmp.getHeight() * scale) > previewImage.getHeight() ? 0
				: (previewImage.getHeight() - (int) (bmp.getHeight() * scale))/2;
		// Centers horizontally only when the scaled width is at least the preview width, which
		// gives a negative offset. For example, 900 in a 720-wide preview gives left = -90.
		int left = (int) (bmp.getWidth() * scale) >= previewImage.getWidth()
				? (previewImage.getWidth() - (int) (bmp.getWidth() * scale))/2 : 0;
		m.postTranslate(left, top);
		previewImage.setImageMatrix(m);
	}
	
	private void drawShaderCrop(Canvas canvas, RectF cropRect, Paint paint) {
		Matrix shaderMatrix = new Matrix(previewImage.getCurMatrix());
        // The preview matrix maps bitmap pixels to view coordinates. Shifting by the crop's
        // top-left corner puts that corner at the canvas origin, so only the visible crop region
        // lands inside the output. CLAMP repeats edge pixels beyond the bitmap bounds.
        shaderMatrix.postTranslate(-cropRect.left, -cropRect.top);
        BitmapShader bs = new BitmapShader(sourceBitmap, Shader.TileMode.CLAMP,
            Shader.TileMode.CLAMP);
        bs.setLocalMatrix(shaderMatrix);
        paint.setShader(bs);
        canvas.drawRect(new RectF(0, 0, cropRect.width(), cropRect.height()),
                paint);
	}
	
	private void drawBitmapCrop(Canvas canvas, RectF cropRect, Paint paint) {
		Matrix shaderMatrix = new Matrix(previewImage.getCurMatrix());
		shaderMatrix.postTranslate(-cropRect.left, -cropRect.top);
        canvas.drawBitmap(sourceBitmap, shaderMatrix, paint);
	}
	
	   private boolean isNonSamsungDevice() {
	        // An empty manufacturer string counts as non-samsung. The comparison is done in lower
	        // case.
	        return TextUtils.isEmpty(Build.MANUFACTURER) || !Build.MANUFACTURER.toLowerCase()
	                .equals("samsung");
	    }
	   
		private Bitmap decodeScaledBitmap(Context context, String imagePath,
				int samplingFactor) {

			if (imagePath == null || imagePath.length() == 0) {
				return null;
			}
			Rect screenRect = new Rect();
			ViewUtils.getDisplayRect(context, screenRect);
			File file = new File(imagePath);
			Rect imageRect = new Rect();
			// Reads only the image dimensions, which are then used to choose a sample size suited
			// to the display size.
			BitmapUtils.loadImageBounds(file, 1, imageRect);
			int ratio = BitmapUtils.calculateInSampleSize(
					screenRect.width(), screenRect.height(), imageRect.width(),
					imageRect.height());
			BitmapFactory.Options option = new BitmapFactory.Options();
			// The screen-based ratio is multiplied by the retry factor passed in from decodeImage.
			option.inSampleSize = ratio * samplingFactor;
			Bitmap decodeBitmap = BitmapFactory.decodeFile(imagePath, option);
			int rotate = BitmapUtils.getExifRotation(imagePath);
			// Applies the EXIF orientation after decoding, so the preview and the crop both use
			// the upright image.
			if (rotate != 0) {
				decodeBitmap = BitmapUtils.rotateBitmap(decodeBitmap, rotate, true);
			}
			return decodeBitmap;
		}
}
