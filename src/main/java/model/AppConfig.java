package model;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Layout;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.w38s.OrderActivityV2;
import com.w38s.TransactionDetailsActivity;
import com.w38s.WebViewActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.joytronik.com.R;

/**
 * The app's settings and caches, one instance per app, kept in the SharedPreferences
 * "app_config": the server's base url, the signed-in account, the server config
 * (config.results of a "get" reply) and the cached products, vouchers and pages.
 */
public class AppConfig {
    private static final String PREFERENCES_NAME = "app_config";
    private static final Pattern URL_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*:");
    private static final Pattern ORDER_PATH = Pattern.compile("^/order/([^/]+)/?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern TRANSACTION_PATH = Pattern.compile("^/transaction/(\\d{1,9})/?$", Pattern.CASE_INSENSITIVE);

    private static AppConfig instance;

    private final Context context;
    private final SharedPreferences preferences;

    private AppConfig(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @param context any context of the app; the instance keeps the application context (a new
     *                application, as each test run has, gets a new instance)
     */
    public static synchronized AppConfig getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        if (instance == null || instance.context != appContext) {
            instance = new AppConfig(appContext);
        }
        return instance;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    /**
     * @return a new mutable map with the auth params of the signed-in account and the last
     * location the WebView reported, for the form of an API call
     */
    public Map<String, String> defaultParams() {
        Map<String, String> params = new HashMap<>();
        if (isSignedIn()) {
            params.put("account_id", getAccountId());
            params.put("auth_token", getAuthToken());
        }
        String latitude = preferences.getString("latitude", null);
        String longitude = preferences.getString("longitude", null);
        if (latitude != null && longitude != null) {
            params.put("latitude", latitude);
            params.put("longitude", longitude);
        }
        return params;
    }

    /**
     * @return the url of an API call, e.g. apiUrl("get") = base + "/api/v2/get"
     */
    public String apiUrl(String name) {
        return getBaseUrl() + "/api/v2/" + name;
    }

    /**
     * @return the url made absolute on the base; an absolute url comes back unchanged
     */
    public String resolveUrl(String url) {
        if (url == null || url.isEmpty()) {
            return getBaseUrl() + "/";
        }
        return absolute(url);
    }

    /**
     * @return the image path made absolute on the base, "" for an empty path
     */
    public String imageUrl(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        return absolute(path);
    }

    /**
     * @return the url a WebView opens for a page of the site: through autologin when signed in
     */
    public String pageUrl(String url) {
        String href = resolveUrl(url);
        return isSignedIn() ? buildAutoLoginUrl(href) : href;
    }

    /**
     * @return the autologin url that signs the WebView in and then goes on to href
     */
    public String buildAutoLoginUrl(String href) {
        return getBaseUrl() + "/api/v2/autologin?account_id=" + encode(getAccountId())
                + "&auth_token=" + encode(getAuthToken())
                + "&redirect=" + encode(href);
    }

    /**
     * @return the host of the base url, lower case, without "www."
     */
    public String getDomain() {
        String host = Uri.parse(getBaseUrl()).getHost();
        if (host == null) {
            return "";
        }
        host = host.toLowerCase();
        return host.startsWith("www.") ? host.substring(4) : host;
    }

    /**
     * Opens the url, made absolute on the base, in the in-app browser.
     */
    public void openUrl(String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", resolveUrl(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * @param url  the full url, whose path keeps the case of a product code
     * @param path the url's path in lower case
     * @return the native screen for the path ("/order/&lt;product&gt;" or
     * "/transaction/&lt;id&gt;"), null when the path has none
     */
    public Intent resolveIntent(String url, String path) {
        if (path == null) {
            return null;
        }
        Matcher order = ORDER_PATH.matcher(path);
        if (order.matches()) {
            String code = order.group(1);
            String originalPath = url == null ? null : Uri.parse(url).getPath();
            if (originalPath != null) {
                Matcher original = ORDER_PATH.matcher(originalPath);
                if (original.matches() && original.group(1).equalsIgnoreCase(code)) {
                    code = original.group(1);
                }
            }
            Intent intent = new Intent(context, OrderActivityV2.class);
            intent.putExtra("product_id", code);
            return intent;
        }
        Matcher transaction = TRANSACTION_PATH.matcher(path);
        if (transaction.matches()) {
            Intent intent = new Intent(context, TransactionDetailsActivity.class);
            intent.putExtra("id", Integer.parseInt(transaction.group(1)));
            return intent;
        }
        return null;
    }

    /**
     * Stores config.results of a "get" reply, when the reply holds a successful config.
     */
    public void updateConfig(JSONObject response) {
        JSONObject config = response.optJSONObject("config");
        if (config == null || !config.optBoolean("success", false)) {
            return;
        }
        JSONObject results = config.optJSONObject("results");
        if (results != null) {
            preferences.edit().putString("config", results.toString()).apply();
        }
    }

    /**
     * @return the stored config value (Boolean, String, Integer, JSONObject...) as the server
     * sent it, def when absent or null
     */
    public Object getConfig(String key, Object def) {
        JSONObject config = readConfig();
        if (!config.has(key) || config.isNull(key)) {
            return def;
        }
        return config.opt(key);
    }

    public PermissionConfig getPermissionConfig() {
        return PermissionConfig.fromJson(context, readConfig().optJSONObject("permissions"));
    }

    public String getUsername() {
        return preferences.getString("username", "");
    }

    public String getPassword() {
        return preferences.getString("password", "");
    }

    public String getAccountId() {
        return preferences.getString("account_id", "");
    }

    public String getAuthToken() {
        return preferences.getString("auth_token", "");
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @return the configured background colour of the home screen, null when none
     */
    public String getBackgroundColor() {
        String color = optText(readConfig(), "background_color");
        return color.isEmpty() ? null : color;
    }

    public boolean isDarkTheme() {
        return readConfig().optBoolean("dark_theme", false);
    }

    /**
     * @return true when screens keep the app's colours instead of a category's own
     */
    public boolean isThemeLocked() {
        return readConfig().optBoolean("theme_locked", false);
    }

    /**
     * @return "grid" or "list", how product sections lay out their vouchers
     */
    public String getViewMode() {
        return "list".equalsIgnoreCase(optText(readConfig(), "view_mode")) ? "list" : "grid";
    }

    public boolean isShowImages() {
        return preferences.getBoolean("show_images", true);
    }

    public void setShowImages(boolean showImages) {
        preferences.edit().putBoolean("show_images", showImages).apply();
    }

    /**
     * @return true when product sections offer the button that shows or hides images
     */
    public boolean isImageToggleEnabled() {
        return readConfig().optBoolean("show_hide_images", false);
    }

    /**
     * @return a 3-column grid in grid mode with images shown, else a vertical list
     */
    public RecyclerView.LayoutManager getLayoutManager(boolean showImages) {
        if (showImages && getViewMode().equals("grid")) {
            return new GridLayoutManager(context, 3);
        }
        return new LinearLayoutManager(context);
    }

    public void saveProducts(JSONArray products) {
        preferences.edit().putString("products", products.toString()).apply();
    }

    /**
     * @return the stored product with that code, null if unknown
     */
    public Product getProduct(String code) {
        JSONArray products = readArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject item = products.optJSONObject(i);
            if (item != null && code.equals(item.optString("code"))) {
                try {
                    return Product.fromJson(item);
                } catch (JSONException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * @return the stored products as category items: id the product code, icon absolute
     */
    public ArrayList<CategoryItem> getCategories() {
        ArrayList<CategoryItem> items = new ArrayList<>();
        for (Product product : readProducts()) {
            items.add(toCategoryItem(product));
        }
        return items;
    }

    /**
     * @return the stored products grouped by their group, in the order groups first appear:
     * [{title, contents: [{id, name, icon}]}]
     */
    public JSONArray getProductDirectory() {
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        try {
            for (Product product : readProducts()) {
                String title = product.getGroup().isEmpty()
                        ? context.getString(R.string.product_group_other) : product.getGroup();
                JSONArray contents = groups.get(title);
                if (contents == null) {
                    contents = new JSONArray();
                    groups.put(title, contents);
                }
                CategoryItem item = toCategoryItem(product);
                contents.put(new JSONObject()
                        .put("id", item.getId())
                        .put("name", item.getName())
                        .put("icon", item.getIcon()));
            }
            JSONArray directory = new JSONArray();
            for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
                directory.put(new JSONObject().put("title", group.getKey()).put("contents", group.getValue()));
            }
            return directory;
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void saveMainPages(JSONArray pages) {
        preferences.edit().putString("main_pages", pages.toString()).apply();
    }

    /**
     * @return the stored home sections as JSON text, "[]" when none
     */
    public String getMainPages() {
        return preferences.getString("main_pages", "[]");
    }

    public void setVouchers(String code, JSONArray vouchers) {
        preferences.edit().putString("vouchers_" + code, vouchers.toString()).apply();
    }

    /**
     * @param providerIds when not null, only vouchers whose provider id (as a string) is a key
     * @return the stored vouchers of the product
     */
    public ArrayList<Voucher> getVouchers(String code, Map<String, String> providerIds) {
        ArrayList<Voucher> vouchers = new ArrayList<>();
        JSONArray stored = readArray("vouchers_" + code);
        for (int i = 0; i < stored.length(); i++) {
            JSONObject item = stored.optJSONObject(i);
            if (item == null) {
                continue;
            }
            try {
                Voucher voucher = Voucher.fromJson(context, item);
                if (providerIds == null || providerIds.containsKey(String.valueOf(voucher.getProviderId()))) {
                    vouchers.add(voucher);
                }
            } catch (JSONException e) {
                // a malformed voucher is left out
            }
        }
        return vouchers;
    }

    public void setValidators(JSONArray validators) {
        preferences.edit().putString("validators", validators.toString()).apply();
    }

    /**
     * @return the stored validators [{regex, providers}], empty when none
     */
    public JSONArray getValidators() {
        return readArray("validators");
    }

    /**
     * Adds voucher descriptions (voucher id -> text) to the stored ones.
     */
    public void saveDescriptions(Map<String, String> descriptions) {
        JSONObject stored = readObject("descriptions");
        try {
            for (Map.Entry<String, String> entry : descriptions.entrySet()) {
                stored.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            return;
        }
        preferences.edit().putString("descriptions", stored.toString()).apply();
    }

    /**
     * @return the stored description of a voucher, "" when none
     */
    String getDescription(int voucherId) {
        return optText(readObject("descriptions"), String.valueOf(voucherId));
    }

    public void savePayments(JSONArray payments) {
        preferences.edit().putString("payments", payments.toString()).apply();
    }

    public void savePaymentGroups(JSONObject paymentGroups) {
        preferences.edit().putString("payment_groups", paymentGroups.toString()).apply();
    }

    /**
     * Turns JavaScript and DOM storage on and adds the bridge as "w38s".
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public void setupWebView(Activity activity, WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new util.JavascriptBridge(activity), "w38s");
    }

    /**
     * Loads the HTML with the base url as its origin, so relative links and the site's cookies
     * apply.
     */
    public void loadHtml(Activity activity, WebView webView, String html) {
        webView.loadDataWithBaseURL(getBaseUrl(), html, "text/html", "UTF-8", null);
    }

    /**
     * @return the character offset under the point (x, y) of the view, -1 before layout
     */
    public int getOffsetForPosition(TextView textView, float x, float y) {
        Layout layout = textView.getLayout();
        if (layout == null) {
            return -1;
        }
        float localX = x - textView.getTotalPaddingLeft() + textView.getScrollX();
        float localY = y - textView.getTotalPaddingTop() + textView.getScrollY();
        int line = layout.getLineForVertical((int) localY);
        return layout.getOffsetForHorizontal(line, localX);
    }

    /**
     * @return the amount in Indonesian rupiah, e.g. 1250 gives "Rp1.250,00"
     */
    public String formatAmount(long amount) {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        symbols.setMinusSign('-');
        return new DecimalFormat("'Rp'#,##0.00", symbols).format(amount);
    }

    /**
     * Stores the time of the last complaint, in seconds.
     */
    public void saveTimestamp(long timestamp) {
        preferences.edit().putLong("timestamp", timestamp).apply();
    }

    /**
     * @return the value as text, "" when absent or null
     */
    static String optText(JSONObject json, String key) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return "";
        }
        return json.optString(key, "");
    }

    private boolean isSignedIn() {
        return !getAccountId().isEmpty() && !getAuthToken().isEmpty();
    }

    /**
     * @return the base url without a trailing slash: the "base_url" preference, else the resource
     */
    private String getBaseUrl() {
        String base = preferences.getString("base_url", null);
        if (base == null || base.isEmpty()) {
            base = context.getString(R.string.base_url);
        }
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base;
    }

    private String absolute(String url) {
        if (url.startsWith("//")) {
            return Uri.parse(getBaseUrl()).getScheme() + ":" + url;
        }
        if (URL_SCHEME.matcher(url).find()) {
            return url;
        }
        return getBaseUrl() + (url.startsWith("/") ? "" : "/") + url;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject readConfig() {
        return readObject("config");
    }

    private JSONObject readObject(String key) {
        try {
            return new JSONObject(preferences.getString(key, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private JSONArray readArray(String key) {
        try {
            return new JSONArray(preferences.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private ArrayList<Product> readProducts() {
        ArrayList<Product> products = new ArrayList<>();
        JSONArray stored = readArray("products");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject item = stored.optJSONObject(i);
            if (item == null) {
                continue;
            }
            try {
                products.add(Product.fromJson(item));
            } catch (JSONException e) {
                // a malformed product is left out
            }
        }
        return products;
    }

    private CategoryItem toCategoryItem(Product product) {
        CategoryItem item = new CategoryItem();
        item.setId(product.getCode());
        item.setName(product.getName());
        item.setIcon(imageUrl(product.getIcon()));
        item.setDescription("");
        return item;
    }
}
