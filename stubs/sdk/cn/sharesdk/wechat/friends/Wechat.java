// Stand-in for the ShareSDK share and sign-in SDK (cn.sharesdk), which no package registry serves.
// It replaces the SDK's Wechat platform, known to the app by its name only.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
    public static final String NAME = "Wechat";
}
