// Stand-in for the ShareSDK share and sign-in SDK (cn.sharesdk), which no package registry serves.
// It replaces the SDK's callback interface for share and sign-in results.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
