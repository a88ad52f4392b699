package com.w38s;

import static android.Manifest.permission.*;
import static android.content.pm.PackageManager.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.*;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Html;
import android.view.*;
import android.webkit.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import app.joytronik.com.R;
import com.google.zxing.*;
import java.lang.reflect.Proxy;
import java.net.URLEncoder;
import java.util.*;
import model.AppConfig;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    final android.app.Application app = RuntimeEnvironment.getApplication();
    String base;
    WebViewActivity a;
    WebView w;

    @Before
    public void setUp() throws Exception { base = AppHost.start().baseUrl(); }

    void open(Class<?> c, String url) throws Exception {
        a = AppHost.launch((Class<WebViewActivity>) c, new Intent(app, c).putExtra("url", url));
        w = a.findViewById(R.id.webView);
    }

    void open(String url) throws Exception { open(WebViewActivity.class, url); }

    SharedPreferences.Editor prefs() { return AppConfig.getInstance(app).getPreferences().edit(); }

    String wrap(String href) throws Exception {
        JSONObject u = AppHost.server.account();
        return base + "/api/v2/autologin?account_id=" + u.getString("account_id") + "&auth_token="
                + u.getString("auth_token") + "&redirect=" + URLEncoder.encode(href, "UTF-8");
    }

    String loaded() { return shadowOf(w).getLastLoadedUrl(); }

    Intent next() { return shadowOf(a).getNextStartedActivity(); }

    static Intent is(Class<?> c, Intent i) { assertEquals(c.getName(), i.getComponent().getClassName()); return i; }

    void external(String url) { Intent i = next(); assertEquals(Intent.ACTION_VIEW + url, i.getAction() + i.getDataString()); }

    void history(int n) { while (n-- > 0) shadowOf(w).pushEntryToHistory("h" + n); }

    static void idle() { shadowOf(android.os.Looper.getMainLooper()).idle(); }

    boolean nav(String url) {
        WebResourceRequest r = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (p, m, x) -> Uri.parse(url));
        return shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, r);
    }

    void js(String method, String field) throws Exception {
        Object b = shadowOf(w).getJavascriptInterface("w38s");
        b.getClass().getMethod(method, String.class).invoke(b, field); idle();
    }

    void filled(String id, String value) {
        String s = shadowOf(w).getLastEvaluatedJavascript();
        assertTrue(s, s.contains("(\"" + id + "\"); e.value = " + value + ";e.dispatchEvent(new Event('change'))"));
    }

    static String text(Window x, int id) { return ((TextView) x.findViewById(id)).getText().toString(); }

    void dialogSays(String html) {
        assertEquals(Html.fromHtml(html, 0).toString(), text(ShadowDialog.getLatestDialog().getWindow(), R.id.message));
    }

    void contacts(Uri u, String... row) {
        RoboCursor c = new RoboCursor(); c.setResults(new Object[][]{row});
        shadowOf(app.getContentResolver()).setCursor(u, c);
    }

    void load(String u, String error) {
        WebViewClient c = shadowOf(w).getWebViewClient();
        c.onPageStarted(w, u, null);
        if (error != null) c.onReceivedError(w, -2, error, u);
        c.onPageFinished(w, u);
    }

    void answer(int code, String p, int result) {
        assertEquals(p, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(code, new String[]{p}, new int[]{result}); idle();
    }

    void arrow() {
        Toolbar t = a.findViewById(R.id.toolbar);
        for (int i = 0; i < t.getChildCount(); i++) if (t.getChildAt(i) instanceof ImageButton) t.getChildAt(i).performClick();
    }

    @Test
    public void w1_appPagesLoadInsideOthersGoOut() throws Exception {
        String page = base.replace("//", "//www.") + "/d?x=1";
        open(page);
        assertEquals(wrap(page), loaded());
        assertEquals(VISIBLE, a.bottomNav.getVisibility());
        open("http://x.example/");
        external("http://x.example/");
        assertTrue(a.isFinishing());
        open(null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void w1_withoutBottomMenuTheArrowGoesBack() throws Exception {
        open(base + "/p?hide_bottom_menu=1");
        assertEquals(GONE, a.bottomNav.getVisibility());
        arrow();
        assertTrue(a.isFinishing());
        prefs().putString("config", "{\"hide_bottom_menu\":true}").commit();
        open(base + "/p");
        assertEquals(GONE, a.bottomNav.getVisibility());
        arrow();
        assertTrue(a.isFinishing());
        prefs().remove("config").remove("auth_token").commit();
        open(base + "/p");
        assertEquals(base + "/p", loaded());
        assertEquals(GONE, a.bottomNav.getVisibility());
    }

    @Test
    public void hostRuleWrappingAndResolveIntent() throws Exception {
        String pay = "https://WWW.pay.reseller.example/i", auto = wrap(base + "/x"), fake = base.replace("//", "//wwwx");
        open(pay);
        assertEquals(wrap(pay), loaded());
        open(auto);
        assertEquals(auto, loaded());
        open(fake);
        external(fake);
        AppConfig c = AppConfig.getInstance(app);
        assertEquals("PulsaX", is(OrderActivityV2.class, c.resolveIntent(base + "/Order/PulsaX", "/order/pulsax")).getStringExtra("product_id"));
        assertEquals(1001, is(TransactionDetailsActivity.class, c.resolveIntent(base, "/transaction/1001/")).getIntExtra("id", 0));
        for (String p : new String[]{"/order/a/b", "/transaction/12x", null}) assertNull(p, c.resolveIntent(base, p));
    }

    @Test
    public void w2_linksStayOpenScreenOrGoOut() throws Exception {
        open(base + "/");
        history(3);
        assertFalse(nav(base + "/blog"));
        assertTrue(nav("http://x.example/"));
        external("http://x.example/");
        assertTrue(nav("tel:0812"));
        external("tel:0812");
        shadowOf(app).checkActivities(true);
        assertTrue(nav("mailto:a@b.c"));
        assertEquals("No Activity found to handle Intent mailto:a@b.c", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertTrue(nav(base + "/order/PULSA"));
        assertEquals("PULSA", is(OrderActivityV2.class, next()).getStringExtra("product_id"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void w2_errorLayoutRefreshAndTitle() throws Exception {
        String u = base + "/p";
        open(u);
        View err = a.findViewById(R.id.errorLayout), refresh = a.findViewById(R.id.buttonRefresh);
        load(u, "net::ERR_TIMED_OUT");
        assertEquals(GONE, w.getVisibility());
        assertEquals(VISIBLE, err.getVisibility());
        assertEquals("net::ERR_TIMED_OUT", text(a.getWindow(), R.id.message));
        refresh.performClick();
        assertFalse(nav(u));
        refresh.performClick();
        idle();
        assertEquals(1, shadowOf(w).getReloadInvocations());
        assertEquals(a.getString(R.string.please_wait_), text(a.getWindow(), R.id.snackbar_text));
        load(u, null);
        assertEquals(VISIBLE, w.getVisibility());
        assertEquals(GONE, err.getVisibility());
        assertEquals(w.getTitle(), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());
        load(u, "net::ERR_FAILED");
        assertEquals(VISIBLE, w.getVisibility());
    }

    @Test
    public void w3_bridgeFillsFields() throws Exception {
        open(base + "/");
        js("scanBarcode", "kode");
        dialogSays(a.permissionMessages.getRationaleMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        answer(3, CAMERA, PERMISSION_DENIED);
        dialogSays(a.permissionMessages.getDeniedMessage());
        answer(3, CAMERA, PERMISSION_GRANTED);
        a.handleResult(new Result("8991234", null, null, BarcodeFormat.EAN_13));
        idle();
        filled("kode", "\"8991234\"");
        Uri picked = Uri.parse("content://com.android.contacts/data/1");
        contacts(picked, "+62 812-3456-7890", "Budi");
        contacts(Phone.CONTENT_URI, "Sari", "+62 857-1111-2222");
        js("getContact", "hp");
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, -1, new Intent().setData(picked));
        idle();
        filled("hp", "\"081234567890\"");
        js("getFavoriteContact", "fav");
        shadowOf(app).grantPermissions(READ_CONTACTS);
        answer(4, READ_CONTACTS, PERMISSION_GRANTED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        filled("fav", "\"085711112222\"");
        js("showCalendar", "tgl");
        CalendarView cal = (CalendarView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.custom)).getChildAt(0);
        CalendarView.OnDateChangeListener l = ReflectionHelpers.getField(ReflectionHelpers.getField(cal, "mDelegate"), "mOnDateChangeListener");
        l.onSelectedDayChange(cal, 2024, 0, 5);
        filled("tgl", "'05-01-2024'");
    }

    @Test
    public void w4_fileChooserPermissionsDownload() throws Exception {
        String b = "https://brand-one.example", f = b + "/f.pdf";
        prefs().putString("base_url", b).commit();
        open(b + "/upload");
        WebChromeClient c = shadowOf(w).getWebChromeClient();
        WebChromeClient.FileChooserParams fp = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
            public int getMode() { return 0; }
            public String[] getAcceptTypes() { return null; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
        };
        List<Object> got = new ArrayList<>();
        Uri file = Uri.parse("content://media/9");
        for (Uri picked : new Uri[]{file, null}) {
            assertTrue(c.onShowFileChooser(w, got::add, fp));
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, picked == null ? 0 : -1, new Intent().setData(picked));
        }
        assertArrayEquals(new Uri[]{file}, (Uri[]) got.get(0));
        assertNull(got.get(1));
        got.clear();
        for (String o : new String[]{b, "http://x.example/"}) {
            c.onGeolocationPermissionsShowPrompt(o, (x, allow, keep) -> got.add(allow));
            c.onPermissionRequest(new PermissionRequest() {
                public Uri getOrigin() { return Uri.parse(o); }
                public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
                public void grant(String[] r) { got.add(r[0]); }
                public void deny() { got.add("deny"); }
            });
        }
        assertEquals(Arrays.asList(true, PermissionRequest.RESOURCE_AUDIO_CAPTURE, false, "deny"), got);
        history(2);
        shadowOf(w).getDownloadListener().onDownloadStart(f, "", "", "application/pdf", 9);
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        external(f);
    }

    @Test
    public void w5_bottomMenuAndBack() throws Exception {
        open(base + "/");
        int[] ids = {R.id.navb_transaction, R.id.navb_balance, R.id.navb_account, R.id.navb_home};
        Class<?>[] to = {TransactionsActivity.class, BalanceActivity.class, AccountActivity.class, HomeActivity.class};
        for (int i = 0; i < ids.length; i++) {
            a.bottomNav.findViewById(ids[i]).performClick();
            is(to[i], next());
        }
        history(2);
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void drawerTargetsOpenTheirSitePages() throws Exception {
        String[] s = "Account Testimonial Blog Tos Faq ContactUs Transactions Balance Info".split(" "),
                p = "account testimonial blog tos faq contact-us transactions balance notifications".split(" ");
        for (int i = 0; i < s.length; i++) {
            open(Class.forName("com.w38s." + s[i] + "Activity"), null);
            assertEquals(wrap(base + "/" + p[i]), loaded());
        }
    }
}
