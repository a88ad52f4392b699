/*
 * Robolectric tests for WebViewActivity and the screens opened by class name. Each test opens a
 * screen with a "url" extra and drives its WebView through Robolectric shadows: client callbacks,
 * the "w38s" JavaScript bridge, permission answers and activity results. It then checks loaded
 * URLs, started intents, view visibility and the JavaScript the screen evaluates. setUp stores the
 * server's base URL, and open() sets the activity and webView fields. Every other helper reads
 * those fields, so each test must call open() before using them.
 */
package com.w38s;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Html;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CalendarView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import app.joytronik.com.R;
import model.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    /**
     * The Robolectric application; tests shadow its content resolver and permissions, and prefs()
     * edits preferences through it.
     */
    final Application app = RuntimeEnvironment.getApplication();
    String base;
    WebViewActivity activity;
    WebView webView;

    @Before
    public void setUp() throws Exception {
        // All expected URLs are built from this base, so a test depends on it being set before it
        // calls open().
        base = AppHost.start().baseUrl();
    }

    /**
     * The cast is unchecked, so the drawer test can pass classes loaded by name. Whatever class is
     * passed must have an R.id.webView view. A null url still adds the "url" extra, with a null
     * value.
     */
    void open(Class<?> screen, String url) throws Exception {
        activity = AppHost.launch((Class<WebViewActivity>) screen, new Intent(app, screen).putExtra("url", url));
        webView = activity.findViewById(R.id.webView);
    }

    void open(String url) throws Exception {
        open(WebViewActivity.class, url);
    }

    SharedPreferences.Editor prefs() {
        return AppConfig.getInstance(app).getPreferences().edit();
    }

    String autologin(String href) throws Exception {
        var account = AppHost.server.account();
        return base + "/api/v2/autologin?account_id=" + account.getString("account_id") + "&auth_token="
                + account.getString("auth_token") + "&redirect=" + URLEncoder.encode(href, "UTF-8");
    }

    String loadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    static Intent assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Joins the action and the data string so that one assertion checks both. If no activity was
     * started, the intent is null and the call throws.
     */
    void assertGoesOut(String url) {
        var intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW + url, intent.getAction() + intent.getDataString());
    }

    /**
     * Entries are named from count-1 down to 0, for example h2, h1, h0 for a count of 3. They
     * exist only so that the WebView has history to go back through.
     */
    void pushHistory(int count) {
        while (count-- > 0) {
            shadowOf(webView).pushEntryToHistory("h" + count);
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every method of the proxy returns the parsed Uri. The client under test must therefore call
     * only getUrl; any other method would also get a Uri back.
     */
    boolean followLink(String url) {
        var request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request);
    }

    /**
     * Calls a bridge method by reflection with one String argument, then idles the main looper so
     * that work the method posted has run before the test asserts.
     */
    void callBridge(String method, String field) throws Exception {
        var bridge = shadowOf(webView).getJavascriptInterface("w38s");
        bridge.getClass().getMethod(method, String.class).invoke(bridge, field);
        idle();
    }

    /**
     * The value argument carries its own quotes, for example "\"8991234\"" or "'05-01-2024'". Only
     * the last evaluated script is checked.
     */
    void assertFilled(String id, String value) {
        var script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("(\"" + id + "\"); e.value = " + value + ";e.dispatchEvent(new Event('change'))"));
    }

    static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * With flag 0 (FROM_HTML_MODE_LEGACY), the expected HTML is turned into plain text so it can
     * be compared with the dialog's message view.
     */
    void dialogSays(String html) {
        assertEquals(Html.fromHtml(html, 0).toString(), text(ShadowDialog.getLatestDialog().findViewById(R.id.message)));
    }

    /**
     * Registers a one-row cursor for the uri and replaces any earlier cursor for that uri. The row
     * holds values in order; no column names are set.
     */
    void contacts(Uri uri, String... row) {
        var cursor = new RoboCursor();
        cursor.setResults(new Object[][]{row});
        shadowOf(app.getContentResolver()).setCursor(uri, cursor);
    }

    /**
     * Simulates one page cycle: started, then an optional error, then finished. Code -2 is
     * WebViewClient.ERROR_HOST_LOOKUP, and the description is the text the error layout is
     * expected to show.
     */
    void load(String url, String error) {
        var client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, url, null);
        if (error != null) {
            client.onReceivedError(webView, -2, error, url);
        }
        client.onPageFinished(webView, url);
    }

    /**
     * First checks that the screen actually asked for this permission, then feeds back the result
     * and idles so that the screen's reaction has run.
     */
    void answer(int requestCode, String permission, int result) {
        assertEquals(permission, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(requestCode, new String[]{permission}, new int[]{result});
        idle();
    }

    /**
     * Clicks every ImageButton child of the toolbar. The navigation arrow is expected to be one of
     * them.
     */
    void clickArrow() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void appPagesLoadInsideOthersGoOut() throws Exception {
        var page = base.replace("//", "//www.") + "/d?x=1";
        open(page);
        assertEquals(autologin(page), loadedUrl());
        assertEquals(VISIBLE, activity.bottomNav.getVisibility());
        open("http://x.example/");
        assertGoesOut("http://x.example/");
        assertTrue(activity.isFinishing());
        open(null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutBottomMenuTheArrowGoesBack() throws Exception {
        // The hide_bottom_menu query hides the menu, and with the menu hidden the arrow finishes
        // the screen.
        open(base + "/p?hide_bottom_menu=1");
        assertEquals(GONE, activity.bottomNav.getVisibility());
        clickArrow();
        assertTrue(activity.isFinishing());
        // commit() writes synchronously, so the next open() sees the stored config.
        prefs().putString("config", "{\"hide_bottom_menu\":true}").commit();
        open(base + "/p");
        assertEquals(GONE, activity.bottomNav.getVisibility());
        // Without config and auth_token, the page is expected to load unwrapped, and the bottom
        // menu stays hidden.
        prefs().remove("config").remove("auth_token").commit();
        open(base + "/p");
        assertEquals(base + "/p", loadedUrl());
        assertEquals(GONE, activity.bottomNav.getVisibility());
    }

    @Test
    public void hostRuleAndAutologinWrapping() throws Exception {
        var paymentPage = "https://WWW.pay.reseller.example/i";
        var wrapped = autologin(base + "/x");
        var lookalike = base.replace("//", "//wwwx");
        open(paymentPage);
        assertEquals(autologin(paymentPage), loadedUrl());
        // A URL that is already an autologin link must be loaded as given, not wrapped a second
        // time.
        open(wrapped);
        assertEquals(wrapped, loadedUrl());
        open(lookalike);
        assertGoesOut(lookalike);
    }

    @Test
    public void linksStayOpenScreenOrGoOut() throws Exception {
        open(base + "/");
        pushHistory(3);
        // false means the WebView keeps the navigation. An order path with extra segments stays
        // inside the screen.
        assertFalse(followLink(base + "/order/a/b"));
        assertTrue(followLink("http://x.example/"));
        assertGoesOut("http://x.example/");
        // Makes Robolectric refuse intents that no activity handles, so mailto produces the toast
        // and the screen stays open.
        shadowOf(app).checkActivities(true);
        assertTrue(followLink("mailto:a@b.c"));
        assertEquals("No Activity found to handle Intent mailto:a@b.c", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(followLink(base + "/transaction/1001/"));
        // The numeric path segment becomes the int extra "id".
        assertEquals(1001, assertOpens(TransactionDetailsActivity.class, nextStarted()).getIntExtra("id", 0));
        // Reopens to get a fresh screen with no pushed history. There, an order link starts
        // OrderActivityV2 with product_id "PULSA" and finishes this screen.
        open(base + "/");
        assertTrue(followLink(base + "/order/PULSA"));
        assertEquals("PULSA", assertOpens(OrderActivityV2.class, nextStarted()).getStringExtra("product_id"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorLayoutRefreshAndTitle() throws Exception {
        var url = base + "/p";
        open(url);
        var errorLayout = activity.findViewById(R.id.errorLayout);
        var refreshButton = activity.findViewById(R.id.buttonRefresh);
        // The failure's description must appear in the error layout's message view.
        load(url, "net::ERR_TIMED_OUT");
        assertEquals(VISIBLE, errorLayout.getVisibility());
        assertEquals("net::ERR_TIMED_OUT", text(activity.findViewById(R.id.message)));
        refreshButton.performClick();
        assertFalse(followLink(url));
        refreshButton.performClick();
        idle();
        // Across both refresh clicks, exactly one reload is counted, and a "please wait" snackbar
        // is shown.
        assertEquals(1, shadowOf(webView).getReloadInvocations());
        assertEquals(activity.getString(R.string.please_wait_), text(activity.findViewById(R.id.snackbar_text)));
        load(url, null);
        assertEquals(GONE, errorLayout.getVisibility());
        // After a clean load, the error layout is hidden and the toolbar title follows the WebView
        // title.
        assertEquals(webView.getTitle(), ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        load(url, "net::ERR_FAILED");
        // A later failure must still leave the WebView visible.
        assertEquals(VISIBLE, webView.getVisibility());
    }

    @Test
    public void bridgeFillsFields() throws Exception {
        open(base + "/");
        callBridge("scanBarcode", "kode");
        // Scanning first shows the rationale dialog. Its positive button leads to the camera
        // request, answered with code 3.
        dialogSays(activity.permissionMessages.getRationaleMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        answer(3, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        // A denial shows the denied message; the request is then answered again, this time
        // granted.
        dialogSays(activity.permissionMessages.getDeniedMessage());
        answer(3, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        // A decoded result is written into the field named by the earlier bridge call.
        activity.handleResult(new Result("8991234", null, null, BarcodeFormat.EAN_13));
        idle();
        assertFilled("kode", "\"8991234\"");
        Uri picked = Uri.parse("content://com.android.contacts/data/1");
        // The picked row's number "+62 812-3456-7890" is expected back as "081234567890": the +62
        // prefix becomes 0 and spaces and dashes are dropped.
        contacts(picked, "+62 812-3456-7890", "Budi");
        // For the favorite list, rows hold the name first and then the number. Item 0 must give
        // "085711112222".
        contacts(Phone.CONTENT_URI, "Sari", "+62 857-1111-2222");
        callBridge("getContact", "hp");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, -1, new Intent().setData(picked));
        idle();
        assertFilled("hp", "\"081234567890\"");
        callBridge("getFavoriteContact", "fav");
        // The grant is made in the shadow before the request-code-4 answer, so a later permission
        // check also succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        answer(4, Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertFilled("fav", "\"085711112222\"");
        callBridge("showCalendar", "tgl");
        var calendar = (CalendarView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        // The listener is read from CalendarView's internal fields, because the view offers no
        // getter for it.
        CalendarView.OnDateChangeListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        // Month 0 is January, so 2024-0-5 must be filled as '05-01-2024' (day-month-year).
        listener.onSelectedDayChange(calendar, 2024, 0, 5);
        assertFilled("tgl", "'05-01-2024'");
    }

    @Test
    public void fileChooserPermissionsDownload() throws Exception {
        var brandUrl = "https://brand-one.example";
        var fileUrl = brandUrl + "/f.pdf";
        // The brand URL is stored as base_url, so its origin counts as the app's own in the
        // permission checks below.
        prefs().putString("base_url", brandUrl).commit();
        open(brandUrl + "/upload");
        var client = shadowOf(webView).getWebChromeClient();
        var params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT);
            }

            public int getMode() {
                return 0;
            }

            public String[] getAcceptTypes() {
                return null;
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }
        };
        var received = new ArrayList<Object>();
        Uri file = Uri.parse("content://media/9");
        for (Uri picked : new Uri[]{file, null}) {
            assertTrue(client.onShowFileChooser(webView, received::add, params));
            // -1 is RESULT_OK and 0 is RESULT_CANCELED. A picked file must reach the callback as a
            // one-element array, and a cancel must reach it as null.
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, picked == null ? 0 : -1, new Intent().setData(picked));
        }
        assertArrayEquals(new Uri[]{file}, (Uri[]) received.get(0));
        assertNull(received.get(1));
        received.clear();
        // The brand origin must get location allowed and audio granted; the foreign origin must
        // get false and a deny. The received list records these in that order.
        for (String origin : new String[]{brandUrl, "http://x.example/"}) {
            client.onGeolocationPermissionsShowPrompt(origin, (asking, allow, retain) -> received.add(allow));
            client.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() {
                    return Uri.parse(origin);
                }

                public String[] getResources() {
                    return new String[]{RESOURCE_AUDIO_CAPTURE};
                }

                public void grant(String[] resources) {
                    received.add(resources[0]);
                }

                public void deny() {
                    received.add("deny");
                }
            });
        }
        assertEquals(Arrays.asList(true, PermissionRequest.RESOURCE_AUDIO_CAPTURE, false, "deny"), received);
        pushHistory(2);
        // With history present, a download goes back once and hands the file URL out with
        // ACTION_VIEW.
        shadowOf(webView).getDownloadListener().onDownloadStart(fileUrl, "", "", "application/pdf", 9);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertGoesOut(fileUrl);
    }

    @Test
    public void bottomMenuAndBack() throws Exception {
        open(base + "/");
        // Buttons and screens are paired by index, and each click must start its screen.
        int[] buttons = {R.id.navb_transaction, R.id.navb_balance, R.id.navb_account, R.id.navb_home};
        Class<?>[] screens = {TransactionsActivity.class, BalanceActivity.class, AccountActivity.class, HomeActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.bottomNav.findViewById(buttons[i]).performClick();
            assertOpens(screens[i], nextStarted());
        }
        pushHistory(2);
        // With two history entries, the first back press goes back once and keeps the screen. The
        // second press finishes it.
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawerTargetsOpenTheirSitePages() throws Exception {
        // Screens and paths are paired by index; for example ContactUs maps to contact-us and Info
        // maps to notifications. Each screen is opened with no url yet must load its own page
        // through autologin.
        var screens = "Account Testimonial Blog Tos Faq ContactUs Transactions Balance Info".split(" ");
        var paths = "account testimonial blog tos faq contact-us transactions balance notifications".split(" ");
        for (int i = 0; i < screens.length; i++) {
            open(Class.forName("com.w38s." + screens[i] + "Activity"), null);
            assertEquals(autologin(base + "/" + paths[i]), loadedUrl());
        }
    }
}
