/*
 * Android bitmap helpers that work independently of one another: they decode image files with
 * sampling, read image bounds and EXIF rotation, rotate, crop and scale bitmaps, draw a one-letter
 * icon, and write bitmaps out as JPEG to a file or a byte array. No state is shared between
 * methods. loadImageBounds and readImageBounds route their streams through FileUtils, and several
 * failure paths return null, 0 or false instead of throwing.
 */
package com.valvarel.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /**
     * Divides desired by real size with integer division, trying both the straight and the swapped
     * orientation and taking the smaller of the two maxima. For real 100x200 and desired 400x800,
     * n1 = max(4, 4) = 4 and n2 = max(8, 2) = 8, so 4 is returned; a ratio where the desired size
     * is smaller contributes 0. A zero real dimension returns 1 before any division by zero.
     */
    public static int calculateInSampleSize(int _realWidth, int _realHeight, int _desWidth, int _desHeight) {
        if (_realHeight == 0 || _realWidth == 0) {
            return 1;
        }
        int n1 = (int) Math.max(_desWidth / _realWidth, _desHeight / _realHeight);
        int n2 = (int) Math.max(_desHeight / _realWidth, _desWidth / _realHeight);
        return Math.min(n1, n2);
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float rotate, boolean releaseOri) {
        try {

            Matrix mtx = new Matrix();
            mtx.reset();
            // The four corners of the source, as x,y pairs, are rotated about its centre so their
            // extent gives the size of the rotated image.
            float[] points = new float[]{0, 0, bitmap.getWidth(), bitmap.getHeight(), 0, bitmap.getHeight(),
                    bitmap.getWidth(), 0};
            if (rotate != 0) {
                mtx.postRotate(rotate, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
            }
            mtx.mapPoints(points);
            float maxX = Math.max(points[0], Math.max(points[2], Math.max(points[4], points[6])));
            float maxY = Math.max(points[1], Math.max(points[3], Math.max(points[5], points[7])));
            float minX = Math.min(points[0], Math.min(points[2], Math.min(points[4], points[6])));
            float minY = Math.min(points[1], Math.min(points[3], Math.min(points[5], points[7])));

            // For a 100x50 bitmap turned 90 degrees this bounding box is 50x100.
            int w = (int) (maxX - minX);
            int h = (int) (maxY - minY);
            mtx.reset();
            // The translation moves the source centre onto the centre of the new canvas, and the
            // rotation then turns it about that centre; for 100x50 at 90 degrees the shift is
            // (-25, 25), putting (50, 25) on (25, 50).
            mtx.setTranslate(-(bitmap.getWidth() - w) / 2, -(bitmap.getHeight() - h) / 2);
            mtx.postRotate(rotate, w / 2, h / 2);
            Bitmap dest = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dest);
            canvas.drawBitmap(bitmap, mtx, new Paint());
            // The source is recycled only after drawing succeeds; an exception, including one from
            // a null bitmap, skips this and returns null.
            if (releaseOri) {
                bitmap.recycle();
                System.gc();
            }
            return dest;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Draws the first character of letter, white and bold, centred on a filled 120x120 square;
     * letter must be non-empty, since substring(0, 1) throws otherwise.
     */
    public static Bitmap createLetterIcon(String letter) {
        Bitmap w = Bitmap.createBitmap(120, 120, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(w);
        c.drawColor(Color.rgb(217, 68, 16));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
        p.setTextSize(55);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setColor(Color.WHITE);
        p.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics f = p.getFontMetrics();
        // Baseline that centres the font's top-to-bottom box vertically: the box's lower edge sits
        // half the spare height above the bottom, and f.bottom is subtracted to reach the
        // baseline.
        float dis = (120 - (120 - (f.bottom - f.top)) / 2 - f.bottom);
        float begin = 60;
        c.drawText(letter.substring(0, 1), begin, dis, p);
        c.save();
        c.restore();
        return w;
    }

    @SuppressLint("NewApi") 
    public static Bitmap decodeSampledBitmap(String photoPath, float dpWidth, float dpHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bm = null;
        // The first pass reads only the image size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(photoPath, options);
        options.inJustDecodeBounds = false;
        int inSize = 1;
        // Only the longer side is compared with its target, and the truncated ratio becomes the
        // sample size; a 4000x3000 image with dpWidth 1000 uses 4. Square images, or ones already
        // within bounds, keep 1.
        if (options.outWidth > options.outHeight && options.outWidth > dpWidth) {
            inSize = (int) (options.outWidth / dpWidth);
        } else if (options.outWidth < options.outHeight && options.outHeight > dpHeight) {
            inSize = (int) (options.outHeight / dpHeight);
        }
        options.inSampleSize = (inSize <= 0) ? 1 : inSize;
        // RGB_565 uses two bytes per pixel instead of four and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inDither = false;
        // The second pass decodes the pixels and returns null if the file cannot be decoded.
        bm = BitmapFactory.decodeFile(photoPath, options);
        return bm;

    }

    /**
     * Errors are printed and not reported to the caller; flush and close each run in their own
     * try, so a failed flush still leads to a close attempt.
     */
    public static void saveBitmap(Bitmap b, File strFileName) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(strFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        }
        // Quality 100 JPEG. If the file could not be opened, the method has already returned.
        b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        try {
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when FileUtils reports no such file or the stream cannot be opened; otherwise
     * readImageBounds does the work.
     */
    public static boolean loadImageBounds(final File file, final int inSampleSize, final
    Rect imageBounds) {
        try {
            if (FileUtils.isFileExisting(file)) {
                return readImageBounds(FileUtils.toBufferedInputStream(new FileInputStream(file)), inSampleSize, imageBounds);
            }
            return false;
        } catch (FileNotFoundException e) {
            return false;
        }
    }

    /**
     * Decodes only the header, hands the stream to FileUtils.closeQuietly whatever the outcome,
     * and writes imageBounds only when both dimensions came out positive; on false the Rect is
     * left as it was.
     */
    public static boolean readImageBounds(InputStream is, final int inSampleSize, final Rect imageBounds) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        is = FileUtils.toBufferedInputStream(is);
        opts.inJustDecodeBounds = true;
        // Sample sizes of 1 or less leave the default in place.
        if (inSampleSize > 1) {
            opts.inSampleSize = inSampleSize;
        }
        BitmapFactory.decodeStream(is, null, opts);
        FileUtils.closeQuietly(is);
        if (opts.outWidth > 0 && opts.outHeight > 0) {
            imageBounds.set(0, 0, opts.outWidth, opts.outHeight);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Compresses at quality 80 into memory and returns the encoded bytes.
     */
    public static byte[] toJpegBytes(Bitmap image) {
        ByteArrayOutputStream outstr = new ByteArrayOutputStream();
        Bitmap.CompressFormat formatter = Bitmap.CompressFormat.JPEG;
        image.compress(formatter, 80, outstr);
        return outstr.toByteArray();
    }

    /**
     * Turns the EXIF orientation tag into degrees; an empty path, an unreadable file, a missing
     * tag or any other orientation value, such as a mirrored one, yields 0.
     */
    public static int getExifRotation(String localPath) {
        if (TextUtils.isEmpty(localPath)) {
            return 0;
        }
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(localPath);
        } catch (IOException e) {
        }
        if (exif != null) {
            int rotationFlag = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, -1);
            if (rotationFlag == -1) {
                return 0;
            }
            switch (rotationFlag) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
            }
        }
        return 0;
    }

    /**
     * 创建图片缩略图
     *
     * @param bitmapOriginal 图片对应的bitmap
     * @return 缩略图的bitmap对象
     */
    public static Bitmap createThumbnail(Bitmap bitmapOriginal) {
        // Returns a square thumbnail: a centred square crop of the shorter side, scaled to 100x100
        // when that side exceeds 100; null, recycled or failing input gives null.
        Bitmap result = null;
        if (bitmapOriginal == null || bitmapOriginal.isRecycled()) {
            return result;
        }
        int height = bitmapOriginal.getHeight();
        int width = bitmapOriginal.getWidth();
        if (height == -1 || width == -1) {
            return result;
        }
        // Small images come back as the same object, not a copy, so recycling the result recycles
        // the input.
        if (height <= 100 && width <= 100) {
            return bitmapOriginal;
        }
        try {
            if (height > width) {
                // Starts the crop one row above the exact centre offset and clamps at 0; width 200
                // and height 500 give 250 - 101 = 149, while height 201 gives -1, which becomes 0.
                int midY = height / 2 - (width / 2 + 1);
                if (midY < 0) {
                    midY = 0;
                }
                result = Bitmap.createBitmap(bitmapOriginal, 0, midY, width, width);
                // Crops no wider than 100 are returned unscaled, so an 80x300 image gives an 80x80
                // thumbnail; larger crops are scaled without filtering and the intermediate crop
                // is recycled.
                if (result != null && !result.isRecycled() && width > 100) {
                    Bitmap bitmap = Bitmap.createScaledBitmap(result, 100, 100, false);
                    result.recycle();
                    result = bitmap;
                }
            } else if (height < width) {
                // Same centring as the portrait case, along the x axis.
                int midX = width / 2 - (height / 2 + 1);
                if (midX < 0) {
                    midX = 0;
                }
                result = Bitmap.createBitmap(bitmapOriginal, midX, 0, height, height);
                if (result != null && !result.isRecycled() && height > 100) {
                    Bitmap bitmap = Bitmap.createScaledBitmap(result, 100, 100, false);
                    result.recycle();
                    result = bitmap;
                }
            } else {
                if (height > 100) {
                    result = Bitmap.createScaledBitmap(bitmapOriginal, 100, 100, false);
                }
            }
        } catch (OutOfMemoryError oom) {
            // Out-of-memory and any other exception during cropping or scaling return null.
            return null;
        } catch (Exception e) {
            return null;
        }
        if (result != null && !result.isRecycled()) {
            return result;
        }
        return null;
    }

}
