package com.w38s;

import static android.content.DialogInterface.*;
import static android.view.View.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.*;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.webkit.*;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.*;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.w38s.carouselview.CarouselView;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import java.nio.file.*;
import java.time.Duration;
import app.joytronik.com.R;
import dialog.*;
import model.AppConfig;
import stubserver.ResellerServer;
import util.JavascriptBridge;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    static final String NOTIF = "android.permission.POST_NOTIFICATIONS", LOC = "android.permission.ACCESS_FINE_LOCATION";
    static final String PP = "show_privacy_policy";
    static final Class<?> W = WebViewActivity.class;
    final Application app = RuntimeEnvironment.getApplication();
    final AppConfig cfg = AppConfig.getInstance(app);

    interface Edit { void on(JSONObject d) throws Exception; }

    @Before
    public void up() throws Exception {
        AppHost.start();
        shadowOf(app).grantPermissions(NOTIF, LOC);
        pref(PP, false);
    }

    @Test
    public void startFillsDrawerTopMenuKeptConfigHides() throws Exception {
        HomeActivity a = home();
        View h = ((NavigationView) v(a, R.id.nav_view)).getHeaderView(0);
        assertEquals("Toko Pulsa Maju", tx(h, R.id.navHeaderName));
        assertEquals("081234567890", tx(h, R.id.navHeaderEmail));
        BottomNavigationView top = v(a, R.id.navigation_top);
        assertEquals("Rp250.000", "" + top.getMenu().findItem(R.id.navt_saldo).getTitle());
        assertEquals(3, top.getBadge(R.id.navt_notifikasi).getNumber());
        MenuBuilder m = drawer(a);
        MenuItem last = m.getItem(m.size() - 1);
        assertEquals("Promo Hari Ini", "" + last.getTitle());
        m.performItemAction(last, 0);
        opens(a, W, "/promo");
        m.performIdentifierAction(R.id.navd_contact_us, 0);
        opens(a, W, "/contact-us");
        assertEquals(4, n(v(a, R.id.topMenuMenu)));
        assertTrue(m.findItem(R.id.navd_testimonial).isVisible());
        cfg.getPreferences().edit().putString("config", "{hide_testimonial:true,hide_sidebar_menu:true,hide_bottom_menu:true}").commit();
        AppHost.server.hold();
        a = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Saldo Anda", tx(a, R.id.topMenuText1));
        assertEquals(VISIBLE, v(a, R.id.topMenuV1Layout).getVisibility());
        assertFalse(drawer(a).findItem(R.id.navd_testimonial).isVisible());
        assertNull(((androidx.appcompat.widget.Toolbar) v(a, R.id.toolbar)).getNavigationIcon());
        assertEquals(GONE, v(a, R.id.navigation_bottom).getVisibility());
        AppHost.server.release();
        AppHost.settle();
    }

    @Test
    public void sectionsShowAndOpen() throws Exception {
        serve(d -> {
            JSONArray p = d.getJSONArray("main_page"), b = p.getJSONObject(1).getJSONArray("data");
            for (int i = 0; i < 3; i++) b.put(b.get(i));
            p.getJSONObject(1).getJSONObject("config").put("current_item", 2);
            p.getJSONObject(5).put("data", new JSONArray("[11,12,13,14,15,16,17,18,19,20,1]"));
            p.getJSONObject(2).getJSONObject("data").put("colors", new JSONObject().put("category", "#FF0000"));
        });
        HomeActivity a = home();
        assertTrue(tx(pg(a, 0), R.id.text).startsWith("Selamat datang"));
        CarouselView c = v(pg(a, 1), R.id.carouselView);
        RecyclerView r = v(c, R.id.carouselRecyclerView);
        assertEquals(5, n(r));
        assertEquals(1, ((LinearLayoutManager) r.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        v(r.findViewHolderForAdapterPosition(1).itemView, R.id.materialCardView).performClick();
        opens(a, W, "/order/PLN");
        r = rv(pg(a, 2));
        assertEquals(Color.RED, ((TextView) v(r.getChildAt(0), R.id.name)).getCurrentTextColor());
        r.getChildAt(0).performClick();
        assertEquals("PULSA", next(a).getStringExtra("product_id"));
        r.getChildAt(0).performLongClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("Produk", tx(d, R.id.choicesTitle));
        assertEquals(5, n(v(d, R.id.choicesRecyclerView)));
        v(pg(a, 2), R.id.more).performClick();
        opens(a, W, "/products");
        WebView w = v(pg(a, 4), R.id.webView);
        assertEquals(cfg.pageUrl("/widgets/promo"), shadowOf(w).getLastLoadedUrl());
        var wc = shadowOf(w).getWebViewClient();
        assertFalse(wc.shouldOverrideUrlLoading(w, url("/widgets/promo")));
        assertTrue(wc.shouldOverrideUrlLoading(w, url("/promo?kode=JUMAT")));
        opens(a, W, "/promo?kode=JUMAT");
        r = rv(pg(a, 3));
        assertEquals(11, n(r));
        r.getChildAt(0).performClick();
        assertEquals("Pulsa Telkomsel Rp5.000", tx(dlg(), R.id.formVoucherName));
        r.scrollToPosition(10);
        idle(0);
        r.findViewHolderForAdapterPosition(10).itemView.performClick();
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]", next(a).getStringExtra("product"));
        assertEquals(10, n(rv(pg(a, 5))));
        v(pg(a, 5), R.id.viewMore).performClick();
        assertEquals("[11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 1]", opens(a, ProductChoicesActivity.class, null).getStringExtra("product"));
    }

    @Test
    public void voucherOfHomeAndChoicesIsOrdered() throws Exception {
        HomeActivity a = home();
        rv(pg(a, 5)).getChildAt(0).performClick();
        order(a, 1003);
        Activity p = AppHost.launch(ProductChoicesActivity.class, new Intent(app, ProductChoicesActivity.class).putExtra("product", "[15, 14]"));
        assertEquals(2, n(rv(p)));
        rv(p).getChildAt(1).performClick();
        order(p, 1004);
    }

    @Test
    public void imageToggleSwitchesAndIsKept() throws Exception {
        home();
        HomeActivity a = home();
        assertTrue(rv(pg(a, 5)).getLayoutManager() instanceof GridLayoutManager);
        v(pg(a, 5), R.id.showHideImage).performClick();
        idle(0);
        assertEquals(app.getString(R.string.image_hidden), tx(a, R.id.snackbar_text));
        assertFalse(rv(pg(a, 5)).getLayoutManager() instanceof GridLayoutManager);
        a = home();
        assertFalse(rv(pg(a, 5)).getLayoutManager() instanceof GridLayoutManager);
        v(pg(a, 3), R.id.showHideImage).performClick();
        assertTrue(cfg.isShowImages());
    }

    @Test
    public void drawerItemsAndPrivacy() throws Exception {
        serve(d -> d.put("navigation_menu", new JSONArray()));
        HomeActivity a = home();
        MenuBuilder m = drawer(a);
        clicks(a, m, R.id.navd_profile, AccountActivity.class, R.id.navd_testimonial, TestimonialActivity.class, R.id.navd_blog, BlogActivity.class,
                R.id.navd_tos, TosActivity.class, R.id.navd_faq, FaqActivity.class, R.id.navd_contact_us, ContactUsActivity.class,
                R.id.navd_transaction, TransactionsActivity.class, R.id.navd_balance, BalanceActivity.class, R.id.navd_notification, InfoActivity.class);
        m.performIdentifierAction(R.id.navd_privacy, 0);
        AppHost.settle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(loaded(v(d, R.id.webView)).contains("Kebijakan Privasi"));
        assertEquals(GONE, v(d, R.id.disagree).getVisibility());
        serve(x -> x.remove("privacy_policy"));
        m.performIdentifierAction(R.id.navd_privacy, 0);
        AppHost.settle();
        opens(a, W, "/privacy-policy");
    }

    @Test
    public void bottomAndTopMenusHomeStays() throws Exception {
        HomeActivity a = home();
        Menu b = ((BottomNavigationView) v(a, R.id.navigation_bottom)).getMenu();
        Menu t = ((BottomNavigationView) v(a, R.id.navigation_top)).getMenu();
        b.performIdentifierAction(R.id.navb_home, 0);
        assertNull(next(a));
        assertFalse(a.isFinishing());
        clicks(a, b, R.id.navb_transaction, TransactionsActivity.class, R.id.navb_balance, BalanceActivity.class, R.id.navb_account, AccountActivity.class);
        clicks(a, t, R.id.navt_saldo, BalanceActivity.class, R.id.navt_notifikasi, InfoActivity.class);
    }

    @Test
    public void refreshRestartsBackClosesDrawerThenExits() throws Exception {
        HomeActivity a = home();
        var f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(v(a, R.id.swipeRefreshLayout))).onRefresh();
        idle(1000);
        opens(a, HomeActivity.class, null);
        assertTrue(a.isFinishing());
        a = home();
        DrawerLayout dl = v(a, R.id.drawer_layout);
        dl.openDrawer(Gravity.START, false);
        a.onBackPressed();
        for (int k = 0; k < 20; k++) {
            idle(50);
            dl.computeScroll();
        }
        assertFalse(dl.isDrawerOpen(Gravity.START));
        assertNull(ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        assertEquals(app.getString(R.string.click2exit), ShadowToast.getTextOfLatestToast());
        idle(2100);
        a.onBackPressed();
        assertNull(next(a));
        a.onBackPressed();
        Intent i = opens(a, ExitActivity.class, null);
        assertTrue(Robolectric.buildActivity(ExitActivity.class, i).create().get().isFinishing());
    }

    @Test
    public void popupFlashInfoAndStartExtras() throws Exception {
        HomeActivity a = home();
        AlertDialog d = dlg();
        assertEquals("Promo Akhir Pekan", tx(d, R.id.title));
        v(d, R.id.button).performClick();
        opens(a, W, "/order/PLN");
        v(a, R.id.topMenuInfoLayout).performClick();
        idle(0);
        assertEquals("Info Gangguan", tx(dlg(), R.id.title));
        v(dlg(), R.id.button).performClick();
        opens(a, W, "/notifications");
        serve(x -> x.remove("popup"));
        opens(home(start("webview", "/promo")), W, "/promo");
        home(start("popup_webview", "/promo"));
        WebView w = (WebView) ((ViewGroup) v(dlg(), androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(cfg.pageUrl("/promo"), shadowOf(w).getLastLoadedUrl());
        a = home(start("popup", "{title:'Hai',message:'M',button:{text:'',url:''}}"));
        assertEquals("Hai", tx(dlg(), R.id.title));
        assertEquals(app.getString(R.string.close), tx(dlg(), R.id.button));
        v(dlg(), R.id.button).performClick();
        assertNull(next(a));
        Intent i = next(home(start("share_message", "Halo").putExtra("share_title", "Bagikan")));
        assertEquals("Bagikan", i.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Halo", i.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void firstStartPrivacyAndNotificationDenial() throws Exception {
        pref(PP, true);
        shadowOf(app).denyPermissions(NOTIF);
        HomeActivity a = home();
        Dialog d = ShadowDialog.getLatestDialog();
        WebView w = v(d, R.id.webView);
        assertTrue(loaded(w).contains("Kebijakan Privasi"));
        assertFalse(v(d, R.id.agree).isEnabled());
        shadowOf(w).getWebViewClient().onPageFinished(w, "");
        v(d, R.id.agree).performClick();
        assertFalse(d.isShowing());
        assertFalse(cfg.getPreferences().getBoolean(PP, true));
        deny(a, NOTIF);
        assertTrue(tx(dlg(), android.R.id.message).contains(app.getString(R.string.app_name)));
        dlg().getButton(BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next(a).getAction());
        pref(PP, true);
        a = home();
        v(ShadowDialog.getLatestDialog(), R.id.disagree).performClick();
        opens(a, ExitActivity.class, null);
    }

    @Test
    public void locationGrantedGpsOffThenPageReportsPosition() throws Exception {
        var lm = shadowOf(app.getSystemService(LocationManager.class));
        lm.setProviderEnabled("gps", false);
        HomeActivity a = home();
        AlertDialog d = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(app.getString(R.string.location_service), tx(d, R.id.alertTitle));
        d.getButton(BUTTON_POSITIVE).performClick();
        idle(0);
        Intent s = next(a);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, s.getAction());
        lm.setProviderEnabled("gps", true);
        shadowOf(a).receiveResult(s, Activity.RESULT_CANCELED, null);
        WebView w = v(a, R.id.webView);
        assertTrue(loaded(w).contains("w38s.setLatLong"));
        ((JavascriptBridge) shadowOf(w).getJavascriptInterface("w38s")).setLatLong(-6.2, 106.8);
        assertEquals("-6.2", cfg.defaultParams().get("latitude"));
    }

    @Test
    public void locationDeniedMessageLinksAndExit() throws Exception {
        serve(d -> d.getJSONObject("config").getJSONObject("permissions").getJSONObject("location").put("exit_on_cancel", true)
                .put("denied_message", "<a href='tos'>Syarat</a> dan izin lokasi, baca <a href='privacy-policy'>Kebijakan Privasi</a>"));
        shadowOf(app).denyPermissions(LOC);
        home();
        HomeActivity a = home();
        deny(a, LOC);
        AlertDialog d = dlg();
        TextView t = v(d, R.id.message);
        assertEquals("Syarat dan izin lokasi, baca Kebijakan Privasi", t.getText().toString());
        tap(t, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof TermsDialog);
        tap(t, t.getLayout().getLineWidth(0) - 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PrivacyPolicyDialog);
        d.getButton(BUTTON_NEGATIVE).performClick();
        idle(0);
        opens(a, ExitActivity.class, null);
        serve(x -> x.getJSONObject("config").getJSONObject("permissions").getJSONObject("location").put("exit_on_cancel", true).put("denied_message", ""));
        home();
        a = home();
        d = dlg();
        deny(a, LOC);
        assertSame(d, ShadowDialog.getLatestDialog());
        opens(a, ExitActivity.class, null);
    }

    @Test
    public void positiveBalanceAsksForReview() throws Exception {
        home();
        assertTrue(reviewAsked());
        ShadowLog.clear();
        serve(d -> d.getJSONObject("account").put("balance", 0));
        home();
        assertFalse(reviewAsked());
    }

    @Test
    public void resumeRestartsOnXproductsChangeThenDirectory() throws Exception {
        HomeActivity a = home();
        a.onResume();
        AppHost.settle();
        assertNull(next(a));
        serve(d -> d.getJSONObject("config").put("xproducts", new JSONObject("{show:true}")));
        a.onResume();
        AppHost.settle();
        Intent i = next(a);
        assertEquals("none", i.getStringExtra("animation"));
        assertTrue(a.isFinishing());
        a = home(i);
        assertEquals("Tagihan & Token", tx(pg(a, 3), R.id.title));
        assertEquals(2, n(rv(pg(a, 3))));
        rv(pg(a, 3)).getChildAt(1).performClick();
        assertEquals("ASURANSI", next(a).getStringExtra("product_id"));
        assertNull(next(a));
    }

    void order(Activity a, int id) throws Exception {
        idle(0);
        AlertDialog d = dlg();
        d.getButton(BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertEquals("Nomor Meter harus diisi", ShadowToast.getTextOfLatestToast());
        assertNull(next(a));
        ((EditText) v(d, R.id.formCustomerIdField)).setText("32110987654");
        d.getButton(BUTTON_POSITIVE).performClick();
        AppHost.settle();
        Intent i = opens(a, TransactionDetailsActivity.class, null);
        assertEquals(id, i.getIntExtra("id", 0));
        assertTrue(i.getStringExtra("data").contains("32110987654"));
        assertTrue(a.isFinishing());
    }

    static void deny(Activity a, String p) {
        var r = shadowOf(a).getLastRequestedPermission();
        assertEquals(p, r.requestedPermissions[0]);
        next(a);
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{-1});
        idle(0);
    }

    static boolean reviewAsked() { return ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(l -> l.msg.contains("requestInAppReview")); }
    static void tap(TextView t, float x) { t.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, t.getTotalPaddingLeft() + x, t.getTotalPaddingTop() + 5, 0)); }
    static String loaded(WebView w) { return shadowOf(w).getLastLoadDataWithBaseURL().data; }
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    void pref(String k, boolean b) { cfg.getPreferences().edit().putBoolean(k, b).commit(); }
    Intent start(String k, String v) { return new Intent(app, HomeActivity.class).putExtra(k, v); }
    HomeActivity home() throws Exception { return home(new Intent(app, HomeActivity.class)); }
    HomeActivity home(Intent i) throws Exception { return AppHost.launch(HomeActivity.class, i); }
    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }
    static Intent opens(Activity a, Class<?> c, String path) {
        Intent i = next(a);
        assertEquals(c.getName(), i.getComponent().getClassName());
        if (path != null) assertEquals(url(path), i.getStringExtra("url"));
        return i;
    }

    static void clicks(Activity a, Menu m, Object... p) {
        for (int i = 0; i < p.length; i += 2) {
            m.performIdentifierAction((int) p[i], 0);
            opens(a, (Class<?>) p[i + 1], null);
        }
    }

    static String url(String p) { return AppHost.server.baseUrl() + p; }
    static MenuBuilder drawer(Activity a) { return (MenuBuilder) ((NavigationView) v(a, R.id.nav_view)).getMenu(); }
    static View pg(Activity a, int i) { return ((ViewGroup) v(a, R.id.pages)).getChildAt(i); }
    static RecyclerView rv(Object o) { return v(o, R.id.recyclerView); }
    static int n(RecyclerView r) { return r.getAdapter().getItemCount(); }

    static <T extends View> T v(Object o, int id) { return (T) (o instanceof Dialog ? ((Dialog) o).findViewById(id) : o instanceof Activity ? ((Activity) o).findViewById(id) : ((View) o).findViewById(id)); }
    static String tx(Object o, int id) { return ((TextView) v(o, id)).getText().toString(); }
    static AlertDialog dlg() { return (AlertDialog) ShadowDialog.getLatestDialog(); }
    void serve(Edit e) throws Exception {
        JSONObject d = new JSONObject(Files.readString(Paths.get("stubs/server/data.json")));
        e.on(d);
        AppHost.server.stop();
        AppHost.server = ResellerServer.start(Files.writeString(Files.createTempFile("d", ".json"), d.toString()));
        cfg.getPreferences().edit().putString("base_url", AppHost.server.baseUrl()).commit();
    }
}
