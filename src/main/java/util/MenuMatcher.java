package util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import model.AppConfig;

/**
 * Finds which entry of a menu configuration a page belongs to.
 */
public final class MenuMatcher {

    private MenuMatcher() {
    }

    /**
     * @param className the screen asking (its entries are the menu of that screen)
     * @param url       the page's url
     * @param menu      the menu entries [{url, ...}]
     * @return the index of the first entry whose url, made absolute on the base, is the page's url
     * (case and a trailing slash ignored), -1 when none is
     */
    public static int findIndex(Context context, String className, String url, JSONArray menu) {
        if (url == null || menu == null) {
            return -1;
        }
        AppConfig appConfig = AppConfig.getInstance(context);
        String target = normalize(appConfig.resolveUrl(url));
        for (int i = 0; i < menu.length(); i++) {
            JSONObject entry = menu.optJSONObject(i);
            if (entry == null || entry.isNull("url")) {
                continue;
            }
            String entryUrl = entry.optString("url", "");
            if (!entryUrl.isEmpty() && normalize(appConfig.resolveUrl(entryUrl)).equals(target)) {
                return i;
            }
        }
        return -1;
    }

    private static String normalize(String url) {
        String result = url.toLowerCase();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
