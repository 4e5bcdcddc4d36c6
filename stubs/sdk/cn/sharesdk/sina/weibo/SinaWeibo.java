// Stand-in for the ShareSDK share and sign-in SDK (cn.sharesdk), which no package registry serves.
// It replaces the SDK's SinaWeibo platform, known to the app by its name only.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
    public static final String NAME = "SinaWeibo";
}
