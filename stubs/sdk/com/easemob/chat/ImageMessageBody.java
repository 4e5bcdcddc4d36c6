// Stand-in for the EaseMob 2.x chat SDK (com.easemob), which no package registry serves.
// Only the members the app calls; see EMChatManager.java.
package com.easemob.chat;

import java.io.File;

/**
 * A picture kept as a local file. There is no upload server, so the thumbnail URL stays null and
 * readers fall back to the local path.
 */
public class ImageMessageBody extends MessageBody {
    private final String localUrl;
    private String thumbnailUrl;

    public ImageMessageBody(File file) {
        this.localUrl = file.getAbsolutePath();
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}
