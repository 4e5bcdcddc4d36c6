// Stand-in for the EaseMob 2.x chat SDK (com.easemob), which no package registry serves.
// Only the members the app calls; see stubs/sdk/com/easemob/chat/EMChatManager.java.
package com.easemob.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Folders for chat pictures and voice clips. EMChat.init roots them in the app's external files
 * folder (its internal files folder when there is none); before that, in a "chat" folder on
 * external storage.
 */
public class PathUtil {
    private static final PathUtil instance = new PathUtil();
    private File root;

    private PathUtil() {
    }

    public static PathUtil getInstance() {
        return instance;
    }

    public synchronized void initDirs(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        root = new File(base, "chat");
    }

    private synchronized File getRoot() {
        if (root == null) {
            return new File(Environment.getExternalStorageDirectory(), "chat");
        }
        return root;
    }

    /**
     * The picture folder, made if missing.
     */
    public File getImagePath() {
        File dir = new File(getRoot(), "image");
        dir.mkdirs();
        return dir;
    }

    /**
     * The voice folder, made if missing.
     */
    public File getVoicePath() {
        File dir = new File(getRoot(), "voice");
        dir.mkdirs();
        return dir;
    }
}
