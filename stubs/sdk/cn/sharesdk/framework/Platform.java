// Stand-in for the ShareSDK share and sign-in SDK (cn.sharesdk), which no package registry serves.
// It replaces the SDK's Platform: the share and sign-in services it talks to are not reachable,
// so share(...) and showUser(...) always report an error to the listener, never success.
package cn.sharesdk.framework;

import android.graphics.Bitmap;

public abstract class Platform {

    public static final int SHARE_WEBPAGE = 4;

    /** Action codes passed back to the listener. */
    static final int ACTION_USER_INFO = 1;
    static final int ACTION_SHARE = 2;

    private PlatformActionListener listener;
    private final PlatformDb db = new PlatformDb();

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    /**
     * Empty here; the SDK's SSOSetting(true) stops sign-in through the platform's client app,
     * which this stub has no use for.
     */
    public void SSOSetting(boolean disabled) {
    }

    /** No client app of the platform is installed beside the app. */
    public boolean isClientValid() {
        return false;
    }

    public PlatformDb getDb() {
        return db;
    }

    /**
     * Empty here. The SDK's removeAccount clears the stored sign-in, but this stub never stores
     * one.
     */
    public void removeAccount() {
    }

    public void showUser(String account) {
        fail(ACTION_USER_INFO, "sign-in service not reachable");
    }

    public void share(ShareParams params) {
        fail(ACTION_SHARE, "share service not reachable");
    }

    private void fail(int action, String message) {
        if (listener != null) {
            listener.onError(this, action, new IllegalStateException(getClass().getSimpleName() + ": " + message));
        }
    }

    public static class ShareParams {
        private String title, text, url, imageUrl, titleUrl, site, siteUrl;
        private Bitmap imageData;
        private int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public void setImageData(Bitmap imageData) {
            this.imageData = imageData;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }
    }
}
