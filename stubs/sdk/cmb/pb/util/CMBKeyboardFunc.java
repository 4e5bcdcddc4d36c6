// Stand-in for the CMB (China Merchants Bank) payment keyboard helper (cmb.pb.util), which no
// package registry serves. The real helper takes over the bank page's secure-keyboard URLs; the
// bank's payment service is not reachable here, so this one claims no URL and the WebView's own
// rules handle every one.
package cmb.pb.util;

import android.app.Activity;
import android.webkit.WebView;

public class CMBKeyboardFunc {

    public CMBKeyboardFunc(Activity activity) {
    }

    public boolean HandleUrlCall(WebView view, String url) {
        return false;
    }
}
