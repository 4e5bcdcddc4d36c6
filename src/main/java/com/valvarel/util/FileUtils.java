/*
 * Gathers static file helpers for two places: paths under the external storage root, and the app's
 * private files directory. Writers first call prepareFileForWrite so parent directories exist and
 * any old file is gone, and streams are closed through closeQuietly in finally blocks. Objects are
 * cached with Java serialization in two ways. writeObjectToFile and readObjectFromPath take full
 * paths and let errors reach the caller. writeObjectToPrivateFile and readObjectFromFile take a
 * bare name, swallow errors, and read back null.
 */
package com.valvarel.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 文件读写:外部存储目录、图片保存、对象缓存(.cache 文件)
 */
public class FileUtils {

    /** 启动图目录,拼在 getExternalStoragePath() 之后 */
    public static String launchDirectory = "/.com.first/launch/";

    /** 裁剪后的头像目录,拼在 getExternalStoragePath() 之后 */
    public static String portraitDirectory = "/.com.first/portrait/";

    /** 拍照目录(完整路径) */
    public static String cameraDirectory = getExternalStoragePath() + "/.com.first/camera/";

    public static String getExternalStoragePath() {
        // Returns a path with no trailing slash, which is why launchDirectory and
        // portraitDirectory begin with one.
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isFileExisting(File file) {
        return file != null && file.exists();
    }

    /**
     * 删除文件,文件存在却删不掉时抛出异常
     */
    public static void deleteFileOrThrow(File file) {
        // A missing file counts as deleted; only an existing file that stays in place throws.
        if (file.exists() && !file.delete()) {
            throw new IllegalStateException("cannot delete " + file.getAbsolutePath());
        }
    }

    /**
     * 把图片存为 dir/name,返回文件路径,失败时返回 null
     */
    public static String saveBitmap(String dir, String name, Bitmap bitmap) {
        File file = new File(dir, name);
        // Creates dir if needed and removes any old file of the same name before writing.
        prepareFileForWrite(file.getAbsolutePath());
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    public static String getFileNameWithoutExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names such as ".nomedia" whole; "/a/b/x.tar.gz" gives "x.tar", since only
        // the last extension is removed.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * 建好父目录并删掉已有的同名文件
     */
    public static void prepareFileForWrite(String path) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (file.exists()) {
            file.delete();
        }
    }

    public static InputStream toBufferedInputStream(InputStream is) {
        // A stream that is already buffered is returned as is, not wrapped a second time.
        return is instanceof BufferedInputStream ? is : new BufferedInputStream(is);
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                // Close errors are dropped, so a failing close in a finally block cannot replace
                // an exception already in flight.
                closeable.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * 相册或相机返回的 Uri 对应的文件路径,查不到时返回 null
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // file Uris already carry the path, so no query is made.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            // Other Uris are looked up in the DATA column. A missing row, a missing column, or a
            // failed query all end in the null at the bottom.
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static String getPictureFilePath(Context context, Uri uri) {
        return getFilePath(context, uri);
    }

    /**
     * 读 assets 下的文本文件,失败时返回 null
     */
    public static String readAssetAsString(Context context, String name) {
        InputStream is = null;
        try {
            is = context.getAssets().open(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
            // character split across two reads still decodes correctly.
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * 把可序列化对象写到 path
     */
    public static void writeObjectToFile(Object object, String path) throws IOException {
        prepareFileForWrite(path);
        // If opening the stream fails, the IOException reaches the caller and there is nothing to
        // close yet.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path));
        try {
            out.writeObject(object);
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * 读 path 里的对象,文件不存在时返回 null
     */
    public static Object readObjectFromPath(String path) throws IOException, ClassNotFoundException {
        File file = new File(path);
        if (!file.exists()) {
            // A missing file gives null. A file that exists but cannot be read throws to the
            // caller.
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(toBufferedInputStream(new FileInputStream(file)));
        try {
            return in.readObject();
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * 把对象写到应用私有目录下的 name 文件
     */
    public static void writeObjectToPrivateFile(Context context, String name, Object object) {
        ObjectOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any earlier file of that name. A failure is only printed, and
            // the caller is not told.
            out = new ObjectOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE));
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * 读应用私有目录下 name 文件里的对象,没有或读不出时返回 null
     */
    public static Object readObjectFromFile(Context context, String name) {
        // getFileStreamPath points at the same private directory that openFileInput reads from.
        if (!context.getFileStreamPath(name).exists()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(toBufferedInputStream(context.openFileInput(name)));
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
        }
    }
}
