// Stand-in for the ShareSDK share and sign-in SDK (cn.sharesdk), which no package registry serves.
// It replaces the SDK's store of the signed-in account; sign-in never succeeds, so it holds none.
package cn.sharesdk.framework;

public class PlatformDb {

    public String getUserId() {
        return null;
    }

    public String getToken() {
        return null;
    }
}
