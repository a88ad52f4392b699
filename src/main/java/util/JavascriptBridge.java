package util;

import android.app.Activity;
import android.webkit.JavascriptInterface;

import model.AppConfig;

/**
 * The object the app's WebViews expose to the reseller's pages as "w38s".
 */
public class JavascriptBridge {
    protected final Activity activity;

    public JavascriptBridge(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the device location a page reported; AppConfig.defaultParams() sends it with every
     * API call.
     */
    @JavascriptInterface
    public void setLatLong(double lat, double lng) {
        AppConfig.getInstance(activity).getPreferences().edit()
                .putString("latitude", String.valueOf(lat))
                .putString("longitude", String.valueOf(lng))
                .apply();
    }
}
