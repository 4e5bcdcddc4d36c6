/*
 * Pairs a bitmap with a rotation in degrees and derives its on-screen size and a drawing Matrix.
 * recycle frees the pixels, after which the sizes read 0.
 */
package com.valvarel.util.crop;

import android.graphics.Bitmap;
import android.graphics.Matrix;

class RotatedBitmap {
	
	private Bitmap bitmap;
	private int rotation;
	
	public RotatedBitmap(Bitmap bitmap,int rotation){
		this.bitmap = bitmap;
		// Reduces the angle modulo 360, so 450 becomes 90. A negative angle keeps its sign, so -90
		// stays -90.
		this.rotation = rotation % 360;
	}

	public int getRotation() {
		return rotation;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	/**
	 * @param bitmap the bitmap to set
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * @return the bitmap
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public Matrix createMatrix(){
		Matrix matrix = new Matrix();
		if(bitmap == null || rotation == 0) return matrix;
		// Centre to origin, rotate, then move to the centre of the display box. For 400x300 at 90
		// degrees this translates by (-200,-150), rotates, and translates by (150,200), so the
		// image fills a 300x400 box.
		matrix.preTranslate(-(bitmap.getWidth() / 2), -(bitmap.getHeight() / 2));
        matrix.postRotate(rotation);
        matrix.postTranslate(getDisplayWidth() / 2, getDisplayHeight()/2);
        return matrix;
	}
	
	public boolean isSideways() {
        // 90 and 270 give quotients 1 and 3, so they count as sideways. 180 gives 2 and angles
        // under 90 give 0, so they do not.
        return rotation / 90 % 2 != 0;
    }
	
	public int getDisplayHeight() {
        if(bitmap == null) return 0;
        if (isSideways()) {
            return bitmap.getWidth();
        }
        return bitmap.getHeight();
    }
	
	public int getDisplayWidth() {
		if(bitmap == null) return 0;
        if (isSideways()) {
            return bitmap.getHeight();
        }
        return bitmap.getWidth();
    }
	
	public void recycle(){
		if(bitmap!=null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
	
}
