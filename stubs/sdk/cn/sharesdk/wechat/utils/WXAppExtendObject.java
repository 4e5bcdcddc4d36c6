// Stand-in for the ShareSDK share and sign-in SDK (cn.sharesdk), which no package registry serves.
// It replaces the SDK's app-data payload of a WeChat message.
package cn.sharesdk.wechat.utils;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;
}
