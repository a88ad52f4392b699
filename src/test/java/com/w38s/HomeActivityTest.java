/*
 * Drives the home screen on Robolectric against the stub reseller server: the drawer and top and
 * bottom menus, the page sections, start extras, permission and privacy dialogs, back handling and
 * restarts on resume. setUp restarts the server through AppHost, grants both permissions and turns
 * off the first-start privacy dialog, so each test begins signed in. serve swaps the server's data
 * for an edited copy of the stub file, and start launches the screen with replies held until its
 * first frame. Checks take started screens in order from the shadow's queue through next and
 * opens, and dialogs from ShadowDialog.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.joytronik.com.R;
import dialog.PrivacyPolicyDialog;
import dialog.TermsDialog;
import model.AppConfig;
import stubserver.ResellerServer;
import util.JavascriptBridge;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * Runtime permissions the home screen requests; setUp grants both, and single tests deny one
     * to reach the rationale and exit paths.
     */
    static final String NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";
    static final String LOCATION = "android.permission.ACCESS_FINE_LOCATION";
    /**
     * Preference that, when true, makes the home screen show the privacy policy dialog at start.
     */
    static final String SHOW_PRIVACY = "show_privacy_policy";
    /**
     * Screen a url opens in; opens checks its "url" extra against the current server's base.
     */
    static final Class<?> WEB_PAGE = WebViewActivity.class;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared singleton, so preferences written here are those the screen reads.
     */
    final AppConfig appConfig = AppConfig.getInstance(app);

    /**
     * Edit applied by serve to the parsed stub data before the server restarts on it.
     */
    interface StubEdit {
        void apply(JSONObject data) throws Exception;
    }

    @Before
    public void setUp() throws Exception {
        // A fresh server each test, so data edited by an earlier test's serve does not leak in.
        AppHost.start();
        shadowOf(app).grantPermissions(NOTIFICATIONS, LOCATION);
        // Off by default so the privacy dialog does not become the latest dialog in tests that
        // look for other dialogs.
        setPref(SHOW_PRIVACY, false);
    }

    @Test
    public void startFillsDrawerTopMenuKeptConfigHides() throws Exception {
        var home = start();
        View header = ((NavigationView) find(home, R.id.nav_view)).getHeaderView(0);
        assertEquals("Toko Pulsa Maju", text(header, R.id.navHeaderName));
        BottomNavigationView top = find(home, R.id.navigation_top);
        assertEquals("Rp250.000", "" + top.getMenu().findItem(R.id.navt_saldo).getTitle());
        assertEquals(3, top.getBadge(R.id.navt_notifikasi).getNumber());
        MenuBuilder menu = drawer(home);
        // The last drawer item comes from the server's navigation menu and opens its url in a web
        // page.
        menu.performItemAction(menu.getItem(menu.size() - 1), 0);
        opens(home, WEB_PAGE, "/promo");
        menu.performIdentifierAction(R.id.navd_contact_us, 0);
        opens(home, WEB_PAGE, "/contact-us");
        assertEquals(4, itemCount(find(home, R.id.topMenuMenu)));
        assertTrue(menu.findItem(R.id.navd_testimonial).isVisible());
        // org.json reads the unquoted keys; the config hides the testimonial item, the drawer
        // toggle and the bottom bar.
        appConfig.getPreferences().edit().putString("config", "{hide_testimonial:true,hide_sidebar_menu:true,hide_bottom_menu:true}").commit();
        // Held and built without AppHost.launch, so the asserts below see the screen before any
        // server reply.
        AppHost.server.hold();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Saldo Anda", text(home, R.id.topMenuText1));
        assertFalse(drawer(home).findItem(R.id.navd_testimonial).isVisible());
        assertNull(((Toolbar) find(home, R.id.toolbar)).getNavigationIcon());
        assertEquals(View.GONE, find(home, R.id.navigation_bottom).getVisibility());
        // Release and settle so requests of the held screen finish before the test ends.
        AppHost.server.release();
        AppHost.settle();
    }

    @Test
    public void sectionsShowAndOpen() throws Exception {
        // Six banners with the third current, eleven product ids in the sixth section, and a red
        // category colour in the third.
        serve(data -> {
            JSONArray pages = data.getJSONArray("main_page");
            JSONArray banners = pages.getJSONObject(1).getJSONArray("data");
            banners.put(banners.get(0)).put(banners.get(1)).put(banners.get(2));
            pages.getJSONObject(1).getJSONObject("config").put("current_item", 2);
            pages.getJSONObject(5).put("data", new JSONArray("[11,12,13,14,15,16,17,18,19,20,1]"));
            pages.getJSONObject(2).getJSONObject("data").put("colors", new JSONObject().put("category", "#FF0000"));
        });
        var home = start();
        assertTrue(text(page(home, 0), R.id.text).startsWith("Selamat datang"));
        RecyclerView list = find(find(page(home, 1), R.id.carouselView), R.id.carouselRecyclerView);
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        find(list.findViewHolderForAdapterPosition(1).itemView, R.id.materialCardView).performClick();
        // The card at position 1 opens its banner's order page.
        opens(home, WEB_PAGE, "/order/PLN");
        list = items(page(home, 2));
        assertEquals(Color.RED, ((TextView) find(list.getChildAt(0), R.id.name)).getCurrentTextColor());
        list.getChildAt(0).performClick();
        // A tap opens the category's order screen; a long tap shows the product choices dialog.
        assertEquals("PULSA", next(home).getStringExtra("product_id"));
        list.getChildAt(0).performLongClick();
        assertEquals("Produk", text(latest(), R.id.choicesTitle));
        find(page(home, 2), R.id.more).performClick();
        opens(home, WEB_PAGE, "/products");
        WebView webView = find(page(home, 4), R.id.webView);
        assertEquals(appConfig.pageUrl("/widgets/promo"), shadowOf(webView).getLastLoadedUrl());
        var client = shadowOf(webView).getWebViewClient();
        // The section's own url loads in place (false); any other url is taken over and opened as
        // a web page.
        assertFalse(client.shouldOverrideUrlLoading(webView, url("/widgets/promo")));
        assertTrue(client.shouldOverrideUrlLoading(webView, url("/promo?kode=JUMAT")));
        opens(home, WEB_PAGE, "/promo?kode=JUMAT");
        var answers = new ArrayList<String>();
        // Records each answer so the test can see which hosts got the stored credentials.
        var handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                answers.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // The stub server's host gets the signed-in username and password; another host is
        // cancelled.
        client.onReceivedHttpAuthRequest(webView, handler, Uri.parse(url("/")).getHost(), "");
        client.onReceivedHttpAuthRequest(webView, handler, "other.example", "");
        assertEquals(List.of(appConfig.getUsername() + ":" + appConfig.getPassword(), "cancel"), answers);
        list = items(page(home, 3));
        list.getChildAt(0).performClick();
        assertEquals("Pulsa Telkomsel Rp5.000", text(alert(), R.id.formVoucherName));
        // Scrolls first so position 10 is laid out; idle(0) runs the pending layout before the
        // holder is looked up.
        list.scrollToPosition(10);
        idle(0);
        list.findViewHolderForAdapterPosition(10).itemView.performClick();
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]", next(home).getStringExtra("product"));
        // Eleven ids are served but ten show; view more passes all eleven to the choices screen.
        assertEquals(10, itemCount(items(page(home, 5))));
        find(page(home, 5), R.id.viewMore).performClick();
        assertEquals("[11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 1]", opens(home, ProductChoicesActivity.class, null).getStringExtra("product"));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void bannerSizeFollowsFractionalDensity() throws Exception {
        // hdpi scales by 1.5, so a 200 by 100 banner should measure 300 by 150 pixels.
        serve(data -> data.getJSONArray("main_page").getJSONObject(1).getJSONObject("config").put("width", 200).put("height", 100));
        RecyclerView list = find(find(page(start(), 1), R.id.carouselView), R.id.carouselRecyclerView);
        var card = find(list.getChildAt(0), R.id.materialCardView).getLayoutParams();
        assertEquals(List.of(300, 150), List.of(card.width, card.height));
    }

    @Test
    public void voucherOfHomeAndChoicesIsOrdered() throws Exception {
        var home = start();
        // The first voucher of the sixth section opens the order dialog; order then expects
        // transaction 1003.
        items(page(home, 5)).getChildAt(0).performClick();
        order(home, 1003);
        // The choices screen takes product ids straight from its extra.
        var choices = AppHost.launch(ProductChoicesActivity.class, new Intent(app, ProductChoicesActivity.class).putExtra("product", "[15, 14]"));
        assertEquals(2, itemCount(items(choices)));
        items(choices).getChildAt(1).performClick();
        order(choices, 1004);
    }

    @Test
    public void imageToggleSwitchesAndIsKept() throws Exception {
        start();
        var home = start();
        assertTrue(items(page(home, 5)).getLayoutManager() instanceof GridLayoutManager);
        // Hiding images shows a snackbar, turns the grid into a list and is kept, so the next
        // start also shows a list.
        find(page(home, 5), R.id.showHideImage).performClick();
        idle(0);
        assertEquals(app.getString(R.string.image_hidden), text(home, R.id.snackbar_text));
        assertFalse(items(page(home, 5)).getLayoutManager() instanceof GridLayoutManager);
        home = start();
        assertFalse(items(page(home, 5)).getLayoutManager() instanceof GridLayoutManager);
        find(page(home, 3), R.id.showHideImage).performClick();
        // Toggling on another section flips the same stored setting back.
        assertTrue(appConfig.isShowImages());
    }

    @Test
    public void drawerItemsAndPrivacy() throws Exception {
        // An empty navigation menu leaves only the built-in drawer items.
        serve(data -> data.put("navigation_menu", new JSONArray()));
        var home = start();
        MenuBuilder menu = drawer(home);
        // Pairs of item id and the screen that item must start next.
        clicks(home, menu, R.id.navd_profile, AccountActivity.class, R.id.navd_testimonial, TestimonialActivity.class, R.id.navd_blog, BlogActivity.class,
                R.id.navd_tos, TosActivity.class, R.id.navd_faq, FaqActivity.class, R.id.navd_contact_us, ContactUsActivity.class,
                R.id.navd_transaction, TransactionsActivity.class, R.id.navd_balance, BalanceActivity.class, R.id.navd_notification, InfoActivity.class);
        menu.performIdentifierAction(R.id.navd_privacy, 0);
        AppHost.settle();
        // Opened from the drawer, the privacy dialog is for reading only, so disagree is hidden.
        assertEquals(View.GONE, find(latest(), R.id.disagree).getVisibility());
        // Without privacy_policy in the server data the same item opens the privacy page instead.
        serve(data -> data.remove("privacy_policy"));
        menu.performIdentifierAction(R.id.navd_privacy, 0);
        AppHost.settle();
        opens(home, WEB_PAGE, "/privacy-policy");
    }

    @Test
    public void bottomAndTopMenusHomeStays() throws Exception {
        var home = start();
        Menu bottom = ((BottomNavigationView) find(home, R.id.navigation_bottom)).getMenu();
        Menu top = ((BottomNavigationView) find(home, R.id.navigation_top)).getMenu();
        bottom.performIdentifierAction(R.id.navb_home, 0);
        assertNull(next(home));
        clicks(home, bottom, R.id.navb_transaction, TransactionsActivity.class, R.id.navb_balance, BalanceActivity.class, R.id.navb_account, AccountActivity.class);
        clicks(home, top, R.id.navt_notifikasi, InfoActivity.class);
    }

    @Test
    public void refreshRestartsBackClosesDrawerThenExits() throws Exception {
        var home = start();
        ((SwipeRefreshLayout.OnRefreshListener) getField(find(home, R.id.swipeRefreshLayout), "mListener")).onRefresh();
        idle(1000);
        opens(home, HomeActivity.class, null);
        home = start();
        DrawerLayout drawer = find(home, R.id.drawer_layout);
        // Opens without animation so the close below can be stepped.
        drawer.openDrawer(Gravity.START, false);
        home.onBackPressed();
        // Steps the drawer's close: time passes on the looper and computeScroll moves it.
        for (int i = 0; i < 20; i++) {
            idle(50);
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        // The first back press only shows the exit toast.
        home.onBackPressed();
        assertEquals(app.getString(R.string.click2exit), ShadowToast.getTextOfLatestToast());
        // After 2.1 s a press counts as a first press again and starts nothing; a second press
        // right after opens ExitActivity.
        idle(2100);
        home.onBackPressed();
        assertNull(next(home));
        home.onBackPressed();
        var exit = opens(home, ExitActivity.class, null);
        // ExitActivity finishes during onCreate.
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).create().get().isFinishing());
    }

    @Test
    public void popupFlashInfoAndStartExtras() throws Exception {
        var home = start();
        // The stub data's popup shows at start; its button opens its url.
        var popup = alert();
        assertEquals("Promo Akhir Pekan", text(popup, R.id.title));
        find(popup, R.id.button).performClick();
        opens(home, WEB_PAGE, "/order/PLN");
        // Tapping the info line shows the flash info dialog.
        find(home, R.id.topMenuInfoLayout).performClick();
        idle(0);
        assertEquals("Info Gangguan", text(alert(), R.id.title));
        // Without the popup, dialogs that start extras show are the latest.
        serve(data -> data.remove("popup"));
        opens(start(intent("webview", "/promo")), WEB_PAGE, "/promo");
        start(intent("popup_webview", "/promo"));
        var webView = (WebView) ((ViewGroup) find(alert(), androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(appConfig.pageUrl("/promo"), shadowOf(webView).getLastLoadedUrl());
        // An empty button text falls back to the close label, and an empty url starts nothing.
        home = start(intent("popup", "{title:'Hai',message:'M',button:{text:'',url:''}}"));
        assertEquals(app.getString(R.string.close), text(alert(), R.id.button));
        find(alert(), R.id.button).performClick();
        assertNull(next(home));
        // share_message starts a chooser titled by share_title around a text intent.
        var share = next(start(intent("share_message", "Halo").putExtra("share_title", "Bagikan")));
        assertEquals("Bagikan", share.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("Halo", share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void firstStartPrivacyAndNotificationDenial() throws Exception {
        // A first start with notifications denied: the privacy dialog, then the notification
        // request.
        setPref(SHOW_PRIVACY, true);
        shadowOf(app).denyPermissions(NOTIFICATIONS);
        var home = start();
        var dialog = latest();
        WebView webView = find(dialog, R.id.webView);
        assertTrue(loaded(webView).contains("Kebijakan Privasi"));
        // Agree stays disabled until the policy page reports it has finished.
        assertFalse(find(dialog, R.id.agree).isEnabled());
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "");
        find(dialog, R.id.agree).performClick();
        assertFalse(appConfig.getPreferences().getBoolean(SHOW_PRIVACY, true));
        deny(home, NOTIFICATIONS);
        // The negative button of the rationale dialog opens the app's notification settings.
        alert().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next(home).getAction());
        setPref(SHOW_PRIVACY, true);
        home = start();
        // Disagreeing on a first start exits the app.
        find(latest(), R.id.disagree).performClick();
        opens(home, ExitActivity.class, null);
    }

    @Test
    public void locationGrantedGpsOffThenPageReportsPosition() throws Exception {
        var locationManager = shadowOf(app.getSystemService(LocationManager.class));
        // With GPS off, the first dialog at start asks to turn location on and its positive button
        // opens the location settings.
        locationManager.setProviderEnabled("gps", false);
        var home = start();
        ((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(0);
        var settings = next(home);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        locationManager.setProviderEnabled("gps", true);
        // Coming back from settings with GPS on loads the page that reports the position.
        shadowOf(home).receiveResult(settings, Activity.RESULT_CANCELED, null);
        WebView webView = find(home, R.id.webView);
        assertTrue(loaded(webView).contains("w38s.setLatLong"));
        ((JavascriptBridge) shadowOf(webView).getJavascriptInterface("w38s")).setLatLong(-6.2, 106.8);
        assertEquals("-6.2", appConfig.defaultParams().get("latitude"));
    }

    @Test
    public void locationDeniedMessageLinksAndExit() throws Exception {
        // Exit on cancel, and a denied message with two links to relative pages.
        serve(data -> data.getJSONObject("config").getJSONObject("permissions").getJSONObject("location").put("exit_on_cancel", true)
                .put("denied_message", "<a href='tos'>Syarat</a> dan izin lokasi, baca <a href='privacy-policy'>Kebijakan Privasi</a>"));
        shadowOf(app).denyPermissions(LOCATION);
        start();
        var home = start();
        deny(home, LOCATION);
        var dialog = alert();
        TextView message = find(dialog, R.id.message);
        assertEquals("Syarat dan izin lokasi, baca Kebijakan Privasi", message.getText().toString());
        // A tap just inside the first link opens the terms dialog; one near the line's end hits
        // the privacy link.
        tap(message, 1);
        assertTrue(latest() instanceof TermsDialog);
        latest().findViewById(R.id.agree).performClick();
        tap(message, message.getLayout().getLineWidth(0) - 1);
        assertTrue(latest() instanceof PrivacyPolicyDialog);
        latest().findViewById(R.id.agree).performClick();
        // Agreeing starts nothing: the latest start is still the first screen's permission request.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(home).getAction());
        // With exit_on_cancel, the negative button exits.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        opens(home, ExitActivity.class, null);
        // With an empty denied message a denial shows no new dialog and exits at once.
        serve(data -> data.getJSONObject("config").getJSONObject("permissions").getJSONObject("location").put("exit_on_cancel", true).put("denied_message", ""));
        start();
        home = start();
        dialog = alert();
        deny(home, LOCATION);
        assertSame(dialog, latest());
        opens(home, ExitActivity.class, null);
    }

    @Test
    public void positiveBalanceAsksForReview() throws Exception {
        start();
        // A positive balance, 250000 in the stub data, asks for a review; a zero balance does not.
        assertTrue(reviewAsked());
        ShadowLog.clear();
        serve(data -> data.getJSONObject("account").put("balance", 0));
        start();
        assertFalse(reviewAsked());
    }

    @Test
    public void resumeRestartsOnXproductsChangeThenDirectory() throws Exception {
        var home = start();
        // A resume with unchanged config starts nothing.
        home.onResume();
        AppHost.settle();
        assertNull(next(home));
        serve(data -> data.getJSONObject("config").put("xproducts", new JSONObject("{show:true}")));
        // Once the server turns the product directory on, a resume starts home again with
        // animation "none".
        home.onResume();
        AppHost.settle();
        var restart = next(home);
        assertEquals("none", restart.getStringExtra("animation"));
        home = start(restart);
        // The restarted screen shows the directory as its fourth section with two entries.
        assertEquals("Tagihan & Token", text(page(home, 3), R.id.title));
        assertEquals(2, itemCount(items(page(home, 3))));
        serve(data -> {
            data.getJSONObject("config").put("xproducts", new JSONObject("{show:true}"));
            data.getJSONArray("main_page").remove(2);
        });
        // With stored pages cleared and the server data missing the third section, a resume starts
        // nothing.
        appConfig.saveMainPages(new JSONArray());
        home = start();
        home.onResume();
        AppHost.settle();
        assertNull(next(home));
    }

    /**
     * Fills the customer number, confirms, waits for the server's answer and expects the
     * transaction details screen with the given id, while the ordering screen finishes.
     */
    void order(Activity screen, int id) throws Exception {
        idle(0);
        var dialog = alert();
        ((TextView) find(dialog, R.id.formCustomerIdField)).setText("32110987654");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        var details = opens(screen, TransactionDetailsActivity.class, null);
        assertEquals(id, details.getIntExtra("id", 0));
        assertTrue(details.getStringExtra("data").contains("32110987654"));
        assertTrue(screen.isFinishing());
    }

    /**
     * Checks the last permission request, takes its intent off the queue so later checks see what
     * follows, and answers it with -1, denied.
     */
    void deny(Activity activity, String permission) {
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        next(activity);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        idle(0);
    }

    /**
     * True when the PlayCore tag logged a requestInAppReview call.
     */
    boolean reviewAsked() {
        return ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(entry -> entry.msg.contains("requestInAppReview"));
    }

    /**
     * Sends a touch with action 0, a down, at offset pixels into the text and 5 px below its top
     * padding.
     */
    void tap(TextView view, float offset) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, 0, view.getTotalPaddingLeft() + offset, view.getTotalPaddingTop() + 5, 0));
    }

    String loaded(WebView webView) {
        // HTML of the view's last loadDataWithBaseURL call.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void setPref(String key, boolean value) {
        appConfig.getPreferences().edit().putBoolean(key, value).commit();
    }

    Intent intent(String extra, String value) {
        return new Intent(app, HomeActivity.class).putExtra(extra, value);
    }

    HomeActivity start() throws Exception {
        return start(new Intent(app, HomeActivity.class));
    }

    HomeActivity start(Intent intent) throws Exception {
        return AppHost.launch(HomeActivity.class, intent);
    }

    /**
     * Removes and returns the oldest started intent not yet taken, or null when none is left.
     */
    Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Takes the next started intent, checks its screen and, when path is given, its url extra;
     * returns it for further checks.
     */
    Intent opens(Activity activity, Class<?> screen, String path) {
        var intent = next(activity);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (path != null) {
            assertEquals(url(path), intent.getStringExtra("url"));
        }
        return intent;
    }

    /**
     * Alternating item id and screen; each action must start exactly that screen next.
     */
    void clicks(Activity activity, Menu menu, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            menu.performIdentifierAction((int) pairs[i], 0);
            opens(activity, (Class<?>) pairs[i + 1], null);
        }
    }

    /**
     * Built on the current server, whose port changes after each serve.
     */
    String url(String path) {
        return AppHost.server.baseUrl() + path;
    }

    MenuBuilder drawer(Activity activity) {
        return (MenuBuilder) ((NavigationView) find(activity, R.id.nav_view)).getMenu();
    }

    View page(Activity activity, int index) {
        return ((ViewGroup) find(activity, R.id.pages)).getChildAt(index);
    }

    RecyclerView items(Object owner) {
        return find(owner, R.id.recyclerView);
    }

    int itemCount(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    <T extends View> T find(Object owner, int id) {
        // Looks up a view in a dialog, an activity or a view, whichever the owner is.
        if (owner instanceof Dialog dialog) {
            return dialog.findViewById(id);
        }
        return owner instanceof Activity activity ? activity.findViewById(id) : ((View) owner).findViewById(id);
    }

    String text(Object owner, int id) {
        return ((TextView) find(owner, id)).getText().toString();
    }

    Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    AlertDialog alert() {
        return (AlertDialog) latest();
    }

    void serve(StubEdit edit) throws Exception {
        // Starts from the stub file each time, so edits from earlier serve calls are not kept.
        var data = new JSONObject(Files.readString(Paths.get("stubs/server/data.json")));
        edit.apply(data);
        AppHost.server.stop();
        // A new temp file per call; the old server stops first.
        AppHost.server = ResellerServer.start(Files.writeString(Files.createTempFile("data", ".json"), data.toString()));
        // Points the base-URL setting at the new server so later requests reach it.
        appConfig.getPreferences().edit().putString("base_url", AppHost.server.baseUrl()).commit();
    }
}
